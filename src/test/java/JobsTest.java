/*
 * Drives one shared Headless sketch through key presses and synthetic clicks, then checks its
 * fields, its slot files in a temporary directory, what it prints and the pixels it draws. The
 * class-level start runs setup() once and captures its output. The tests run in name order because
 * they all share that one sketch. slot(), pickDigit() and clickCell() turn each intent into keys
 * or screen positions, and pixel() redraws before it samples. Tests that involve sound sleep and
 * poll, because the audio chain runs on its own thread.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of shared/JOBS.md, on one sketch started by its own setup(), driven through
 * keyPressed(char) and the mouse handlers as the window drives it. job01 sees the first start;
 * every later test first rewrites all slots with # and loads the slot it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
  static File dir;
  static Headless s;
  static String startOutput;

  @BeforeClass
  public static void start() throws Exception {
    // Set before the sketch is built, so it is in place when setup() runs; job15 later expects the
    // address learned from the sketch's own SELFTEST to be 127.0.0.255.
    System.setProperty("mandala.broadcast", "127.255.255.255");
    dir = Files.createTempDirectory("mandala").toFile();
    s = new Headless(dir);
    // Captured once here because job01 checks the permutation listing that setup() prints.
    startOutput = Headless.printed(() -> s.start());
  }

  /**
   * '#' rewrites every slot file (job14 shows it restoring frames3.txt), so each test loads the
   * same data whatever earlier tests saved; a slot that is already current is reloaded with 'l',
   * and any other is picked by 'a'+n, so slot 3 is 'd'.
   */
  static void slot(int n) {
    s.TTTT = 0;
    s.keyPressed('#');
    if (s.param[7]==n) s.keyPressed('l');
    else s.keyPressed((char)('a'+n));
  }

  /**
   * A full press and release at the rounded position is how a tap reaches the sketch.
   */
  static void click(float x, float y) {
    s.mouseX = Math.round(x);
    s.mouseY = Math.round(y);
    s.mousePressed();
    s.mouseReleased();
  }

  /**
   * Aims at the middle of sector digit of ten, at three quarters of the radius, to stay inside the
   * ring; y is subtracted so the angle runs counterclockwise, putting digit 0 at 18 degrees.
   */
  static void pickDigit(int digit) {
    MandalaMusicApp036_STANDALONE.RingSelect r = s.ringselectnumber;
    double phi = (digit+0.5)*2*Math.PI/10;
    click(r.x+0.75f*r.r*(float)Math.cos(phi), r.y-0.75f*r.r*(float)Math.sin(phi));
  }

  /**
   * Cells are height/MSIZE square from the top left; with height 800 and 12 cells d is 66.67, so
   * cell (1,0) is clicked at (33, 100).
   */
  static void clickCell(int row, int column) {
    float d = (float)s.height/s.MSIZE;
    click(column*d+d/2, row*d+d/2);
  }

  /**
   * draw() runs first so the image matches the current state, and the alpha byte is masked off to
   * compare plain 0xRRGGBB.
   */
  static int pixel(float x, float y) {
    s.draw();
    return s.g.get(Math.round(x), Math.round(y)) & 0xFFFFFF;
  }

  static List<String> lines(String name) throws Exception {
    return Files.readAllLines(new File(dir, name).toPath());
  }

  @Test
  public void job01Start() throws Exception {
    for (int n=0; n<10; n++) {
      for (String f : new String[]{"paramlist", "mandala", "history", "frames"}) {
        assertTrue(f+n, new File(dir, f+n+".txt").exists());
      }
    }
    // Slot 3 holds an 18-row mandala and 17 frames, each of three numbers written one per line.
    assertEquals(18, lines("mandala3.txt").size());
    assertEquals(17*3, lines("frames3.txt").size());
    // Slot 0 starts at size 12 in param[1] and 4 voices in param[10], which match the labels
    // checked next.
    assertArrayEquals(new int[]{0, 12, 0, 0, 0, 1, 0, 0, 100, 60, 4}, s.param);
    assertEquals(12, s.MANDALA.m.length);
    assertEquals("NEXT:0", s.button[5].label);
    assertEquals("VOICES:4", s.button[9].label);
    // The controls lie right of the mandala square, whose side is the window height.
    assertTrue(s.ringselectnumber.x > s.height && s.sliderPERCENT.x > s.height && s.sliderBPM.x > s.height);
    assertTrue(startOutput.contains("Anzahl Permutationen: 24") && startOutput.contains("23.: 3 2 1 0 "));
    // The bottom-left corner is white while the instruction page shows.
    assertEquals("instruction page", 0xFFFFFF, pixel(5, s.height-5));
    // Backdating the countdown by nine seconds makes it plain that the tap reset TTTT to about
    // now.
    s.TTTT -= 9000;
    click(s.height/2, s.height/2);
    assertTrue("a touch restarts the countdown", s.TTTT > System.currentTimeMillis()-1000);
  }

  @Test
  public void job02DrawDigitMakesFrameAndLocksIt() {
    slot(0);
    pickDigit(1);
    assertEquals(1, s.INX);
    // Three sides of the 2x2 block at the top left are placed; only the fourth, closing cell
    // records a frame.
    clickCell(0, 0);
    clickCell(1, 0);
    clickCell(1, 1);
    assertEquals(0, s.frames.size());
    clickCell(0, 1);
    assertEquals(1, s.frames.size());
    // A frame is {row, column, side}.
    assertArrayEquals(new int[]{0, 0, 2}, s.frames.get(0));
    assertEquals(4, s.history.size());
    // History entries begin with row, column and digit; the fourth entry is cell (0,1) with digit
    // 1.
    assertArrayEquals(new int[]{0, 1, 1}, java.util.Arrays.copyOf(s.history.get(3), 3));
    assertEquals(1, s.MANDALA.m[0][1]);
    assertEquals(1, s.mandala[0][1]);
    float d = (float)s.height/12;
    // (2d, d) lies on the right border of the new frame.
    assertEquals("yellow outline", 0xFFFF00, pixel(2*d, d));

    // Cells of a finished frame are locked, so this click changes neither the cell nor the
    // history.
    pickDigit(2);
    clickCell(0, 0);
    assertEquals(1, s.MANDALA.m[0][0]);
    assertEquals(4, s.history.size());
  }

  @Test
  public void job03WheelsSetPercentAndBpm() {
    slot(0);
    for (MandalaMusicApp036_STANDALONE.RingSlider w : new MandalaMusicApp036_STANDALONE.RingSlider[]{s.sliderPERCENT, s.sliderBPM}) {
      // Pressing on the handle at the current value's angle and dragging to the leftmost point
      // sets each wheel to its half-turn value, which is 301 for percent and 305 for BPM.
      float phi = 2f*(float)Math.PI*(w.VALUE-w.VMIN)/(w.VMAX-w.VMIN);
      s.mouseX = Math.round(w.x+w.r*(float)Math.cos(phi));
      s.mouseY = Math.round(w.y+w.r*(float)Math.sin(phi));
      s.mousePressed();
      s.mouseX = Math.round(w.x-w.r);
      s.mouseY = Math.round(w.y);
      s.mouseDragged();
      s.mouseReleased();
    }
    assertEquals(301, s.param[8]);
    assertEquals(305, s.param[9]);
  }

  @Test
  public void job04ViewCyclesAndTapInMandalaViewIsBack() {
    // Slot 3 is saved in view 1, and 'v' cycles 1, 2, 3, 0.
    slot(3);
    assertEquals(1, s.param[6]);
    s.keyPressed('v');
    assertEquals(2, s.param[6]);
    s.keyPressed('v');
    assertEquals(3, s.param[6]);
    // A tap in view 3 acts as back and drops the last of slot 3's 17 frames.
    click(s.height/2, s.height/2);
    assertEquals(16, s.frames.size());
    s.keyPressed('v');
    assertEquals(0, s.param[6]);
    s.keyPressed('v');
    assertEquals(1, s.param[6]);
  }

  @Test
  public void job05UpdateBuildsScoreAndPlaysIt() throws Exception {
    slot(3);
    s.keyPressed('v');
    // The output is captured so the printed score sections can be checked.
    String out = Headless.printed(() -> s.keyPressed('w'));
    assertTrue(out.contains("Sequences:\n3737\n"));
    assertTrue(out.contains("freqscore:") && out.contains("midiscore:"));
    // There is one sequence and one midi row for each of slot 3's 17 frames.
    assertEquals(17, s.score.sequences.length);
    assertEquals(17, s.score.midiscore.length);
    assertEquals(s.score.freqscore[0].length, s.score.midiscore[0].length);

    // Polls for up to four seconds for an occupied voice slot; active[i][0] is -1 while the slot
    // is free.
    boolean playing = false;
    for (int i=0; i<40 && !playing; i++) {
      Thread.sleep(100);
      for (MandalaMusicApp036_STANDALONE.WavInstrument w : s.seq.inst) {
        for (double[] a : w.active) playing |= a[0]>=0;
      }
    }
    assertTrue("the Player plays the score through Seq", playing);
    s.draw();
    int notes = 0;
    // Samples every other pixel of the mandala area and counts anything but black or mid-grey as a
    // note.
    for (int x=0; x<s.height; x+=2) {
      for (int y=0; y<s.height; y+=2) {
        int c = s.g.get(x, y) & 0xFFFFFF;
        if (c != 0 && c != 0x7F7F7F) notes++;
      }
    }
    assertTrue("the piano roll shows the notes", notes > 0);
  }

  @Test
  public void job06VoicesCycleAndThePlayerFollows() throws Exception {
    slot(3);
    // From 4 voices, 'q' wraps to 1 and then counts up.
    for (int v : new int[]{1, 2, 3, 4, 1}) {
      s.keyPressed('q');
      assertEquals(v, s.param[10]);
      assertEquals("VOICES:"+v, s.button[9].label);
    }
    // Back, then update, so the score is built while there is one voice.
    s.keyPressed('z');
    s.keyPressed('w');
    Thread.sleep(1000);
    // Three more presses reach four voices during playback, and the player must then fill
    // lastmidi[3].
    for (int i=0; i<3; i++) s.keyPressed('q');
    boolean fourth = false;
    for (int i=0; i<60 && !fourth; i++) {
      Thread.sleep(100);
      int[] last = s.player.lastmidi;
      fourth = last.length==4 && last[3]>0;
    }
    assertTrue("a score made with one voice plays the fourth once there are four", fourth);
  }

  @Test
  public void job07and08SaveThenLoad() throws Exception {
    slot(3);
    pickDigit(5);
    // Row 17 is the bottom row of slot 3's 18-row mandala.
    clickCell(17, 0);
    s.keyPressed('s');
    assertEquals('5', lines("mandala3.txt").get(17).charAt(0));
    // Four lines per history entry, so 18 entries.
    assertEquals(18*4, lines("history3.txt").size());
    // Memory is cleared first, so only the files just saved can bring back the digit, its history
    // and all 17 frames.
    s.keyPressed('x');
    s.keyPressed('l');
    assertEquals(5, s.MANDALA.m[17][0]);
    assertEquals(5, s.mandala[17][0]);
    assertEquals(18, s.history.size());
    assertEquals(17, s.frames.size());
    assertEquals("still slot 3", 3, s.param[7]);
  }

  @Test
  public void job09NextAndSlotKeys() {
    slot(0);
    // 'y' steps to the next slot, and the NEXT label follows.
    s.keyPressed('y');
    assertEquals(1, s.param[7]);
    assertEquals("NEXT:1", s.button[5].label);
    // 'g' selects slot 6, a 30-cell mandala, and switches FRAMETOOLS to frametools[3].
    s.keyPressed('g');
    assertEquals(6, s.param[7]);
    assertEquals(30, s.MSIZE);
    assertEquals(30, s.param[1]);
    assertEquals(30, s.MANDALA.m.length);
    assertSame(s.frametools[3], s.FRAMETOOLS);
    s.keyPressed('d');
    assertEquals(18, s.MANDALA.m.length);
    assertEquals(17, s.frames.size());
    // 'j' selects slot 9, and next wraps from there to 0.
    s.keyPressed('j');
    s.keyPressed('y');
    assertEquals(0, s.param[7]);
    assertEquals("NEXT:0", s.button[5].label);
    assertEquals(12, s.MANDALA.m.length);
  }

  @Test
  public void job10ClearEmptiesMemoryOnly() throws Exception {
    slot(3);
    s.keyPressed('x');
    assertTrue(s.isEmpty(s.MANDALA.m));
    assertTrue(s.isEmpty(s.mandala));
    assertEquals(0, s.frames.size());
    assertEquals(0, s.history.size());
    // Clearing touches memory only, so the slot file keeps its 51 lines.
    assertEquals(17*3, lines("frames3.txt").size());
  }

  @Test
  public void job11BackSparesEarlierFrameAndDropsHistory() {
    // Two adjacent 2x2 frames of 1s share column 1; the second closes at (1,2).
    slot(0);
    pickDigit(1);
    clickCell(0, 0);
    clickCell(1, 0);
    clickCell(1, 1);
    clickCell(0, 1);
    clickCell(0, 2);
    clickCell(1, 2);
    assertEquals(2, s.frames.size());
    assertEquals(6, s.history.size());
    // Back removes the last frame and the history after it; cells shared with the first frame stay
    // 1, and only column 2 empties.
    s.keyPressed('z');
    assertEquals(1, s.frames.size());
    assertEquals(0, s.MANDALA.m[0][2]);
    assertEquals(0, s.mandala[1][2]);
    assertEquals(1, s.MANDALA.m[0][1]);
    assertEquals(1, s.MANDALA.m[1][1]);
    assertEquals(4, s.history.size());
    for (int[] h : s.history) assertTrue(h[1] < 2);
    s.keyPressed('z');
    s.keyPressed('z');
    assertTrue(s.isEmpty(s.MANDALA.m));
  }

  @Test
  public void job12PrintsStateAsJava() {
    slot(0);
    // 'k' prints the state as Java declarations; slot 0 after the reset has no frames or history.
    String out = Headless.printed(() -> s.keyPressed('k'));
    assertTrue(out.contains("int[][] m={\n    {0,0,0,0,0,0,0,0,0,0,0,0},\n"));
    assertTrue(out.contains("int[] param = {0,12,0,0,0,1,0,0,100,60,4};"));
    assertTrue(out.contains("int[][] frames = {\n};\nint[][] history = {\n};"));
  }

  @Test
  public void job13RecordsVoices() throws Exception {
    slot(3);
    s.keyPressed('w');
    // 'w' builds the score and 'r' records each voice to voiceN.txt.
    s.keyPressed('r');
    File voice0 = new File(dir, "voice0.txt");
    for (int i=0; i<40 && !voice0.exists(); i++) Thread.sleep(100);
    List<String> v;
    synchronized (s.score) {
      v = lines("voice0.txt");
    }
    // Each nonzero note of voice 0 yields its position and midi number; the file has four lines
    // per note, and the first two are compared.
    List<String> expected = new ArrayList<String>();
    int[] m = s.score.midiscore[0];
    for (int p=0; p<m.length; p++) if (m[p]>0) {
      expected.add(""+p);
      expected.add(""+m[p]);
    }
    assertEquals(expected.size()*2, v.size());
    for (int i=0; i<expected.size()/2; i++) {
      assertEquals(expected.get(i*2), v.get(i*4));
      assertEquals(expected.get(i*2+1), v.get(i*4+1));
    }
  }

  @Test
  public void job14RewritesAllSlots() throws Exception {
    slot(3);
    s.keyPressed('x');
    // Saving after a clear empties frames3.txt; '#' must restore it and the first mandala row.
    s.keyPressed('s');
    assertEquals(0, lines("frames3.txt").size());
    s.keyPressed('#');
    assertEquals(17*3, lines("frames3.txt").size());
    assertEquals("000000002685500000", lines("mandala3.txt").get(0));
  }

  @Test
  public void job15SendsSlotOverUdp() throws Exception {
    slot(3);
    List<String> expected = new ArrayList<String>();
    // The expected stream is each file's lines followed by its name, in this order.
    for (String f : new String[]{"frames3.txt", "history3.txt", "paramlist3.txt", "mandala3.txt"}) {
      expected.addAll(lines(f));
      expected.add(f);
    }
    for (int round=0; round<2; round++) {
      s.heard.clear();
      s.keyPressed('+');
      // '+' first sends SELFTEST, which the sketch hears from itself; from that datagram it learns
      // the address checked below.
      assertEquals("SELFTEST", s.heard.poll(5, TimeUnit.SECONDS));
      List<String> got = new ArrayList<String>();
      long end = System.currentTimeMillis()+5000;
      // Collects for up to five seconds, until as many lines as expected have arrived.
      while (got.size()<expected.size() && System.currentTimeMillis()<end) {
        String line = s.heard.poll(100, TimeUnit.MILLISECONDS);
        if (line != null) got.add(line);
      }
      assertEquals(expected, got);
      assertEquals("127.0.0.255", s.IP);
    }
  }
}
