/*
 * Tests single pieces of the sketch: FrameTools frame rules, Score's frequency and midi rows,
 * pitch conversion, the slot file readers, WavInstrument's sample mapping and release, Permutation
 * numbering, and address learning in receive(). Each test gets a fresh Headless in its own
 * temporary directory, and that sketch is never started. Inner classes are built with s.new, so
 * they share that sketch as their outer instance.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a sketch that is built but not started.
 */
public class RulesTest {
  File dir;
  Headless s;

  @Before
  public void make() throws Exception {
    dir = Files.createTempDirectory("mandala").toFile();
    s = new Headless(dir);
  }

  void write(String name, String... lines) throws Exception {
    Files.write(new File(dir, name).toPath(), java.util.Arrays.asList(lines));
  }

  /**
   * Writes digits round the border of frame nr in FrameTools' walking order.
   */
  void ring(MandalaMusicApp036_STANDALONE.FrameTools ft, int nr, int[][] m, int... digits) {
    // coord[nr][i] is {row, column} of the i-th border cell of frame nr.
    for (int i=0; i<digits.length; i++) m[ft.coord[nr][i][0]][ft.coord[nr][i][1]] = digits[i];
  }

  @Test
  public void rhythmTest() {
    MandalaMusicApp036_STANDALONE.FrameTools ft = s.new FrameTools(4);
    int[][] m = new int[4][4];
    // coord[1] is the frame at (0,0) with side 3: eight cells
    int[][] c = ft.coord[1];
    assertEquals(8, c.length);
    // Period 2 divides the 8 cells, period 3 does not, and a constant ring always passes.
    ring(ft, 1, m, 1, 2, 1, 2, 1, 2, 1, 2);
    assertTrue(ft.isCorrectRhythmicFrame(c, m));
    ring(ft, 1, m, 1, 2, 3, 1, 2, 3, 1, 2);
    assertFalse(ft.isCorrectRhythmicFrame(c, m));
    ring(ft, 1, m, 5, 5, 5, 5, 5, 5, 5, 5);
    assertTrue(ft.isCorrectRhythmicFrame(c, m));

    // the last digit finishes the ring; with a zero left on it nothing is recorded
    ArrayList<int[]> frames = new ArrayList<int[]>();
    ring(ft, 1, m, 1, 2, 1, 2, 1, 2, 1, 0);
    assertTrue(ft.frameIncludesZeros(c, m));
    // Placing 1 in the seventh cell leaves a zero in the eighth, so no frame is recorded; placing
    // 2 in the eighth closes the ring and records {0,0,3}.
    assertFalse(ft.newFramesFinished(c[6][0], c[6][1], 1, m, frames));
    assertEquals(0, frames.size());
    assertTrue(ft.newFramesFinished(c[7][0], c[7][1], 2, m, frames));
    assertEquals(1, frames.size());
    assertArrayEquals(new int[]{0, 0, 3}, frames.get(0));
    frames.clear();
    assertFalse("not periodic", ft.newFramesFinished(c[7][0], c[7][1], 3, m, frames));
    assertEquals(0, frames.size());
  }

  @Test
  public void freqScoreRowsAreLcmsOfNeighbouringFrames() {
    MandalaMusicApp036_STANDALONE.Score sc = s.new Score();
    // Lengths 4 and 8 have an lcm of 8, so each row is its own sequence over 8 steps followed by
    // the neighbour's, 16 steps in all.
    sc.sequences = new int[][]{{1, 2, 3, 4}, {5, 5, 5, 5, 6, 6, 6, 6}};
    sc.updateFreqScore();
    assertEquals(2, sc.freqscore.length);
    assertArrayEquals(new int[]{1, 2, 3, 4, 1, 2, 3, 4, 5, 5, 5, 5, 6, 6, 6, 6}, sc.freqscore[0]);
    assertArrayEquals(new int[]{5, 5, 5, 5, 6, 6, 6, 6, 1, 2, 3, 4, 1, 2, 3, 4}, sc.freqscore[1]);
    sc.sequences = new int[][]{{1, 1, 1, 1}, {2, 2, 2, 2, 2, 2}, {3, 3, 3, 3, 3, 3, 3, 3}};
    sc.updateFreqScore();
    // 12, 24 and 8 are the lcms of lengths 4 and 6, 6 and 8, and 4 and 8.
    assertEquals(12+24+8, sc.freqscore[0].length);
    // An empty score yields no rows, even when updated twice.
    sc.sequences = new int[0][];
    sc.updateFreqScore();
    sc.updateFreqScore();
    assertEquals(0, sc.freqscore.length);
  }

  @Test
  public void midiScore() {
    MandalaMusicApp036_STANDALONE.Score sc = s.new Score();
    sc.freqscore = new int[][]{{2, 3}, {3, 3}};
    sc.updateMidiScore(550, 48, 108);
    // Two rows are too few.
    assertNull("fewer than three frames make no score", sc.midiscore);

    // 2*3*4 = 24; at 550 percent 132 Hz is midi 48, at 100 percent 24 Hz is below the window
    sc.freqscore = new int[][]{{2, 2, 2, 1, 2}, {3, 3, 3, 1, 3}, {4, 4, 4, 1, 0}};
    sc.updateMidiScore(550, 48, 108);
    assertArrayEquals(new int[]{48, 0, 0, 0, 0}, sc.midiscore[0]);
    assertArrayEquals(new int[]{48, 0, 0, 0, 0}, sc.midiscore[2]);
    sc.updateMidiScore(100, 48, 108);
    assertArrayEquals(new int[]{0, 0, 0, 0, 0}, sc.midiscore[0]);
    // A window of 40 to 47 excludes 48.
    sc.updateMidiScore(550, 40, 47);
    assertArrayEquals(new int[]{0, 0, 0, 0, 0}, sc.midiscore[0]);
    // a note that changes is played again
    sc.freqscore = new int[][]{{2, 4, 2}, {3, 3, 3}, {4, 4, 4}};
    sc.updateMidiScore(550, 48, 108);
    assertArrayEquals(new int[]{48, 60, 48}, sc.midiscore[0]);
  }

  @Test
  public void gradusSuavitatis() {
    // Pinned values; either order with a 1 gives 0.
    assertEquals(3, s.gradusSuavitatis(4, 6));
    assertEquals(2, s.gradusSuavitatis(3, 9));
    assertEquals(0, s.gradusSuavitatis(1, 6));
    assertEquals(0, s.gradusSuavitatis(6, 1));
    assertEquals(4+6, s.gradusSuavitatis(5, 7));
    assertEquals(1, s.gradusSuavitatis(11, 22));
  }

  @Test
  public void f2mAndM2f() {
    MandalaMusicApp036_STANDALONE.EMO emo = s.new EMO();
    // The second argument is steps per octave, so at 36 the number for 440 Hz is three times 69.
    assertEquals(69, emo.f2m(440, 12));
    assertEquals(60, emo.f2m(261.6, 12));
    assertEquals(440.0, emo.m2f(69, 12), 1e-9);
    assertEquals(69*3, emo.f2m(440, 36));
  }

  @Test
  public void fileReadersRejectWhatDoesNotFit() throws Exception {
    // Missing files give null for parameters and mandala, and empty lists for frames and history.
    assertNull(s.loadParamlist(4));
    assertNull(s.loadMandala(4));
    assertEquals(0, s.loadFrames(4).size());
    assertEquals(0, s.loadHistory(4).size());

    // Parameter lines are read as numbers, so 2.0 becomes 2.
    write("paramlist4.txt", "1", "2.0");
    assertArrayEquals(new int[]{1, 2}, s.loadParamlist(4));
    // The mandala must have as many rows as digits per row.
    write("mandala4.txt", "123", "456");
    assertNull("not square", s.loadMandala(4));
    write("mandala4.txt", "12", "34");
    assertArrayEquals(new int[]{3, 4}, s.loadMandala(4)[1]);
    // Frames take three lines each and a partial tail is dropped, so 7 lines make two frames.
    write("frames4.txt", "1", "2");
    assertEquals(0, s.loadFrames(4).size());
    write("frames4.txt", "1", "2", "3", "4", "5", "6", "7");
    assertEquals(2, s.loadFrames(4).size());
    assertArrayEquals(new int[]{4, 5, 6}, s.loadFrames(4).get(1));
    // History takes four lines per entry, so 5 lines make one.
    write("history4.txt", "1", "2", "3");
    assertEquals(0, s.loadHistory(4).size());
    write("history4.txt", "1", "2", "3", "4", "5");
    assertArrayEquals(new int[]{1, 2, 3, 4}, s.loadHistory(4).get(0));
    assertEquals(1, s.loadHistory(4).size());
  }

  @Test
  public void wavInstrumentMapsPitchesAndFadesOut() throws Exception {
    byte[] wav = Files.readAllBytes(new File("stubs/processchains/wavfiles/sine69.wav").toPath());
    Files.write(new File(dir, "t60.wav").toPath(), wav);
    Files.write(new File(dir, "t64.wav").toPath(), wav);
    // Each pitch maps to the nearest sample: 61 to 60, 100 to 64, and 62, equally far from both,
    // to 64.
    MandalaMusicApp036_STANDALONE.WavInstrument w = s.new WavInstrument(s, 2, 44100, 0, 1, 4, new String[]{"t", "60", "64"});
    assertEquals(0, (int)w.midimapping[61][0]);
    assertEquals("a tie goes to the later sample", 1, (int)w.midimapping[62][0]);
    assertEquals(1, (int)w.midimapping[100][0]);

    // Playing 62 on the 64 sample sets the rate a[2] to 2^(-2/12) and the volume a[5] to 0.5; the
    // second slot stays free.
    w.play(62, 0.5, 0.25);
    double[] a = w.active[0];
    assertEquals(1, (int)a[0]);
    assertEquals(Math.pow(2, -2/12.0), a[2], 1e-9);
    assertEquals(0.5, a[5], 0);
    assertEquals(-1, (int)w.active[1][0]);

    w.setSource(new double[]{1, 1});
    for (int i=0; i<1000; i++) w.step();
    // stop(10) sets the end a[3] to 441 frames ahead (10 ms at 44100 Hz) minus one, so the voice
    // frees itself after about 440/rate steps.
    w.stop(10);
    double pos = a[1];
    assertEquals(pos+441-1, a[3], 1e-9);
    int steps = 0;
    while (w.active[0][0]>=0) {
      w.step();
      steps++;
    }
    assertEquals(Math.ceil((441-1)/a[2]), steps, 1);
  }

  @Test
  public void permutationSetAndGetNumber() {
    MandalaMusicApp036_STANDALONE.Permutation p = s.new Permutation(4);
    // Numbers index the 24 orderings of four, and getNumber inverts set.
    p.set(5);
    assertArrayEquals(new int[]{1, 2, 0, 3}, p.reihenfolge);
    p.set(23);
    assertArrayEquals(new int[]{3, 2, 1, 0}, p.reihenfolge);
    assertEquals(24, p.maxAnzahl());
    assertEquals(0, p.getNumber(new int[]{0, 1, 2, 3}));
    assertEquals(5, p.getNumber(new int[]{1, 2, 0, 3}));
    assertEquals(23, p.getNumber(new int[]{3, 2, 1, 0}));
  }

  @Test
  public void receiveLearnsBroadcastAddressFromSelftest() {
    // Only SELFTEST changes state: the sender's IPv4 address with last byte 255 becomes IP, and an
    // IPv6 sender leaves IP as it was.
    s.receive("HELLO".getBytes(), "10.1.2.3", 6050);
    assertFalse(s.SELFTEST);
    assertNull(s.IP);
    s.receive("SELFTEST".getBytes(), "10.1.2.3", 6050);
    assertTrue(s.SELFTEST);
    assertEquals("10.1.2.255", s.IP);
    s.receive("SELFTEST".getBytes(), "fe80::1", 6050);
    assertEquals("10.1.2.255", s.IP);
  }
}
