/*
 * Turns a square grid of digits into music. The user taps digits into cells, and each square ring
 * of cells that becomes zero-free and periodic is recorded as a frame. UPDATE reads every frame's
 * ring into a digit sequence and chains those sequences into one row per frame. It then multiplies
 * three neighbouring rows into frequencies and maps them to MIDI notes. A Player thread steps
 * through that score at the chosen tempo and feeds four sample instruments behind an audio chain;
 * it shares the grid, frames, param array and score with the draw and input handlers, and locks
 * the score while building or playing a tic. Each of ten slots is stored as text files, which Dump
 * can send line by line over UDP.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import processchains.Channel2Buffer;
import processchains.ChannelMapper;
import processchains.Instrument;
import processchains.Instruments2Channel;
import processchains.Soundcard;
import processchains.Utilities;
import processchains.iConvertor;
import processchains.wavfiles.WavLoader;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Laid out for landscape: the grid fills the left square of side height, and the buttons, the
 * colour ring and both sliders sit in the strip to its right.
 */
public class MandalaMusicApp036_STANDALONE extends PApplet {

  /**
   * When false, Player plays its notes through seq; initMidi() is called from setup() only when
   * this is true.
   */
  boolean MIDI = false;
  /**
   * Turns on per-note console logging in Player and the BPM printout in mousePressed().
   */
  boolean MAINTENANCE = true;

  public interface iMode {
    void draw();
    void mousePressed();
    void mouseDragged();
    void mouseReleased();
  }

  /**
   * Created in setup(); Dump.run() also reaches the sending methods back through this field.
   */
  Dump dump;

  /**
   * Sends a slot's four text files as UDP datagrams, one per line plus a closing datagram with the
   * file name. They go to the broadcast address learned from a SELFTEST round trip. perform()
   * starts the round, and the polling thread sends once both PERFORM and SELFTEST are set, then
   * clears them.
   */
  public class Dump implements Runnable {
    /**
     * Bound to DUMPPORT for sending and receiving alike; if opening fails it stays null, listen()
     * returns at once and every send() ends in a printed exception.
     */
    DatagramSocket socket;

    /**
     * Opens the UDP socket on DUMPPORT with broadcast allowed, then starts the polling loop and a
     * listener that hands every datagram heard to receive().
     */
    public Dump(PApplet pap) {
      try {
        socket = new DatagramSocket(DUMPPORT);
        socket.setBroadcast(true);
      } catch (Exception e) {
        println("Dump: "+e);
      }
      // Two threads: run() polls the flags every 10 ms, while listen() blocks on incoming
      // datagrams.
      new Thread(this).start();
      new Thread(() -> listen()).start();
    }

    public void listen() {
      // One 64 KiB buffer is reused for every packet; receive() gets a copy trimmed to the packet
      // length, so bytes left from a longer earlier packet never reach it.
      byte[] buf = new byte[65536];
      while (socket != null) {
        try {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          socket.receive(p);
          receive(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress().getHostAddress(), p.getPort());
        } catch (Exception e) {
          println("Dump: "+e);
          return;
        }
      }
    }

    public void run() {
      // Never exits; the 10 ms delay keeps the poll from spinning while waiting for a transfer.
      while (true) {
        delay(10);

        // Both flags are required: PERFORM comes from perform(), SELFTEST from receive() once the
        // broadcast has come back, which is also the only place IP gets filled in.
        if (PERFORM && SELFTEST) {            
          // Sends the files of the current slot param[7] in this fixed order; each file goes out
          // as its lines followed by its name.
          dump.sendFile("frames"+param[7]+".txt");
          dump.sendFile("history"+param[7]+".txt");
          dump.sendFile("paramlist"+param[7]+".txt");
          dump.sendFile("mandala"+param[7]+".txt");
          // Cleared after one pass, so each perform() yields exactly one transfer of the four
          // files.
          PERFORM = false;
          SELFTEST = false;
        }
      }
    }

    /**
     * SELFTEST is cleared before broadcasting so a flag left from an earlier round cannot release
     * run() before this broadcast is heard.
     */
    public void perform() {
      PERFORM = true;
      SELFTEST = false;
      selftest();
    }

    /**
     * A missing file, where loadStrings returns null, is skipped without sending anything; every
     * sent line is also echoed to the console with its index.
     */
    public void sendFile(String name) {
      String[] s;
      s = loadStrings(PREFIX+name);
      if (s != null) {
        println("name: " +name + " s.length="+s.length);
        for (int i=0; i<s.length; i++) {
          println(i + ".: "+ s[i]);
          sendLine(s[i]);
        }
        println("name: " +name);
        // The file name after the last line lets a receiver tell where one file ends and the next
        // begins.
        sendLine(name);
      }
    }

    public void sendLine(String s) {
      // Every line goes to IP, the broadcast address derived in receive(), on DUMPPORT.
      send(s, IP);
    }

    /**
     * Our own socket hears the SELFTEST broadcast too, and receive() learns the local net's
     * broadcast address from its sender.
     */
    public void selftest() {
      send("SELFTEST", BROADCAST);
    }

    /**
     * One datagram per call, carrying the string's bytes in the platform default charset; errors
     * are printed and swallowed, so one failed line does not stop the rest of the file.
     */
    public void send(String s, String ip) {
      try {
        byte[] b = s.getBytes();
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(ip), DUMPPORT));
      } catch (Exception e) {
        println("Dump: "+e);
      }
    }
  }

  /**
   * Handshake flags between perform(), receive() and Dump.run(); they are plain fields written
   * from the draw, listener and polling threads.
   */
  boolean PERFORM = false;
  boolean SELFTEST = false;
  /**
   * Set by receive() to the sender's address with its last dotted part replaced by 255; null until
   * the first SELFTEST datagram arrives.
   */
  String IP = null;

  /**
   * The same port serves the local socket and every destination, so instances of this sketch on
   * one net hear each other's broadcasts.
   */
  int DUMPPORT = 6050;
  // where SELFTEST is sent; on a test net point it at 127.255.255.255 with -Dmandala.broadcast=...
  String BROADCAST = System.getProperty("mandala.broadcast", "255.255.255.255");

  /**
   * Called from the listener thread for every datagram; only a payload exactly equal to SELFTEST
   * has any effect, all others are ignored.
   */
  public void receive( byte[] data, String ip, int port ) {
    String message = new String( data );
    if (message.equals("SELFTEST")) {
      // Scans back to the last dot, so a sender a.b.c.d yields a.b.c.255; if the address has no
      // dot, IP keeps its old value while SELFTEST is still set.
      for (int i=ip.length()-1; i>=0; i--) {
        if (ip.charAt(i) == '.') {
          IP=ip.substring(0, i)+".255";
          break;
        }
      }
      println("BROADCAST IP="+IP);
      SELFTEST = true;
    }
  }

  /**
   * Voice slots per WavInstrument; a note started while that many samples are still sounding on
   * the same instrument is dropped.
   */
  int MAX_POLYPHONY = 100;
  int SUSTAIN = 0;
  /**
   * Evaluated once at construction as (0+10)*10 = 100 ms, the fade Seq.stop() uses; later changes
   * to SUSTAIN do not alter it.
   */
  int FADE_OUT_MS = (SUSTAIN+10)*10;
  int VOICE0 = 3;
  int VOICE1 = 0;
  /**
   * Scales both channel gains in Player before seq.play(); the gain formula divides it by 127.
   */
  int VELMAX = 40;

  int MAXTONES = 6;

  /**
   * Prepended to every file name read or written; when empty, names reach loadStrings and
   * saveStrings unchanged.
   */
  String PREFIX = "";

  Seq seq;

  /**
   * Per-slot settings stored as paramlistN.txt: [1] grid size, [6] view 0..3, [7] slot 0..9, [8]
   * pitch percent, [9] BPM, [10] voice count 1..4; the other entries are carried along with the
   * file.
   */
  int[] param = {0, 12, 0, 0, 0, 0, 0, 0, 100, 60, 4};


  /**
   * Notes computed outside this range come out of updateMidiScore() as 0, which Player treats as
   * silence.
   */
  int MIDIMIN = 48, MIDIMAX = 108;

  int MODE = 0;
  /**
   * Digit picked in the colour ring and written by the next grid tap; also indexes COL for the
   * ring centre.
   */
  int INX = 0;

  /**
   * Grid size per slot 0..9, each size listed twice, so frametools[nr/2], built for
   * msize[2*(nr/2)], always matches msize[nr].
   */
  int[] msize = {12, 12, 18, 18, 24, 24, 30, 30, 36, 36};

  /**
   * Kept equal to param[1] on slot changes; mousePressed() turns tap positions into cells with it.
   */
  int MSIZE = msize[0]; // param[1]
  /**
   * Editing copy of the grid; MANDALA.m is a separate array that must receive the same writes,
   * which mousePressed(), 'x', 'z' and the slot keys perform by hand.
   */
  int[][] mandala = new int[MSIZE][MSIZE];

  /**
   * TEXTSIZE fits a digit into one grid cell, TEXTSIZE2 into a twelfth of the height, and
   * TEXTSIZE3 is a quarter of TEXTSIZE2 for button labels; setup() tunes all three.
   */
  float TEXTSIZE = 4;
  float TEXTSIZE2 = 4;
  float TEXTSIZE3 = 4;

  /**
   * Grid used for frame detection, drawing and the score; STARTING_NUMBER is the slot loaded at
   * start-up.
   */
  Mandala MANDALA;
  int STARTING_NUMBER = 0;


  /**
   * Fill colour per digit 0..9, indexed directly by the cell value in every view and in the colour
   * ring.
   */
  int[][] COL = {
    {32, 32, 32}, 
    {240, 240, 240}, 
    {64, 64, 255}, 
    {255, 0, 0}, 
    {100, 100, 200}, 
    {0, 255, 0}, 
    {255, 0, 255}, 
    {255, 255, 0}, 
    {155, 155, 255}, 
    {200, 100, 100}
  };




  RingSelect ringselectnumber;
  Symbol symbol = new Symbol();
  RingSlider sliderPERCENT;
  RingSlider sliderBPM;


  /**
   * frames holds {row, column, side} of each completed ring in completion order, so BACK removes
   * the newest; history holds {row, column, digit, epoch seconds} per accepted write.
   */
  ArrayList<int[]> frames = new ArrayList<int[]>(), history = new ArrayList<int[]>();
  /**
   * One precomputed ring catalogue per distinct grid size, five for the sizes 12 to 36.
   */
  FrameTools[] frametools = new FrameTools[msize.length/2];
  FrameTools FRAMETOOLS;

  /**
   * Shared with Player; UPDATE and each Player tic both synchronize on this object.
   */
  Score score = new Score();

  Player player;


  /**
   * Ten slots for button rows; null entries are skipped when drawing and when dispatching presses.
   */
  Button[] button;

  /**
   * Reset by any tap during the ten seconds, which restarts the countdown.
   */
  long TTTT = System.currentTimeMillis(); // start time of the instruction page
  int XXX = 0;
  int III = 0;



  public void initMidi() {
  }



  /**
   * Order matters: slot files are generated first if missing, the audio chain and Dump start
   * before the grid loads, and the Player thread starts only after MANDALA, the widgets and
   * FRAMETOOLS exist.
   */
  public void setup() {

    if (MIDI) initMidi();

    // The paramlist of STARTING_NUMBER serves as the marker that slot files exist; when it is
    // absent or empty, initAll() writes all ten slots and the result is checked once.
    int[] ptest = loadParamlist(STARTING_NUMBER);
    if (ptest==null || ptest.length==0) {
      println("Generate initial files");
      initAll();
      println("ENDE Generate initial files");
      int[] ptest2 = loadParamlist(STARTING_NUMBER);
      println("ptest2: "+ptest2.length);
      int[][] mtest= loadMandala(STARTING_NUMBER);
      println("mtest: "+mtest.length + " " + mtest[0].length);
    }

    // Builds the four sample instruments and the audio chain; all wav files are loaded here.
    seq = new Seq(this, MAX_POLYPHONY);

    frameRate(30);
    orientation(LANDSCAPE);

    // Opens the UDP socket and starts both Dump threads.
    dump = new Dump(this);


    int[] p;
    // Five catalogues for sizes 12, 18, 24, 30 and 36; a size-12 catalogue already holds
    // 11²+10²+…+1² = 506 rings, each with its ring coordinates.
    for (int i=0; i<frametools.length; i++) {
      frametools[i] = new FrameTools(msize[i*2]);
      println("ft"+i+": c.length="+frametools[i].coord.length);
    }


    history = loadHistory(STARTING_NUMBER);


    frames = loadFrames(STARTING_NUMBER);


    p=loadParamlist(STARTING_NUMBER);
    // A param file of another length is ignored, and paramlist.txt without slot number is written
    // from the defaults instead.
    if (p!=null && p.length == param.length) { // protection against wrong files
      for (int i=0; i<param.length; i++) {
        param[i] = p[i];
      }
      // The grid size comes from the loaded params, so mandala is reallocated before the saved
      // grid is copied into it.
      MSIZE = param[1];
      mandala = new int[MSIZE][MSIZE];
    } else {
      // create dummy paramlist-files
      saveParamlist(param);
    }

    int[][] m = loadMandala(STARTING_NUMBER);
    // Only a non-empty square grid is accepted; otherwise the current all-zero grid is written to
    // mandala0.txt so the next start finds it.
    if (m==null||m.length==0||m[0].length!=m.length) {
      saveMandala(0, mandala); // store the first seed so it is found next time
    } else {
      // A saved grid of another size replaces the array, so the file's dimensions win over
      // param[1].
      if (m.length != mandala.length) {
        mandala = new int[m.length][m[0].length];
      }
      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          mandala[i][k] = m[i][k];
        }
      }
    }



    MANDALA = new Mandala(mandala);

    PFont font;
    final  String fontName = "OCRB.ttf";
    font = createFont(fontName, 24);
    textFont(font);
    textAlign(CENTER);

    textSize(TEXTSIZE);
    // Grows, then shrinks the size in 0.25 steps until '#' is at most 80% of a cell wide. Example:
    // height 1080 and 12 cells give 90 px cells, so '#' ends no wider than 72 px.
    while (textWidth("#")<0.80f*height/mandala.length) {
      TEXTSIZE+=0.25;
      textSize(TEXTSIZE);
    }
    while (textWidth("#")>0.80f*height/mandala.length) {
      TEXTSIZE-=0.25;
      textSize(TEXTSIZE);
    }

    // Same fit against a twelfth of the height, the scale used for the ring digit and, through
    // TEXTSIZE3, the buttons.
    textSize(TEXTSIZE2);
    while (textWidth("#")<0.80f*height/12) {
      TEXTSIZE2+=0.25;
      textSize(TEXTSIZE2);
    }
    while (textWidth("#")>0.80f*height/12) {
      TEXTSIZE2-=0.25;
      textSize(TEXTSIZE2);
    }
    TEXTSIZE3 = 0.25f*TEXTSIZE2; // button text size



    // Colour ring of radius 0.15·height, vertically centred at the right edge; the sliders sit
    // above and below it, 90 px further left.
    ringselectnumber = new RingSelect(width-height*0.15f-5, 0.5f*height, height*0.15f, "0123456789", COL);
    // Percent slider 1..600 and BPM slider 10..600, one full turn spanning each range; both are
    // then set from the loaded param[8] and param[9].
    sliderPERCENT = new RingSlider(width-height*0.15f-5-90, height*0.15f+60, height*0.11f, 100, 1, 600); 
    sliderBPM = new RingSlider(width-height*0.15f-5-90, height-height*0.15f-60, height*0.11f, 60, 10, 600); 
    sliderPERCENT.set(param[8]);
    sliderBPM.set(param[9]);


    // param[7]/2 picks the catalogue for the slot's size, since msize lists each size twice.
    FRAMETOOLS = frametools[param[7]/2];

    // Starts the playback thread; it ticks silently until UPDATE first fills score.midiscore.
    player = new Player(score);

    // The first Button argument is the row, in twelfths of the height, where the button sits; the
    // char is the key whose action a press triggers.
    button = new Button[10];
    button[0] = new Button(0, "VIEW", 'v');
    button[1] = new Button(2, "UPDATE", 'w');
    button[2] = null;
    button[3] = new Button(4, "SAVE", 's');
    button[4] = new Button(5, "LOAD", 'l');
    button[5] = new Button(6, "NEXT:"+param[7], 'y');
    button[6] = new Button(8, "CLEAR", 'x');
    button[7] = new Button(9, "BACK", 'z');
    button[8] = null;
    button[9] = new Button(7, "VOICES:"+param[10], 'q');

    // Prints all 24 orderings of four positions, each with the number derived back from it;
    // console output only.
    permutation = new Permutation(4);
    permutation.showAll();
  }



  /**
   * Runs on the animation thread at 30 fps; param[6] selects the view: 0 digits, 1 symbols, 2 the
   * piano roll alone, 3 the mirrored mandala with a faint roll on top.
   */
  public void draw() {
    background(0);

    if (param[6]==0) MANDALA.drawNumbers();
    else if (param[6]==1) MANDALA.drawSymbols();
    else if (param[6]==2) {
      // Blanks the grid square so the roll draws on black.
      fill(0);
      noStroke();
      rect(0, 0, height, height);
      player.drawScore(true, 255);
    } else if (param[6]==3) {
      MANDALA.drawMandalaView();
      player.drawScore(false, 120);
    }

    // The mandala view hides every control; a tap on its left square acts as BACK in
    // mousePressed().
    if (param[6]!=3) ringselectnumber.draw();
    // The digit view shows the picked digit in its colour at the ring centre; the symbol view
    // draws its symbol there; view 2 shows neither.
    if (param[6]==0) {
      fill(COL[INX][0], COL[INX][1], COL[INX][2]);
      textSize(TEXTSIZE2);
      text(""+INX, ringselectnumber.x, ringselectnumber.y+ringselectnumber.r*0.25f);
    } else if (param[6]==1) {
      symbol.draw(INX, ringselectnumber.x, ringselectnumber.y, ringselectnumber.r*0.67f, 0, COL[INX]);
    }
    if (param[6]!=3) sliderPERCENT.draw();
    
    if (param[6]!=3)sliderBPM.draw();


    if (param[6]==0 || param[6]==1) {
      strokeWeight(height*0.01f);
      stroke(255, 255, 0);
      noFill();
      // Cell size from param[1]; each frame {row, col, side} becomes a yellow square from its
      // top-left cell. Example: height 1080, size 18, frame {4,9,7} covers x 540..960 and y
      // 240..660.
      float d = (float)height/param[1];
      for (int i=0; i<frames.size(); i++) {
        int[] cc = frames.get(i);
        rect(d*cc[1], d*cc[0], d*cc[2], d*cc[2]);
      }
    }


    if (param[6]!=3) for (int u=0; u<button.length; u++) if (button[u]!=null) button[u].draw();

    // instruction page during the first ten seconds
    if (System.currentTimeMillis()<TTTT+10000) {
      fill(255);
      noStroke();
      rect(0, 0, height, height/2+height/2);
      float d = height*0.022f;
      textSize(d);
      textAlign(CENTER);
      fill(0);
      // The countdown shows the remaining milliseconds divided by 10, i.e. hundredths of a second.
      text(ANLEITUNG+"\n"+((TTTT+10000-System.currentTimeMillis())/10), height/2, 2.0f*d);
    }
  }



  /**
   * One press reaches the grid or the colour ring, then both sliders and every button; a button
   * hit runs its key action through keyPressed(char).
   */
  public void mousePressed() {
    if (System.currentTimeMillis()<TTTT+10000) {
      TTTT=System.currentTimeMillis();
    }


    // Cell edge in pixels. Example: height 1080 and MSIZE 12 give 90, so a tap at (200, 500) lands
    // in column 2, row 5.
    float d = (float)height/MSIZE;

    // Only the left square of side height is the grid, and only the digit and symbol views allow
    // editing it.
    if (mouseX < height && (param[6]==0 || param[6]==1)) {

      int inx = (int)(mouseX/d);
      int iny = (int)(mouseY/d);

      // Cells on any recorded frame's ring are locked against taps, so recorded frames keep the
      // digits they were detected with.
      boolean change = MANDALA.changesExistingFrame(iny, inx, INX, frames);
      println("++++ change=="+change);
      boolean trivial = MANDALA.isTrivial(iny, inx, INX); // same value again, so nothing is written to history
      if (!change && !trivial) {
        // Must run before MANDALA.set(): it places the digit itself while testing every ring
        // through this cell and appends each newly completed ring to frames.
        FRAMETOOLS.newFramesFinished(iny, inx, INX, MANDALA.m, frames);
        MANDALA.set(iny, inx, INX);
        mandala[iny][inx] = INX;
        // Timestamp in whole seconds since the epoch, from seconds().
        history.add(new int[]{iny, inx, INX, seconds()});
      }
    } else if (mouseX < height && (param[6]==3)) {
      // In the mandala view a tap on the left square undoes the last frame.
      keyPressed('z');
    } else {
      // Outside the grid a tap selects a digit only if it hits the ring band; INX is re-read
      // either way.
      ringselectnumber.mousePressed(mouseX, mouseY);
      INX = ringselectnumber.get();
    }
    // Sliders see every press, so a knob grabbed here follows later drags; values are copied into
    // param at once, BPM taking effect at Player's next tic and percent at the next UPDATE.
    sliderPERCENT.mousePressed(mouseX, mouseY);    

    sliderBPM.mousePressed(mouseX, mouseY);    

    param[8] = sliderPERCENT.get();
    param[9] = sliderBPM.get();
    if(MAINTENANCE)println("BPM="+param[9]);

    // Every button tests the press; a hit runs its action and shows as pressed until the next
    // release.
    for (int u=0; u<button.length; u++) if (button[u]!=null) button[u].mousePressed(mouseX, mouseY);
  }

  /**
   * Releases any grabbed knob and stores the final slider values in param.
   */
  public void mouseReleased() {
    sliderPERCENT.mouseReleased(mouseX, mouseY);
    sliderBPM.mouseReleased(mouseX, mouseY);
    
    param[8] = sliderPERCENT.get();
    param[9] = sliderBPM.get();

    for (int u=0; u<button.length; u++) if (button[u]!=null) button[u].mouseReleased();
  }

  /**
   * Only a knob grabbed in mousePressed() moves; param follows every drag step.
   */
  public void mouseDragged() {
    sliderPERCENT.mouseDragged(mouseX, mouseY);
    sliderBPM.mouseDragged(mouseX, mouseY);
    
    param[8] = sliderPERCENT.get();
    param[9] = sliderBPM.get();
  }



  /**
   * Keyboard keys and on-screen buttons share one dispatcher.
   */
  public void keyPressed() {
    keyPressed(key);
  }


  /**
   * Tells whether a cell lies on the ring of any frame except the last; BACK uses it so that cells
   * shared with earlier frames survive the undo.
   */
  public boolean isPartOfFrame(int iii, int kkk) {
    // size()-1 leaves out the last frame, which is the one BACK is about to remove.
    for (int f=0; f<frames.size()-1; f++) {
      int i = frames.get(f)[0];
      int k = frames.get(f)[1];
      int u = frames.get(f)[2];
      int ii=i;
      int kk=k;
      // Ring walk used throughout: u-1 cells down the left column from the corner, u-1 along the
      // bottom row, u-1 up the right column, u-1 back along the top row, 4(u-1) cells each visited
      // once. Example u=2 at (0,0): (0,0), (1,0), (1,1), (0,1).
      for (ii=i; ii<i+u-1; ii++) if (ii==iii && kk==kkk) return true;
      ii=i+u-1;
      kk=k;
      for (kk=k; kk<k+u-1; kk++) if (ii==iii && kk==kkk) return true;
      ii=i+u-1;
      kk=k+u-1;
      for (ii=i+u-1; ii>=i+1; ii--) if (ii==iii && kk==kkk) return true;
      ii=i;
      kk=k+u-1;
      for (kk=k+u-1; kk>=k+1; kk--) if (ii==iii && kk==kkk) return true;
    }
    return false;
  }

  /**
   * Single entry for every action, keyed by the chars bound to the buttons; it also calls itself
   * for 'y' and is called from a grid tap in the mandala view.
   */
  public void keyPressed(char key) {
    switch(key) {
    // Cycles the view 0→1→2→3→0; any other stored value jumps back to 0.
    case 'v':
      if (param[6]==0) {
        param[6]=1;
      } else if (param[6]==1) {
        param[6]=2;
      } else if (param[6]==2) {
        param[6]=3;
      } else {
        param[6]=0;
      }
      break;


    case 'w':
      // The lock keeps Player from reading a half-built score; the chain runs frames → digit
      // sequences → one row per frame → MIDI notes, each step needing the one before.
      synchronized (score) {
        score.updateNumberPattern(frames, MANDALA.m);
        score.showSequences();
        score.updateFreqScore();
        score.showFreqScore();
        // Notes use the current percent and the fixed range MIDIMIN..MIDIMAX.
        score.updateMidiScore(param[8], MIDIMIN, MIDIMAX);
        score.showMidiScore();
        param[8] = sliderPERCENT.get();
        param[9] = sliderBPM.get();
      }
      break;


    case 'x':
      // Clears both grids, frames and history in memory only; the slot files change only on SAVE.
      frames.clear();
      history.clear();
      for (int i=0; i<mandala.length; i++) {
        for (int k=0; k<mandala[i].length; k++) {
          mandala[i][k]=0;
        }
      }
      MANDALA.clear();
      break;


    case 'l':
      // Reloads the current slot from its files, discarding unsaved edits; MANDALA copies the
      // loaded grid, so mandala and MANDALA.m remain separate arrays.
      param = loadParamlist(param[7]);
      mandala = loadMandala(param[7]);
      MANDALA.set(mandala);
      sliderPERCENT.set(param[8]);
      sliderBPM.set(param[9]);
      history = loadHistory(param[7]);
      frames = loadFrames(param[7]);
      break;

    case 's':
      // Writes all four files of slot param[7]; the grid is taken from MANDALA.
      saveMandala(param[7], MANDALA.get());
      saveParamlist(param[7], param);
      saveHistory(param[7], history);
      saveFrames(param[7], frames);
      break;


      // recovery function: prints the current state as Java source
    case 'k':
      // Output is valid Java array initialisers, the same shape as Example1's frames and history,
      // so a printed state can be pasted back as source.
      int[][] m=MANDALA.m;
      println("int[][] m={");
      for (int i=0; i<m.length; i++) {
        print("    {");
        for (int k=0; k<m[i].length; k++) {
          print(m[i][k]);
          if (k<m[i].length-1) print(",");
        }
        print("}");
        if (i<m.length-1) print(",");
        println();
      }
      println("};");
      print("int[] param = {");
      for (int i=0; i<param.length; i++) { 
        print(param[i]); 
        if (i<param.length-1) print(","); 
      }
      println("};");
      println("int[][] frames = {");
      for (int i=0; i<frames.size(); i++) {
        print("    {");
        int[] arr=frames.get(i); 
        for (int k=0; k<arr.length; k++) { 
          print(arr[k]); 
          if (k<arr.length-1) print(","); 
        }
        print("}");
        if (i<frames.size()-1) print(",");
        println();
      }
      println("};");
      println("int[][] history = {");
      for (int i=0; i<history.size(); i++) {
        print("    {");
        int[] arr=history.get(i); 
        for (int k=0; k<arr.length; k++) { 
          print(arr[k]); 
          if (k<arr.length-1) print(","); 
        }
        print("}");
        if (i<history.size()-1) print(",");
        println();
      }
      println("};");
      break;


    case 'r':
      // Only raises a flag; the Player thread writes the voice files during its next tic.
      player.saveScore();
      break;


    case 'q':
      // Cycles 1..4, matching the four instruments Seq provides; the button label is updated with
      // it.
      int NUMV = param[10];
      NUMV++;
      if (NUMV>4) NUMV = 1;
      param[10] = NUMV;
      button[9].label = "VOICES:"+param[10];
      break;


    // Keys a..j choose slot 0..9; choosing the current slot does nothing, so reloading it needs
    // LOAD.
    case 'a':
    case 'b':
    case 'c':
    case 'd':
    case 'e':
    case 'f':
    case 'g':
    case 'h':
    case 'i':
    case 'j':
      if (param[7] != (key-'a')) {
        // The loaded params are taken over, then slot number and grid size are forced to match the
        // chosen slot whatever the file held.
        param = loadParamlist(key-'a');
        param[7] = key-'a';
        MSIZE = msize[param[7]];
        param[1] = MSIZE;
        mandala = loadMandala(param[7]);
        MANDALA.set(mandala);
        sliderPERCENT.set(param[8]);
        sliderBPM.set(param[9]);
        history = loadHistory(param[7]);
        frames = loadFrames(param[7]);
        // Switches to the catalogue for the new grid size so frame detection walks rings of the
        // right dimensions.
        FRAMETOOLS = frametools[param[7]/2];
        button[5].label = "NEXT:"+param[7];
      }
      break;
    case 'y':
      {
        // Next slot with wraparound 9→0, reusing the letter-key path and its same-slot check.
        int NUM = param[7];
        NUM++;
        if (NUM>9) NUM = 0;

        keyPressed((char)('a'+NUM)); // load next number
      }
      break;


    case '#':
      // Rewrites every slot's files from defaults and the example without reloading what is on
      // screen.
      initAll();
      break;


    case '+':
      // Starts a Dump transfer of the current slot's files.
      dump.perform();
      break;


    // Undo of the last frame: ring cells not shared with an earlier frame are zeroed in both
    // grids, then the frame itself is dropped.
    case 'z':
      if (frames.size()>0) {
        int i = frames.get(frames.size()-1)[0];
        int k = frames.get(frames.size()-1)[1];
        int u = frames.get(frames.size()-1)[2];
        int ii=i;
        int kk=k;
        for (ii=i; ii<i+u-1; ii++) if (!isPartOfFrame(ii, kk)) {
          MANDALA.m[ii][kk]=0;
          mandala[ii][kk]=0;

          // Removes only the first history entry for the cell, and the break is needed because the
          // list has shifted; later writes to the same cell stay listed.
          for (int v=0; v<history.size(); v++) {
            if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
              history.remove(v);
              break;  // important: the list has just been modified
            }
          }
        }
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) if (!isPartOfFrame(ii, kk)) {
          MANDALA.m[ii][kk]=0;
          mandala[ii][kk]=0;
          for (int v=0; v<history.size(); v++) {
            if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
              history.remove(v);
              break;
            }
          }
        }
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) if (!isPartOfFrame(ii, kk)) {
          MANDALA.m[ii][kk]=0;
          mandala[ii][kk]=0;
          for (int v=0; v<history.size(); v++) {
            if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
              history.remove(v);
              break;
            }
          }
        }
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) if (!isPartOfFrame(ii, kk)) {
          MANDALA.m[ii][kk]=0;
          mandala[ii][kk]=0;
          for (int v=0; v<history.size(); v++) {
            if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
              history.remove(v);
              break;
            }
          }
        }
        // Removed last, because isPartOfFrame() relies on this frame still being the final list
        // entry while its cells are cleared.
        frames.remove(frames.size()-1);
      }
      break;


    default:
      break;
    }
  }


  /**
   * Grey rectangle in the right strip that triggers keyPressed(key); 'q' and the slot keys rewrite
   * label to show current values.
   */
  public class Button {
    int inx;
    String label;
    char key;
    boolean PRESSED=false;

    float XOFFSET = 0;

    public Button(int inx, String label, char key) {
      this.inx=inx;
      this.label=label;
      this.key = key;
      // Gap between the grid square and the button column.
      XOFFSET= height*0.025f;
    }

    public void draw() {
      noStroke();

      if (PRESSED) {
        fill(0);
      } else {
        fill(127);
      }
      // Row inx spans from inx/12 to (inx+1)/12 of the height; the button is a sixth of the height
      // wide.
      rect(height+XOFFSET, ((float)inx*height)/12.0f, height/6, height/12);

      if (PRESSED) {
        fill(255);
      } else {
        fill(0);
      }
      textSize(TEXTSIZE3);
      text(label, height+height/12+XOFFSET, ((float)inx*height)/12.0f+height/20);
    }

    public void mousePressed(float mouseX, float mouseY) {
      // Same rectangle as draw(); a press exactly on an edge does not count.
      if (mouseX>height+XOFFSET && mouseX<height+height/6.0f+XOFFSET && mouseY>((float)inx*height)/12.0f && mouseY < ((float)inx*height)/12.0f+height/12.0f) {
        // The action runs on press, not on release.
        keyPressed(key);
        PRESSED = true;
      }
    }

    public void mouseReleased() {
      PRESSED = false;
    }
  }



  /**
   * Tempo-driven playback thread: every DT ms it plays column tic % length of score.midiscore, at
   * most one note per voice, and records sustain and velocity for SAVESCORE.
   */
  public class Player implements Runnable {
    /**
     * Per-voice arrays sized to param[10]; they are rebuilt with zeros whenever the voice count
     * changes.
     */
    int[] lastmidi;
    int[] lastsustain;
    int[] lastvel;
    int[] GRADUS, FREQ;

    /**
     * Last ten sustain values in a ring buffer; their mean becomes SUSTAIN.
     */
    int[] sustain = new int[10];
    int sustinx = 0;

    /**
     * Shadows the sketch's SUSTAIN inside Player, so FADE_OUT_MS never depends on this value.
     */
    int SUSTAIN=0;

    Score score;


    public Player(Score score) {
      this.score=score;
      new Thread(this).start();
    }

    /**
     * Set from the 'r' key on another thread; once set it stays set, so each following tic writes
     * the voice files again.
     */
    boolean SAVESCORE=false;
    public void saveScore() {
      SAVESCORE = true;
    }



    /**
     * T marks the start of the current wait, TTT the moment the last tic finished, which
     * drawScore() uses to slide between tics; DT is the tic length in ms.
     */
    long T = System.currentTimeMillis();
    long TTT=T;
    int tic = 0;
    long DT = 500; // 120 BPM


    public void run() {
      T = System.currentTimeMillis();
      tic = 0;
      while (true) {
        // Tempo and voice count are read fresh each tic, so slider and VOICES changes apply at the
        // next beat.
        int BPM = param[9];
        int VOICES = param[10];
        // One tic per beat: 60000/BPM ms. Example: 60 BPM gives 1000 ms, 126 BPM gives 476 ms.
        DT = (60*1000)/BPM;


        if (lastmidi == null || lastmidi.length != VOICES) {
          lastmidi = new int[VOICES];
          lastvel = new int[VOICES];
          lastsustain = new int[VOICES];
        }
        if (GRADUS == null || GRADUS.length != VOICES) {
          GRADUS = new int[VOICES];
        }
        if (FREQ == null || FREQ.length != VOICES) {
          FREQ = new int[VOICES];
        }


        // Before UPDATE has built a score, midiscore is null and m[0] throws. The catch swallows
        // it, so the thread keeps ticking silently. UPDATE waits for the tic to finish.
        synchronized (score) {
        try {
          int[][] m = score.midiscore;
          int[][] fm = score.freqscore;

          // sustscore and velscore follow the score row length and are reallocated, losing their
          // contents, when UPDATE yields a score of another length.
          if (sustscore==null||sustscore.length!=m[0].length) {
            sustscore = new int[m[0].length];
          }
          if (velscore==null||velscore.length!=VOICES||velscore[0].length!=m[0].length) {
            velscore = new int[VOICES][m[0].length];
          }

          // The score loops: tic keeps counting while the column wraps around the row length.
          int t = tic%m[0].length;
          for (int v=0; v<VOICES; v++) {
            // A voice beyond the score's row count stays silent, as do cells holding 0, which mark
            // silence or a held repeat.
            if (v<m.length && m[v][t]>0) {

              // Pans spread voices across the stereo field. Example with 4 voices: voice 0 gets L
              // 0.55, R 1.0; voice 3 gets L 1.0, R 0.55.
              float LPAN = 0.4f+0.6f*(v+1)/VOICES;
              float RPAN = 0.4f+0.6f*(VOICES-v)/VOICES;

              // FREQ holds this voice's raw frame digit, not a frequency; the dissonance measure
              // compares these digits.
              FREQ[v] = fm[v][t];
              GRADUS[v] = 0;
              // GRADUS[v] sums gradusSuavitatis of this voice's digit against the digit each other
              // voice last held. Voices with a higher index, or silent this tic, still hold an
              // earlier value.
              for (int w=0; w<GRADUS.length; w++) if (w!=v) GRADUS[v]+=gradusSuavitatis(FREQ[v], FREQ[w]);
              // More dissonance plays louder: VEL = 0.3 + 0.08·GRADUS. Example GRADUS 5 gives VEL
              // 0.7, and with 4 voices voice 0 gets gains 0.7·10·0.55·40/127 ≈ 1.21 left and ≈
              // 2.20 right.
              float VEL = 0.3f + GRADUS[v]*0.08f;
              // Voice v plays instrument v of Seq, which holds four, the same cap as the VOICES
              // button.
              if(!MIDI)seq.play(v, m[v][t], VEL*10.0f*LPAN*VELMAX/127.0f, VEL*10.0f*RPAN*VELMAX/127.0f);


              lastmidi[v] = m[v][t];


              // Sustain falls with the summed GRADUS of the first four voices, clamps at 0, and is
              // then smoothed over the last ten notes.
              int SUST = 127;
              if (GRADUS.length>=1) SUST-=GRADUS[0];
              if (GRADUS.length>=2) SUST-=GRADUS[1];
              if (GRADUS.length>=3) SUST-=GRADUS[2];
              if (GRADUS.length>=4) SUST-=GRADUS[3];
              if (SUST<0) SUST=0;

              sustain[sustinx] = SUST;
              sustinx++;
              sustinx%= sustain.length;
              {
                int sum=0;
                for (int q=0; q<sustain.length; q++) sum+=sustain[q];
                SUSTAIN=sum/sustain.length;
              }

              sustscore[tic%sustscore.length] = SUSTAIN;


              // MIDI-style velocity for the saved score: VEL·100 capped at 127, divided by 3,
              // floored at 12. Example: VEL 0.7 → 70 → 23; VEL 0.3 → 30 → 10 → 12.
              int vel = (int)(VEL*100);
              if (vel>127)vel=127;
              vel/=3;
              if (vel<12) vel=12;
              // tic % sustscore.length equals t, because sustscore is exactly one score row long.
              velscore[v][tic%sustscore.length] = vel;

              lastvel[v] = vel;

              if (MIDI && lastsustain[v] != SUSTAIN) {
                lastsustain[v] = SUSTAIN;
              }


              if (MAINTENANCE) println("play v:"+v+" m:"+m[v][t]+" vel:"+vel+" g:"+ GRADUS[v] +" tic:"+(tic%m[0].length)+"/"+m[0].length+" sust:"+SUSTAIN);
            }
          }


          // Per voice one file voiceN.txt with four lines per sounding note: column, MIDI note,
          // velocity, sustain; columns not yet played hold 0 for velocity and sustain.
          if (SAVESCORE && m!=null) {
            for (int w=0; w<VOICES; w++) {
              int count = 0;
              for (int p=0; p<m[w].length; p++) if (m[w][p]>0) count++;
              String[] s = new String[count*4];
              count=0;
              for (int p=0; p<m[w].length; p++) if (m[w][p]>0) {
                s[count*4+0] = ""+p;              // tic
                s[count*4+1] = ""+m[w][p];        // midi
                s[count*4+2] = ""+velscore[w][p]; // velocity abs
                s[count*4+3] = ""+sustscore[p];  // sustain
                count++;
              }
              saveStrings("voice"+w+".txt", s);
            }
          }
        }
        catch(Exception e) {
        }
        }


        // Marks the tic boundary for the smooth scroll in drawScore().
        TTT = System.currentTimeMillis();
        tic++;

        // Sleeps the rest of DT measured from T, so time spent on this tic's notes is absorbed and
        // tics stay DT apart while that work takes less than DT.
        if (System.currentTimeMillis()<T+DT) delay( (int)(T+DT-System.currentTimeMillis()) );
        T = System.currentTimeMillis();
      }
    }

    /**
     * Indexed by score column and filled in as columns are played.
     */
    int[] sustscore = null;
    int[][] velscore = null;



    /**
     * Piano roll: one d-wide step per tic horizontally and per MIDI note vertically, with d =
     * height/128, the current column on the centre line and the view sliding between tics.
     */
    public void drawScore(boolean LINE, int DECKUNG) {
      fill(0);
      noStroke();
      float d=height/128f;

      if (LINE) {
        fill(127);
        rect(height*0.5f-d*0.5f, 0, d, height);
      }
      try {
        int[][] m = score.midiscore;
        float mx = height*0.5f;
        int t = tic%m[0].length;
        // Column t sits at x = height/2; XPLUS shifts by the fraction of DT elapsed since the last
        // tic. Example: DT 500 ms and 250 ms elapsed move the roll half a column left.
        float xoff = mx-d*t;
        long DIFF = System.currentTimeMillis()-TTT;
        float XPLUS = d*DIFF/DT;
        xoff-=XPLUS;
        int VOICES = param[10];
        for (int i=0; i<VOICES; i++) {
          if (i==0) fill(255, 0, 0, DECKUNG);
          else if (i==1) fill(0, 255, 0, DECKUNG);
          else if (i==2)fill(  0, 0, 255, DECKUNG);
          else if (i==3)fill(255, 255, 0, DECKUNG);

          for (int k=0; k<m[i].length; k++) {
            // Note n is drawn at y = height - d·n - d/2, so note 0 touches the bottom edge and
            // higher notes rise.
            if (m[i][k]>0) ellipse(xoff+d*k, height-d*m[i][k]-d*0.5f, d, d);
          }
        }
      }
      catch(Exception e) {
      }
    }
  }



  /**
   * Circular slider: one full turn maps VMIN..VMAX, angle 0 on the +x axis and increasing
   * clockwise on screen because y points down.
   */
  public class RingSlider {
    float x;
    float y;
    float r;
    float VALUE;
    float VMIN;
    float VMAX;
    public int get() {
      // Rounded to the nearest integer; dragging can leave any float in range.
      return round(VALUE);
    }
    public void set(int v) {
      VALUE=v;
    }
    public RingSlider(float x, float y, float r, float VALUE, float VMIN, float VMAX) {
      this.x = x;
      this.y = y;
      this.r = r;
      this.VALUE = VALUE;
      this.VMIN = VMIN;
      this.VMAX = VMAX;
    }
    public void draw() {
      // Example: the BPM slider 10..600 at 60 puts the knob at 2π·50/590 ≈ 0.53 rad.
      float PHI = 2f*PI*(VALUE-VMIN)/(VMAX-VMIN);
      noStroke();
      fill(127, 127, 127);
      ellipse(x, y, r*2, r*2);
      fill(255);
      arc(x, y, r*2, r*2, 0, PHI);
      stroke(0);
      strokeWeight(height/200f);
      line(x, y, x+r*cos(PHI), y+r*sin(PHI));
      fill(255, 0, 0);
      noStroke();
      ellipse(x+r*cos(PHI), y+r*sin(PHI), r*0.5f, r*0.5f);
      fill(0);
      ellipse(x, y, r, r);
      fill(255);
      textSize(TEXTSIZE2*0.6f);
      text(round(VALUE), x, y+r*0.1f);
    }

    boolean ACTIVE=false;
    public void mousePressed(float mouseX, float mouseY) {
      float PHI = 2f*PI*(VALUE-VMIN)/(VMAX-VMIN);
      float xx = x+r*cos(PHI);
      float yy = y+r*sin(PHI);
      float dist = sqrt((mouseX-xx)*(mouseX-xx)+(mouseY-yy)*(mouseY-yy));
      // Grabs only within 0.3·r of the knob centre, so presses elsewhere on the disc never jump
      // the value.
      if (dist<r*0.3f && !ACTIVE) ACTIVE = true;
    }
    public void mouseReleased(float mouseX, float mouseY) {
      if (ACTIVE) ACTIVE = false;
    }
    public void mouseDragged(float mouseX, float mouseY) {
      if (ACTIVE) {
        float x2 = mouseX-x;
        float y2 = mouseY-y;
        float l2 = sqrt(x2*x2+y2*y2);
        // A drag exactly on the centre leaves the value unchanged.
        if (l2>0) {
          x2/=l2;
          y2/=l2;
          // Angle of the pointer around the centre, brought into 0..2π with the same clockwise
          // sense as draw(). Example: pointer straight below the centre gives π/2, so the BPM
          // slider reads 10 + 590/4 = 157.5, shown as 158.
          float phi = acos(x2);
          if (y2<0f) phi = -phi;
          while (phi>2f*PI) phi-=2f*PI;
          while (phi<0) phi+=2f*PI;
          VALUE = VMIN+(VMAX-VMIN)*phi/(2f*PI);
        }
      }
    }
  }


  /**
   * Ring of equal sectors, one per character of symbols, coloured from cols; a press converts its
   * angle to a sector index.
   */
  public class RingSelect {
    float x;
    float y;
    float r;
    String symbols;
    int[][] cols;
    int SELECTED=0;

    public int get() {
      return SELECTED;
    }
    public void set(int s) {
      SELECTED = s;
    }
    public RingSelect(float x, float y, float r, String symbols, int[][] cols) {
      this.x = x;
      this.y = y;
      this.r = r;
      this.symbols = symbols;
      this.cols = cols;
      SELECTED = 0;
    }
    public void draw() {
      noStroke();
      float dphi = 2f*PI/symbols.length();
      for (int i=0; i<symbols.length(); i++) {
        fill(cols[i][0], cols[i][1], cols[i][2]);
        // Sector i covers screen-clockwise angles (n-1-i)·dphi to (n-i)·dphi, so indices grow
        // counter-clockwise from the +x axis.
        arc(x, y, r*2, r*2, dphi*(symbols.length()-1-i), dphi*(symbols.length()-i));
      }
      fill(0);
      ellipse(x, y, r, r);
    }
    public void mousePressed(float mouseX, float mouseY) {
      float dist = sqrt((mouseX-x)*(mouseX-x)+(mouseY-y)*(mouseY-y));
      // Only the coloured band between half and full radius selects; the black inner disc and
      // everything outside are ignored.
      if (dist<r*0.5f || dist> r) return; 
      float vx = (mouseX-x)/dist;
      float vy = (mouseY-y)/dist;
      float phi = acos(vx);
      // Negating for pointers below the centre yields the counter-clockwise angle the sectors are
      // numbered in. Example: straight above gives π/2, index floor(π/2·10/2π) = 2, the sector
      // drawn at the top.
      if (vy>0) phi=-phi;
      while (phi>2f*PI) phi-=2f*PI;
      while (phi<0) phi+=2f*PI;
      SELECTED = (int)(phi*symbols.length()/(2f*PI));
    }
  }


  /**
   * Draws each digit as concentric squares and discs alternating between the digit's colour and
   * col, largest first so the smaller ones show on top.
   */
  public class Symbol {

    /**
     * d is the cell edge; shapes shrink to 80% of it, except the fallback square for 0 or any
     * other number, which fills the whole cell with a black outline.
     */
    public void draw(int number, float x, float y, float d, int col, int[] back) {
      noStroke();
      float faktor = 0.8f;
      float dd=d;
      d*=faktor;
      float d2 = 0.2f*d ;
      float d4 = 0.4f*d ;
      float d6 = 0.6f*d ;
      float d8 = 0.8f*d ;

      switch(number) {
      default:
        stroke(0);
        fill(back[0], back[1], back[2]);
        rect(x-dd/2, y-dd/2, dd, dd);
        break;

      case 1:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 2:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 3:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d, d);
        fill(col);
        ellipse(x, y, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 4:
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        break;

      case 5:
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 6:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 7:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d, d);
        fill(col);
        ellipse(x, y, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 8:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        break;

      case 9:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;
      }
    }



    /**
     * Same figures at the full cell size, used by the mandala view where only non-zero cells are
     * drawn.
     */
    public void draw2(int number, float x, float y, float d, int col, int[] back) {
      noStroke();
      float faktor = 1;
      float dd=d;
      d*=faktor;
      float d2 = 0.2f*d ;
      float d4 = 0.4f*d ;
      float d6 = 0.6f*d ;
      float d8 = 0.8f*d ;

      switch(number) {
      default:
        stroke(0);
        fill(back[0], back[1], back[2]);
        rect(x-dd/2, y-dd/2, dd, dd);
        break;

      case 1:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 2:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 3:
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d, d);
        fill(col);
        ellipse(x, y, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 4:
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        break;

      case 5:
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 6:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 7:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d, d);
        fill(col);
        ellipse(x, y, d8, d8);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d6, d6);
        fill(col);
        ellipse(x, y, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;

      case 8:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        break;

      case 9:
        fill(back[0], back[1], back[2]);
        rect(x-d*0.5f, y-d*0.5f, d, d);
        fill(col);
        rect(x-d8*0.5f, y-d8*0.5f, d8, d8);
        fill(back[0], back[1], back[2]);
        rect(x-d6*0.5f, y-d6*0.5f, d6, d6);
        fill(col);
        rect(x-d4*0.5f, y-d4*0.5f, d4, d4);
        fill(back[0], back[1], back[2]);
        ellipse(x, y, d2, d2);
        break;
      }
    }
  }




  /**
   * Holds its own copy of the grid and provides the frame checks and the display variants.
   */
  public class Mandala {
    int[][] m;


    Symbol symbol = new Symbol();
    float TEXTSIZE=4;


    public Mandala(int[][] m) {
      // Deep copy, so later writes to the sketch's mandala array do not reach m.
      this.m = new int[m.length][m[0].length];

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          this.m[i][k] = m[i][k];
        }
      }
    }


    /**
     * True when the cell is on the ring of any recorded frame, using the same ring walk as
     * isPartOfFrame() but over all frames.
     */
    public boolean changesExistingFrame(int iny, int inx, int INX, ArrayList<int[]> frames) {
      for (int p=0; p<frames.size(); p++) {
        int[] st = frames.get(p);
        int i = st[0];
        int k = st[1];
        int u = st[2];
        int ii=i;
        int kk=k;
        for (ii=i; ii<i+u-1; ii++) if (iny==ii && inx==kk) return true;
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) if (iny==ii && inx==kk) return true;
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) if (iny==ii && inx==kk) return true;
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) if (iny==ii && inx==kk) return true;
      }
      return false;
    }



    /**
     * Whether digit INX already occurs anywhere on the ring at (i, k) with side u.
     */
    private boolean colorExistsInFrame(int INX, int i, int k, int u) {
      int ii=i;
      int kk=k;
      for (ii=i; ii<i+u-1; ii++) if (m[ii][kk]==INX) return true;
      ii=i+u-1;
      kk=k;
      for (kk=k; kk<k+u-1; kk++) if (m[ii][kk]==INX) return true;
      ii=i+u-1;
      kk=k+u-1;
      for (ii=i+u-1; ii>=i+1; ii--) if (m[ii][kk]==INX) return true;
      ii=i;
      kk=k+u-1;
      for (kk=k+u-1; kk>=k+1; kk--) if (m[ii][kk]==INX) return true;
      return false;
    }


    /**
     * True if some recorded frame whose ring passes through the cell already uses digit INX on
     * that ring.
     */
    public boolean involvedFramesUseColor(int iny, int inx, int INX, ArrayList<int[]> frames) {
      for (int p=0; p<frames.size(); p++) {
        int[] st = frames.get(p);
        int i = st[0];
        int k = st[1];
        int u = st[2];
        int ii=i;
        int kk=k;
        for (ii=i; ii<i+u-1; ii++) if (iny==ii && inx==kk) if (colorExistsInFrame(INX, i, k, u)) return true;
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) if (iny==ii && inx==kk) if (colorExistsInFrame(INX, i, k, u)) return true;
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) if (iny==ii && inx==kk) if (colorExistsInFrame(INX, i, k, u)) return true;
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) if (iny==ii && inx==kk) if (colorExistsInFrame(INX, i, k, u)) return true;
      }
      return false;
    }



    /**
     * Replaces every INY on one frame's ring with INX in both grids and rewrites the digit of
     * every history entry for each changed cell, so history keeps matching the grid.
     */
    private void changeColor(int INX, int INY, int i, int k, int u, ArrayList<int[]> history) {    
      println("++ changeColor INX=="+INX+" INY=="+INY);
      int ii=i;
      int kk=k;
      for (ii=i; ii<i+u-1; ii++) if (m[ii][kk]==INY) {
        m[ii][kk]=INX;
        mandala[ii][kk]=INX;
        println("-- #CANGE");
        for (int v=0; v<history.size(); v++) {
          if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
            history.get(v)[2] = INX;
          }
        }
      }
      ii=i+u-1;
      kk=k;
      for (kk=k; kk<k+u-1; kk++) if (m[ii][kk]==INY) {
        m[ii][kk]=INX;
        mandala[ii][kk]=INX;
        println("-- #CANGE");

        for (int v=0; v<history.size(); v++) {
          if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
            history.get(v)[2] = INX;
          }
        }
      }
      ii=i+u-1;
      kk=k+u-1;
      for (ii=i+u-1; ii>=i+1; ii--) if (m[ii][kk]==INY) {
        m[ii][kk]=INX;
        mandala[ii][kk]=INX;
        println("-- #CANGE");
        for (int v=0; v<history.size(); v++) {
          if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
            history.get(v)[2] = INX;
          }
        }
      }
      ii=i;
      kk=k+u-1;
      for (kk=k+u-1; kk>=k+1; kk--) if (m[ii][kk]==INY) {
        m[ii][kk]=INX;
        mandala[ii][kk]=INX;
        println("-- #CANGE");
        for (int v=0; v<history.size(); v++) {
          if (history.get(v)[0] == ii && history.get(v)[1] == kk) {
            history.get(v)[2] = INX;
          }
        }
      }
    }



    /**
     * Applies the ring recolouring to each recorded frame whose ring passes through the cell.
     */
    public void changeColor(int iny, int inx, int INX, int INY, ArrayList<int[]> frames, ArrayList<int[]> history) {
      for (int p=0; p<frames.size(); p++) {
        int[] st = frames.get(p);
        int i = st[0];
        int k = st[1];
        int u = st[2];
        int ii=i;
        int kk=k;
        for (ii=i; ii<i+u-1; ii++) if (iny==ii && inx==kk) changeColor(INX, INY, i, k, u, history);
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) if (iny==ii && inx==kk) changeColor(INX, INY, i, k, u, history);
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) if (iny==ii && inx==kk) changeColor(INX, INY, i, k, u, history);
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) if (iny==ii && inx==kk) changeColor(INX, INY, i, k, u, history);
      }
    }



    /**
     * Compares against the sketch's mandala array, which mousePressed() keeps in step with m.
     */
    public boolean isTrivial(int iny, int inx, int INX) {
      if (mandala[iny][inx] == INX) return true;
      return false;
    }



    public void clear() {
      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          m[i][k]=0;
        }
      }
    }

    public void set(int i, int k, int v) {
      m[i][k]=v;
    }

    /**
     * Reallocates only when the dimensions differ, then copies, so callers keep ownership of the
     * array they pass.
     */
    public void set(int[][] m) {

      if (m.length!=this.m.length || m[0].length != this.m[0].length) {
        this.m = new int[m.length][m[0].length];
      }

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          this.m[i][k] = m[i][k];
        }
      }
    }

    /**
     * Returns the live array rather than a copy; saveMandala() only reads it.
     */
    public int[][] get() {
      return m;
    }



    public void drawNumbers() {
      
      // Refits the digit size to this grid's cell width on each call, since the grid size changes
      // with the slot.
      TEXTSIZE=4;
      float d = (float)height/m.length;
      
      textSize(TEXTSIZE);
      while (textWidth("#")<0.80f*d) {
        TEXTSIZE+=0.25;
        textSize(TEXTSIZE);
      }
      while (textWidth("#")>0.80f*d) {
        TEXTSIZE-=0.25;
        textSize(TEXTSIZE);
      }
      

      fill(255);
      noStroke();

      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          int v = m[i][k];
          fill(COL[v][0], COL[v][1], COL[v][2]);
          // Digits are centred horizontally with their baseline at 92% of the cell height.
          text(""+v, k*d+d*0.5f, i*d+d*0.92f);
        }
      }

      // A small red dot at the centre marks a completely empty grid.
      if (isEmpty(m)) {
        noStroke();
        fill(255, 0, 0);
        ellipse(height/2, height/2, d*0.12f, d*0.12f);
      }
    }


    public void drawSymbols() {
      float d = (float)height/m.length;

      fill(255);
      noStroke();
      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          symbol.draw(m[i][k], k*d+d*0.5f, i*d+d*0.5f, d, 0, COL[m[i][k]]);
        }
      }

      if (isEmpty(m)) {
        noStroke();
        fill(255, 0, 0);
        ellipse(height/2, height/2, d*0.12f, d*0.12f);
      }
    }


    public void drawSymbols1() {
      // Cell size for one quadrant: four quadrants of n cells form a square of side height/√2,
      // which fits inside the circle of diameter height. Example: height 1080 and n 18 give about
      // 21.2 px cells and 381.8 px quadrants.
      float d = (float)height/(2*sqrt(2)*m.length);
      // Top-left quadrant, drawn as stored.
      float xx = width/2-height/(2*sqrt(2));
      float yy = height/2-height/(2*sqrt(2));

      fill(255);
      noStroke();
      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          if (m[i][k]>0) symbol.draw2(m[i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][k]]);
        }
      }
    }

    public void drawSymbols2() {
      float d = (float)height/(2*sqrt(2)*m.length);
      // Top-right quadrant, columns mirrored.
      float xx = width/2;
      float yy = height/2-height/(2*sqrt(2));


      fill(255);
      noStroke();
      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          if (m[i][m[i].length-1-k]>0) symbol.draw2(m[i][m[i].length-1-k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[i][m[i].length-1-k]]);
        }
      }
    }


    public void drawSymbols3() {
      float d = (float)height/(2*sqrt(2)*m.length);
      float xx = width/2-height/(2*sqrt(2));
      // Bottom-left quadrant, rows mirrored.
      float yy = height/2;


      fill(255);
      noStroke();
      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          if (m[m.length-1-i][k]>0) symbol.draw2(m[m.length-1-i][k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[m.length-1-i][k]]);
        }
      }
    }


    public void drawSymbols4() {
      float d = (float)height/(2*sqrt(2)*m.length);
      float xx = width/2;
      // Bottom-right quadrant, rows and columns mirrored, so the whole figure is symmetric about
      // both centre lines.
      float yy = height/2;

      fill(255);
      noStroke();
      textSize(TEXTSIZE);

      for (int i=0; i<m.length; i++) {
        for (int k=0; k<m[i].length; k++) {
          if (m[m.length-1-i][m[i].length-1-k]>0) symbol.draw2(m[m.length-1-i][m[i].length-1-k], xx+k*d+d*0.5f, yy+i*d+d*0.5f, d, 0, COL[m[m.length-1-i][m[i].length-1-k]]);
        }
      }
    }



    public void drawMandalaView() {
      fill(0.0f, 0.0f, 55);
      noStroke();
      rect(0, 0, width, height);
      fill(115);
      ellipse(width/2, height/2, height, height);

      // With the π offset the three arcs colour the bottom, left and top quarters; the right
      // quarter keeps the grey of the disc.
      float DREHUNG=PI;
      fill(0);
      arc(width/2, height/2, height, height, PI*1.25f+DREHUNG, PI*1.75f+DREHUNG);
      fill(85, 0, 0);
      arc(width/2, height/2, height, height, PI*1.75f+DREHUNG, PI*2.25f+DREHUNG);
      fill(85, 85, 0);
      arc(width/2, height/2, height, height, PI*0.25f+DREHUNG, PI*0.75f+DREHUNG);
      fill(10, 30, 10, 130);
      // Translucent square behind the four quadrants, exactly the area their cells fill.
      rect(width/2-height/(2*sqrt(2)), height/2-height/(2*sqrt(2)), height/sqrt(2), height/sqrt(2));

      drawSymbols1();
      drawSymbols2();
      drawSymbols3();
      drawSymbols4();
    }
  }



  /**
   * Pitch helper for tunings with emo equal steps per octave; with 12, m2f(69, 12) is 440 Hz and
   * f0 ≈ 8.18 Hz is step 0.
   */
  public class EMO {

    double f0 = 13.75*Math.pow(2.0, -9.0/12.0);
    double log2 = Math.log(2);

    public EMO() {
      println("midi=57 => frequency=m2f(57,12)="+m2f(57, 12));
      println("freq=440 => midi=f2m(440,12)="+f2m(440, 12));
    }

    public double m2f(int m, int emo) { // m midi (C4=60)
      return f0*Math.pow(2.0, m/(double)emo);
    }

    public double df2m(double f, int emo) { // f frequency
      // Fractional step number emo·log2(f/f0). Example: 220 Hz with 12 steps gives 57.
      return emo*Math.log(f/f0)/log2;
    }

    public int f2m(double f, int emo) { // f frequency
      return (int)Math.round(df2m(f, emo));
    }

    /**
     * Places the pitches of B's divisors, scaled by percent, on a 36-step grid of three steps per
     * semitone. stat[j] counts the semitones 53..86 hit at sub-step j; pitches below step 0 or at
     * index 384 and above go to unbrauchbar.
     */
    public int[] analyseBase(int B, int percent) {
      int[] m = new int[12*16 + 12*16];
      int unbrauchbar = 0;
      for (int i=1; i<=B; i++) {
        if (B%i != 0) continue;
        double f = (double)i*percent*0.01f;
        int mm =  f2m(f, 36);
        if (mm>=0 && mm<m.length) m[mm]++;
        else unbrauchbar++;
      }
      int[] stat = new int[3];
      for (int u=53; u<=86; u++) {
        if (m[u*3+0]>0) stat[0]++;
        if (m[u*3+1]>0) stat[1]++;
        if (m[u*3+2]>0) stat[2]++;
      }
      print("B="+B+" -1:"+stat[0]+" 0:"+stat[1]+" +1:"+stat[2]+" unbrauchbar:"+unbrauchbar + " sum="+(stat[0]+stat[1]+stat[2]));
      return stat;
    }

    /**
     * Tries percent 1..600 and returns the first one with the most semitones hit at sub-step 1;
     * every trial prints a line.
     */
    public int bestPercent(int B) {
      int best = 0;
      int p = 0;
      int[] bst = new int[3];
      for (int i=1; i<=600; i++) {
        int[] stat = analyseBase(B, i);
        if (stat[1]>best) {
          best = stat[1];
          bst[0]=stat[0];
          bst[1]=stat[1];
          bst[2]=stat[2];
          p = i;
        }
      }
      print("B="+B+" percent:"+p+" -1:"+bst[0]+" 0:"+bst[1]+" +1:"+bst[2]+" sum="+(bst[0]+bst[1]+bst[2]));
      return p;
    }
  }



  /**
   * Reads paramlist.txt, one value per line, parsed as a double and truncated toward zero; null
   * when the file is missing or empty.
   */
  public int[] loadParamlist() {
    String[] s = loadStrings(PREFIX+"paramlist.txt");
    if (s!=null && s.length>0) {
      int[] param = new int[s.length];
      for (int i=0; i<s.length; i++) {
        param[i] = (int)Double.parseDouble(s[i]);
      }
      return param;
    } else return null;
  }

  public int[] loadParamlist(String name) {
    String[] s = loadStrings(PREFIX+name);
    if (s!=null && s.length>0) {
      int[] param = new int[s.length];
      for (int i=0; i<s.length; i++) {
        param[i] = (int)Double.parseDouble(s[i]);
      }
      return param;
    } else return null;
  }


  /**
   * Slot files are named paramlistN.txt.
   */
  public int[] loadParamlist(int nr) {
    return loadParamlist("paramlist"+nr+".txt");
  }

  /**
   * Writes the unnumbered paramlist.txt, the file setup() writes when a slot's params have the
   * wrong length.
   */
  public void saveParamlist(int[] param) {
    if (param!=null && param.length>0) {
      String[] s = new String[param.length];
      for (int i=0; i<s.length; i++) {
        s[i] = ""+ param[i];
      }
      saveStrings(PREFIX+"paramlist.txt", s);
    }
  }

  public void saveParamlist(String name, int[] param) {
    if (param!=null && param.length>0) {
      String[] s = new String[param.length];
      for (int i=0; i<s.length; i++) {
        s[i] = ""+ param[i];
      }
      saveStrings(PREFIX+name, s);
    }
  }

  public void saveParamlist(int nr, int[] param) {
    saveParamlist("paramlist"+nr+".txt", param);
  }



  /**
   * Parses as a double and truncates, so "3.0" and "3" both give 3.
   */
  public int s2i(String x) {
    return (int)Double.parseDouble(x);
  }

  /**
   * Three lines per frame; a trailing incomplete group is dropped, so 7 lines give 2 frames, while
   * fewer than 3 lines or a missing file give an empty list.
   */
  public ArrayList<int[]> loadFrames(int nr) {
    ArrayList<int[]> f = new ArrayList<int[]>();
    String[] sf = loadStrings(PREFIX+"frames"+nr+".txt");
    if (sf==null || sf.length<3) {
      return new ArrayList<int[]>();
    } else {
      int anz = ((sf.length/3)*3);
      for (int i=0; i<anz; i+=3) f.add(new int[]{s2i(sf[i+0]), s2i(sf[i+1]), s2i(sf[i+2])});
    }
    return f;
  }


  /**
   * Four lines per entry under the same rules; fewer than 4 lines give an empty list.
   */
  public ArrayList<int[]> loadHistory(int nr) {
    ArrayList<int[]> h = new ArrayList<int[]>();
    String[] sh = loadStrings(PREFIX+"history"+nr+".txt");
    if (sh==null || sh.length<4) {
      return new ArrayList<int[]>();
    } else {
      int anz = ((sh.length/4)*4);
      for (int i=0; i<anz; i+=4) h.add(new int[]{s2i(sh[i+0]), s2i(sh[i+1]), s2i(sh[i+2]), s2i(sh[i+3])});
    }
    return h;
  }


  /**
   * Flattens each frame to three lines; an empty list writes an empty file, which loadFrames()
   * reads back as no frames.
   */
  public void saveFrames(int nr, ArrayList<int[]> f ) {
    String[] sf = new String[f.size()*3];
    for (int i=0; i<f.size(); i++) {
      int[] v = f.get(i);
      sf[i*3+0] = ""+v[0];
      sf[i*3+1] = ""+v[1];
      sf[i*3+2] = ""+v[2];
    }
    saveStrings(PREFIX+"frames"+nr+".txt", sf);
  }


  public void saveHistory(int nr, ArrayList<int[]> h) {
    String[] sh = new String[h.size()*4];
    for (int i=0; i<h.size(); i++) {
      int[] v = h.get(i);
      sh[i*4+0] = ""+v[0];
      sh[i*4+1] = ""+v[1];
      sh[i*4+2] = ""+v[2];
      sh[i*4+3] = ""+v[3];
    }
    saveStrings(PREFIX+"history"+nr+".txt", sh);
  }



  /**
   * Writes the same one-line-per-row digit format as saveMandala(String).
   */
  public void saveMandalaALT(String name, int[][] m) {
    if (name==null || m==null || m.length==0 || m.length != m[0].length) return;

    String[] s = new String[m.length];
    for (int i=0; i<s.length; i++) {
      s[i] = "";
      for (int k=0; k<m[i].length; k++) {
        s[i]+= (char)('0'+(m[i][k]%10));
      }
    }
    saveStrings(PREFIX+name, s);
  }


  public void saveMandala(int nr, int[][] m) {
    saveMandala("mandala"+nr+".txt", m);
  }

  /**
   * Rejects null, empty or non-square grids without writing; each row becomes one line of digit
   * characters, value mod 10.
   */
  public void saveMandala(String name, int[][] m) {
    if (name==null || m==null || m.length==0 || m.length != m[0].length) return;

    // saves one-line per row:
    String[] s = new String[m.length];
    for (int i=0; i<s.length; i++) {
      s[i] = "";
      for (int k=0; k<m[i].length; k++) {
        s[i]+= (char)('0'+(m[i][k]%10));
      }
    }
    saveStrings(PREFIX+name, s);
  }



  public int[][] loadMandala(int nr) {
    return loadMandala("mandala"+nr+".txt");
  }

  /**
   * Accepts a file whose line count equals its first line's length; each character maps back to a
   * digit by subtracting '0'.
   */
  public int[][] loadMandala(String name) {
    String[] s = loadStrings(PREFIX+name);
    if (s==null || s.length==0) return null;
    if (s.length != s[0].length()) return null; // square

    // one line per row

    int[][] m = new int[s.length][s[0].length()];
    for (int i=0; i<m.length; i++) {
      for (int k=0; k<m[i].length; k++) {
        m[i][k] = s[i].charAt(k)-'0';
      }
    }

    return m;
  }




  /**
   * Catalogue of every square ring with side 2 or more in an MSIZE grid, each stored as its 4(u-1)
   * coordinates in ring-walk order.
   */
  public class FrameTools {
    int[][][] coord;
    FrameTools (int MSIZE) { // all square frames of size >= 2 that fit into MSIZE x MSIZE

      // The first pass only counts, to size coord: each side u has (MSIZE-u+1)² positions, giving
      // 506 rings for MSIZE 12.
      int count = 0;
      for (int i=0; i<MSIZE; i++) {
        for (int k=0; k<MSIZE; k++) {
          for (int u=2; u<=MSIZE; u++) {
            if (i+u>MSIZE) continue;
            if (k+u>MSIZE) continue;
            count++;
          }
        }
      }
      coord = new int[count][][];


      count = 0;
      for (int i=0; i<MSIZE; i++) {
        for (int k=0; k<MSIZE; k++) {
          for (int u=2; u<=MSIZE; u++) {
            if (i+u>MSIZE) continue;
            if (k+u>MSIZE) continue;
            // (u-1)*4 ring cells; side 2 gives 4, side 3 gives 8.
            int ccount = (u-1)*4;
            coord[count] = new int[ccount][2];
            int inx = 0;
            int ii=i;
            int kk=k;

            for (ii=i; ii<i+u-1; ii++) {
              coord[count][inx][0] = ii;
              coord[count][inx][1] = kk;
              inx++;
            }
            ii=i+u-1;
            kk=k;
            for (kk=k; kk<k+u-1; kk++) {
              coord[count][inx][0] = ii;
              coord[count][inx][1] = kk;
              inx++;
            }
            ii=i+u-1;
            kk=k+u-1;
            for (ii=i+u-1; ii>=i+1; ii--) {
              coord[count][inx][0] = ii;
              coord[count][inx][1] = kk;
              inx++;
            }
            ii=i;
            kk=k+u-1;
            for (kk=k+u-1; kk>=k+1; kk--) {
              coord[count][inx][0] = ii;
              coord[count][inx][1] = kk;
              inx++;
            }

            count++;
          }
        }
      }
    }



    /**
     * Writes v into every ring cell of catalogue entry nr.
     */
    public void fill(int nr, int[][] m, int v) {
      int[][] c = coord[nr];
      for (int i=0; i<c.length; i++) {
        m[c[i][0]][c[i][1]] = v;
      }
    }



    /**
     * Periodic means equal to itself shifted by some period 2..len/2 that divides len. Example u=3
     * (8 cells): periods 2 and 4 are tried, so 1,2,1,2,1,2,1,2 and 1,2,3,4,1,2,3,4 pass while
     * 1,2,3,1,2,3,1,2 fails; a constant ring always passes with period 2.
     */
    public boolean isCorrectRhythmicFrame(int[][] c, int[][] m) {
      // check if rhythmic -> then okay
      for (int period=2; period<=(c.length/2); period++) {
        if (c.length%period!=0) continue;
        boolean okay=true;
        for (int i=0; i<c.length; i++) {
          if (m[c[i][0]][c[i][1]] != m[c[(i+period)%c.length][0]][c[(i+period)%c.length][1]]) okay = false;
        }
        if (okay) return true;
      }
      return false;
    }



    public boolean frameIncludesZeros(int[][] c, int[][] m) {
      for (int i=0; i<c.length; i++) {
        if (m[c[i][0]][c[i][1]] == 0) {
          return true;
        }
      }
      return false;
    }



    /**
     * Tests every catalogue ring through (ii, kk) with value placed there; rings free of zeros
     * that are periodic go into frames as {top row, left column, side}. Returns whether any was
     * added.
     */
    public boolean newFramesFinished(int ii, int kk, int value, int[][] m, ArrayList<int[]> frames) {
      boolean NEWFRAMESFINISHED = false;
      for (int nr=0; nr<coord.length; nr++) {
        for (int i=0; i<coord[nr].length; i++) {
          if (ii==coord[nr][i][0] && kk==coord[nr][i][1]) {

            // The old value is restored only on the zero-free branch; when zeros remain the cell
            // keeps value, which the caller writes there right afterwards anyway.
            int h = m[ii][kk];
            m[ii][kk] = value;

            boolean hasZeros = frameIncludesZeros(coord[nr], m);

            if (!hasZeros) {
              boolean correct = isCorrectRhythmicFrame(coord[nr], m);
              m[ii][kk] = h;
              if (correct) {
                NEWFRAMESFINISHED = true;
                // The first walk cell is the top-left corner, and side = 1 + len/4, so 8 cells
                // give 3.
                frames.add(new int[]{coord[nr][0][0], coord[nr][0][1], 1+coord[nr].length/4});
              }
            }
          }
        }
      }
      return NEWFRAMESFINISHED;
    }
  }



  /**
   * Dissonance score of two digits: after removing common factors 2, 3, 5 and 7, the remaining
   * exponents are weighted 1, 2, 4, 6 and summed. Examples: (4,6) → (2,3) → 1+2 = 3; (5,7) → 4+6 =
   * 10; either digit 1 → 0.
   */
  public int gradusSuavitatis(int a, int b) { // sum of 1=second, 2=third, 4=fourth, 6=fifth
    if (a==1) return 0;
    if (b==1) return 0;

    // Each common prime is divided out as long as both stay divisible, reducing the pair to lowest
    // terms for primes up to 7.
    while (a>=2 && b>=2 && a%2==0 && b%2==0) {
      a/=2;
      b/=2;
    }
    while (a>=3 && b>=3 && a%3==0 && b%3==0) {
      a/=3;
      b/=3;
    }
    while (a>=5 && b>=5 && a%5==0 && b%5==0) {
      a/=5;
      b/=5;
    }
    while (a>=7 && b>=7 && a%7==0 && b%7==0) {
      a/=7;
      b/=7;
    }

    int p = 0, q=0, r=0, s=0;
    while (a>=2 && a%2==0) {
      a/=2;
      p++;
    }
    while (a>=3 && a%3==0) {
      a/=3;
      q++;
    }
    while (a>=5 && a%5==0) {
      a/=5;
      r++;
    }
    while (a>=7 && a%7==0) {
      a/=7;
      s++;
    }
    while (b>=2 && b%2==0) {
      b/=2;
      p++;
    }
    while (b>=3 && b%3==0) {
      b/=3;
      q++;
    }
    while (b>=5 && b%5==0) {
      b/=5;
      r++;
    }
    while (b>=7 && b%7==0) {
      b/=7;
      s++;
    }

    return 1*p + 2*q + 4*r + 6*s;
  }



  /**
   * True only when every cell is 0; the views use it for the centre marker.
   */
  public boolean isEmpty(int[][] m) {
    for (int i=0; i<m.length; i++) {
      for (int k=0; k<m[i].length; k++) {
        if (m[i][k]!=0) return false;
      }
    }
    return true;
  }

  /**
   * Whole seconds since the epoch, the timestamp stored in history.
   */
  public int seconds() {
    return (int)(System.currentTimeMillis()/1000);
  }


  /**
   * Digit character for 0..15, uppercase letters for 10..15.
   */
  public char value2hex(int x) {
    if (x<10) return (char)('0'+x);
    else return (char)('A'+x-10);
  }

  /**
   * Two hex digits for 0..255, e.g. 200 → C8; any other value becomes 00.
   */
  public String int2hex(int x) {
    if (x<0 || x>255) return "00";
    else return ""+value2hex(x/16)+value2hex(x%16);
  }

  /**
   * Three hex bytes as text: noteOn2txt(0, 60, 100) gives 8C3C64; a channel pushing the first byte
   * past 255 turns that byte into 00.
   */
  public String noteOn2txt(int channel, int midi, int velocity) {
    return int2hex(0x8C+channel)+int2hex(midi)+int2hex(velocity);
  }

  public String noteOff2txt(int channel, int midi, int velocity) {
    return int2hex(0xA0+channel)+int2hex(midi)+int2hex(velocity);
  }

  /**
   * Example: sustain2txt(0, 127) gives 14417F.
   */
  public String sustain2txt(int channel, int sustain) {
    return int2hex(0x14+channel)+int2hex(0x41)+int2hex(sustain);
  }



  /**
   * Writes all ten slots from 9 down to 0, overwriting existing files: slot 3 gets Example1, the
   * others an all-zero grid of msize[nr] with empty history and frames files.
   */
  public void initAll() {
    // Defaults shared by the empty slots; the array is reused, with only [1] and [7] rewritten per
    // slot.
    int[] paraminit = new int[11];
    paraminit[1] = 12; // MSIZE
    paraminit[5] = 1;
    paraminit[8] = 100;
    paraminit[9] = 60;
    paraminit[10] = 4;


    for (int nr=msize.length-1; nr>=0; nr--) {
      if (nr==3) { // memory location 3 holds the example
        Example1 ex1 = new Example1();
        saveParamlist(nr, ex1.param);

        saveMandala(nr, ex1.m);
        ArrayList<int[]> hist = new ArrayList<int[]>();
        for (int i=0; i<ex1.history.length; i++) hist.add(ex1.history[i]);
        saveHistory(nr, hist);

        ArrayList<int[]> frames = new ArrayList<int[]>();
        for (int i=0; i<ex1.frames.length; i++) frames.add(ex1.frames[i]);
        saveFrames(nr, frames);
      } else {    // create empty files
        paraminit[1] = msize[nr]; // set MSIZE
        paraminit[7] = nr;
        saveParamlist(nr, paraminit);

        saveMandala(nr, new int[msize[nr]][msize[nr]]);
        saveStrings(PREFIX+"history"+nr+".txt", new String[]{});
        saveStrings(PREFIX+"frames"+nr+".txt", new String[]{});
      }
    }
  }



  /**
   * Sample 18×18 grid for slot 3 with its params, completed frames {row, column, side} and history
   * {row, column, digit, seconds}.
   */
  public class Example1 {
    int[][] m;
    int[] param;
    int[][] frames;
    int[][] history;

    public Example1() {
      // Rows start all zero; only the set cells are listed, each at its column offset plus one.
      m = new int[18][];
      m[0] = new int[18];
      m[0][7+1] = 2;
      m[0][8+1] = 6;
      m[0][9+1] = 8;
      m[0][10+1] = 5;
      m[0][11+1] = 5;
      m[1] = new int[18];
      m[1][4+1] = 5;
      m[1][5+1] = 2;
      m[1][6+1] = 6;
      m[1][7+1] = 3;
      m[1][11+1] = 2;
      m[2] = new int[18];
      m[2][4+1] = 2;
      m[2][7+1] = 5;
      m[2][11+1] = 5;
      m[2][12+1] = 3;
      m[2][13+1] = 2;
      m[2][14+1] = 7;
      m[2][15+1] = 3;
      m[2][16+1] = 9;
      m[3] = new int[18];
      m[3][4+1] = 5;
      m[3][7+1] = 2;
      m[3][11+1] = 3;
      m[3][12+1] = 2;
      m[3][13+1] = 7;
      m[3][14+1] = 3;
      m[3][15+1] = 9;
      m[3][16+1] = 1;
      m[4] = new int[18];
      m[4][1+1] = 8;
      m[4][2+1] = 1;
      m[4][3+1] = 4;
      m[4][4+1] = 3;
      m[4][5+1] = 6;
      m[4][6+1] = 2;
      m[4][7+1] = 5;
      m[4][8+1] = 5;
      m[4][9+1] = 8;
      m[4][10+1] = 6;
      m[4][11+1] = 2;
      m[4][12+1] = 4;
      m[4][13+1] = 1;
      m[4][14+1] = 9;
      m[4][15+1] = 1;
      m[4][16+1] = 4;
      m[5] = new int[18];
      m[5][1+1] = 5;
      m[5][5+1] = 2;
      m[5][6+1] = 7;
      m[5][8+1] = 8;
      m[5][9+1] = 6;
      m[5][10+1] = 2;
      m[5][11+1] = 4;
      m[5][12+1] = 1;
      m[5][13+1] = 9;
      m[5][14+1] = 3;
      m[5][15+1] = 4;
      m[5][16+1] = 2;
      m[6] = new int[18];
      m[6][1+1] = 7;
      m[6][5+1] = 7;
      m[6][6+1] = 5;
      m[6][8+1] = 6;
      m[6][9+1] = 2;
      m[6][10+1] = 4;
      m[6][11+1] = 1;
      m[6][12+1] = 9;
      m[6][13+1] = 3;
      m[6][14+1] = 7;
      m[6][15+1] = 2;
      m[6][16+1] = 3;
      m[7] = new int[18];
      m[7][1+1] = 2;
      m[7][5+1] = 5;
      m[7][6+1] = 8;
      m[7][8+1] = 2;
      m[7][9+1] = 4;
      m[7][10+1] = 1;
      m[7][11+1] = 9;
      m[7][12+1] = 3;
      m[7][13+1] = 7;
      m[7][14+1] = 2;
      m[7][15+1] = 3;
      m[7][16+1] = 5;
      m[8] = new int[18];
      m[8][1+1] = 6;
      m[8][2+1] = 3;
      m[8][3+1] = 4;
      m[8][4+1] = 1;
      m[8][5+1] = 8;
      m[8][6+1] = 6;
      m[8][7+1] = 3;
      m[8][8+1] = 7;
      m[8][11+1] = 3;
      m[8][12+1] = 7;
      m[8][13+1] = 2;
      m[8][14+1] = 6;
      m[9] = new int[18];
      m[9][5+1] = 6;
      m[9][6+1] = 2;
      m[9][7+1] = 7;
      m[9][8+1] = 3;
      m[9][11+1] = 7;
      m[9][12+1] = 2;
      m[9][13+1] = 6;
      m[9][14+1] = 8;
      m[10] = new int[18];
      m[10][1+1] = 1;
      m[10][2+1] = 9;
      m[10][3+1] = 5;
      m[10][4+1] = 6;
      m[10][5+1] = 2;
      m[10][6+1] = 7;
      m[10][8+1] = 9;
      m[10][9+1] = 1;
      m[10][10+1] = 4;
      m[10][11+1] = 2;
      m[10][12+1] = 6;
      m[10][13+1] = 8;
      m[10][14+1] = 5;
      m[11] = new int[18];
      m[11][1+1] = 9;
      m[11][2+1] = 3;
      m[11][5+1] = 7;
      m[11][6+1] = 3;
      m[11][14+1] = 7;
      m[12] = new int[18];
      m[12][1+1] = 3;
      m[12][2+1] = 7;
      m[12][5+1] = 3;
      m[12][6+1] = 9;
      m[12][7+1] = 1;
      m[12][8+1] = 4;
      m[12][9+1] = 2;
      m[12][10+1] = 6;
      m[12][11+1] = 8;
      m[12][12+1] = 5;
      m[12][13+1] = 5;
      m[12][14+1] = 2;
      m[12][15+1] = 3;
      m[12][16+1] = 9;
      m[13] = new int[18];
      m[13][1+1] = 7;
      m[13][2+1] = 2;
      m[13][3+1] = 6;
      m[13][4+1] = 5;
      m[13][5+1] = 9;
      m[13][6+1] = 1;
      m[13][7+1] = 4;
      m[13][8+1] = 2;
      m[13][9+1] = 6;
      m[13][10+1] = 8;
      m[13][11+1] = 5;
      m[13][12+1] = 5;
      m[13][13+1] = 2;
      m[13][14+1] = 6;
      m[13][16+1] = 1;
      m[14] = new int[18];
      m[14][1+1] = 2;
      m[14][2+1] = 6;
      m[14][3+1] = 5;
      m[14][4+1] = 9;
      m[14][5+1] = 1;
      m[14][13+1] = 1;
      m[14][16+1] = 2;
      m[15] = new int[18];
      m[15][13+1] = 9;
      m[15][14+1] = 3;
      m[15][15+1] = 2;
      m[15][16+1] = 5;
      m[16] = new int[18];
      m[17] = new int[18];


      // Slot 3, size 18 matching msize[3], symbol view, percent 550, 126 BPM, four voices.
      param = new int[]{0, 18, 0, 0, 0, 1, 1, 3, 550, 126, 4};

      frames =  new int[][]{
{8,8,2}
,{7,9,4}
,{6,9,5}
,{5,9,6}
,{4,9,7}
,{4,7,9}
,{3,12,5}
,{3,13,4}
,{2,12,6}
,{2,13,5}
,{0,8,5}
,{4,6,10}
,{10,3,4}
,{10,2,5}
,{1,5,4}
,{4,2,5}
,{12,14,4}
      };

      history = new int[][]{
        {8, 8, 3, 1750872214}, 
        {9, 9, 3, 1750872214}, 
        {8, 9, 7, 1750872217}, 
        {9, 8, 7, 1750872218}, 
        {10, 9, 9, 1750872222}, 
        {7, 9, 2, 1750872226}, 
        {7, 10, 4, 1750872229}, 
        {7, 11, 1, 1750872232}, 
        {7, 12, 9, 1750872238}, 
        {8, 12, 3, 1750872242}, 
        {9, 12, 7, 1750872244}, 
        {10, 12, 2, 1750872248}, 
        {10, 11, 2, 1750872250}, 
        {10, 11, 4, 1750872254}, 
        {10, 10, 1, 1750872257}, 
        {10, 13, 6, 1750872423}, 
        {6, 9, 6, 1750872437}
      };
    }
  }



  /**
   * Sample-based polyphonic instrument: each note plays the nearest recorded sample resampled to
   * the target pitch, all sounding voices are mixed per step(), and channel receives the mix
   * scaled by volume, which glides toward volume_new.
   */
  public class WavInstrument extends Instrument {
    /**
     * Volume change per second; step() applies dV/sample_rate per call, about 2.27 at 44.1 kHz, so
     * the small volumes Seq uses are reached in one step.
     */
    double dV = 100000.0;
    int sample_rate;
    double[] channel;
    double[] volume;
    double[] volume_new;
    int midimin;
    int midimax;
    int mapping_left;
    int mapping_right;
    float[][][] ton;
    int[] miditon;
    double[][] midimapping; // per midi note: sample index, sample frequency, target frequency
    double[][] active;      // per voice: sample index, position, step, end, fade start, gain left, gain right, midi

    /**
     * Returns the output array itself; step() overwrites it on each call and the next chain stage
     * reads it there.
     */
    @Override
    public double[] getSink() {
      return channel;
    }

    public void registerSuccessor(iConvertor successor) {
    }

    /**
     * Target volumes per output channel; step() moves volume toward them.
     */
    @Override
    public void setSource(double[] volume_new) {
      this.volume_new = volume_new;
    }

    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, int instrument_specification_index) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      // Entry 0 of the spec is the file name prefix and entries 1.. are the MIDI notes of the
      // recordings; each file is prefix + note + .wav.
      String[] instrument_specification = wl.available_wav_files[instrument_specification_index];
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      midimin = 127;
      midimax = 0;
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        if (miditon[i]<midimin) midimin = miditon[i];
        if (miditon[i]>midimax) midimax = miditon[i];
        ton[i] = wl.loadWavFromLib(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate);
      }
      findMidiMapping();
      active = new double[poly_max][8];
      // -1 in field 0 marks a voice slot as free.
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, int instrument_specification_index, int cutoff, int fadein, double diff_cent) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      String[] instrument_specification = wl.available_wav_files[instrument_specification_index];
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      midimin = 127;
      midimax = 0;
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        if (miditon[i]<midimin) midimin = miditon[i];
        if (miditon[i]>midimax) midimax = miditon[i];
        ton[i] = wl.loadWavFromLib(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate);
      }
      findMidiMapping(diff_cent);
      active = new double[poly_max][8];
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, int instrument_specification_index, int cutoff, int fadein, double diff_cent, int max_samples, int fade_out_samples) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      String[] instrument_specification = wl.available_wav_files[instrument_specification_index];
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      midimin = 127;
      midimax = 0;
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        if (miditon[i]<midimin) midimin = miditon[i];
        if (miditon[i]>midimax) midimax = miditon[i];
        ton[i] = wl.loadWavFromLib(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate, max_samples);
        // linear fade out at the end of the sample
        int fade = fade_out_samples;
        // The fade is capped at length-1 to stay inside the array; sample length-1-k is scaled by
        // k/fade, so the last sample becomes 0 and the factor climbs back toward 1.
        if (fade>ton[i][0].length-1) fade = ton[i][0].length-1;
        for (int k=0; k<fade; k++) {
          double factor = (double)k/fade;
          ton[i][0][ton[i][0].length-1-k] *= factor;
          ton[i][1][ton[i][1].length-1-k] *= factor;
        }
      }
      findMidiMapping(diff_cent);
      active = new double[poly_max][8];
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    /**
     * Loads through loadWav with the spec passed in; unlike the index-based constructors it does
     * not derive midimin and midimax, so callers set them with setMidimin/setMidimax.
     */
    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, String[] instrument_specification) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        ton[i] = wl.loadWav(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate);
      }
      findMidiMapping();
      active = new double[poly_max][8];
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, String[] instrument_specification, int cutoff, int fadein, double diff_cent) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        float[][] w = wl.loadWav(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate);
        // cut off the beginning and fade in
        float[][] ww = new float[2][w[0].length-cutoff];
        // Drops the first cutoff samples, then ramps the first fadein samples linearly up from 0.
        for (int kk=0; kk<ww[0].length; kk++) {
          ww[0][kk] = w[0][kk+cutoff];
          ww[1][kk] = w[1][kk+cutoff];
        }
        for (int kk=0; kk<fadein; kk++) {
          ww[0][kk] = ww[0][kk]*kk/fadein;
          ww[1][kk] = ww[1][kk]*kk/fadein;
        }
        ton[i] = ww;
      }
      findMidiMapping(diff_cent);
      active = new double[poly_max][8];
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    public WavInstrument(PApplet pap, int number_of_channels, int sample_rate, int mapping_left, int mapping_right, int poly_max, String[] instrument_specification, int cutoff, int fadein, double diff_cent, int max_samples, int fade_out_samples) {
      this.sample_rate = sample_rate;
      volume = new double[number_of_channels];
      channel = new double[number_of_channels];
      WavLoader wl = new WavLoader(pap);
      ton = new float[instrument_specification.length-1][][];
      miditon = new int[instrument_specification.length-1];
      for (int i=0; i<miditon.length; i++) {
        miditon[i] = (int)Double.parseDouble(instrument_specification[i+1]);
        float[][] w = wl.loadWav(instrument_specification[0]+instrument_specification[i+1]+".wav", 1.0f, 1.0f, sample_rate);
        // cut off the beginning and fade in
        float[][] ww = new float[2][w[0].length-cutoff];
        // Same cutoff and fade-in as above, followed by the fade-out at the end.
        for (int kk=0; kk<ww[0].length; kk++) {
          ww[0][kk] = w[0][kk+cutoff];
          ww[1][kk] = w[1][kk+cutoff];
        }
        for (int kk=0; kk<fadein; kk++) {
          ww[0][kk] = ww[0][kk]*kk/fadein;
          ww[1][kk] = ww[1][kk]*kk/fadein;
        }
        ton[i] = ww;
        // linear fade out at the end of the sample
        int fade = fade_out_samples;
        if (fade>ton[i][0].length-1) fade = ton[i][0].length-1;
        for (int k=0; k<fade; k++) {
          double factor = (double)k/fade;
          ton[i][0][ton[i][0].length-1-k] *= factor;
          ton[i][1][ton[i][1].length-1-k] *= factor;
        }
      }
      findMidiMapping(diff_cent);
      active = new double[poly_max][8];
      for (int i=0; i<active.length; i++) active[i][0] = -1;
    }

    // nearest recorded sample for every midi note
    private void findMidiMapping() {
      midimapping = new double[128][3];
      for (int k=0; k<midimapping.length; k++) {
        int soll_midi = k;
        int diff_min = Integer.MAX_VALUE;
        int inx_best = 0;
        for (int p=0; p<miditon.length; p++) {
          int ist_midi = miditon[p];
          int diff_neu = ist_midi-soll_midi;
          if (diff_neu<0) diff_neu = -diff_neu;
          // Ties go to the later recording because of <=. Example: recordings at 60 and 64 in that
          // order, note 62 picks 64 and plays at f(62)/f(64), about 0.891 times speed.
          if (diff_neu<=diff_min) {
            diff_min = diff_neu;
            inx_best = p;
          }
        }
        // Columns: recording index, its frequency, target frequency; play() divides the last by
        // the second to get the step.
        midimapping[k][0] = inx_best;
        midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]);
        midimapping[k][2] = Utilities.midi2Frequency(k);
      }
    }

    private void findMidiMapping(double diff_cent) {
      midimapping = new double[128][3];
      for (int k=0; k<midimapping.length; k++) {
        int soll_midi = k;
        int diff_min = Integer.MAX_VALUE;
        int inx_best = 0;
        for (int p=0; p<miditon.length; p++) {
          int ist_midi = miditon[p];
          int diff_neu = ist_midi-soll_midi;
          if (diff_neu<0) diff_neu = -diff_neu;
          if (diff_neu<=diff_min) {
            diff_min = diff_neu;
            inx_best = p;
          }
        }
        midimapping[k][0] = inx_best;
        // The recording's pitch is taken as diff_cent cents off its nominal note, which shifts
        // every playback rate by the same ratio.
        midimapping[k][1] = Utilities.midi2Frequency(miditon[inx_best]+diff_cent*0.01f);
        midimapping[k][2] = Utilities.midi2Frequency(k);
      }
    }

    int INDEX = 0;

    /**
     * Produces one output frame; the volume glide is per call, so dV/sample_rate assumes one call
     * per sample.
     */
    public void step() {
      if (volume_new!=null) {
        for (int i=0; i<volume.length; i++) {
          if (volume[i]<volume_new[i]) {
            volume[i]+=dV/sample_rate;
            if (volume[i]>volume_new[i]) volume[i] = volume_new[i];
          }
          if (volume[i]>volume_new[i]) {
            volume[i]-=dV/sample_rate;
            if (volume[i]<volume_new[i]) volume[i] = volume_new[i];
          }
        }
      }
      double left = 0.0;
      double right = 0.0;
      for (int i=0; i<active.length; i++) {
        if (active[i][0]>=0.0) {
          double[] act = active[i];
          double fade = 1.0;
          // Past the fade start act[4] the gain falls linearly to 0 at the end act[3]. Example:
          // fade from 1000 to 5410, at position 3205 the gain is 0.5.
          if (act[1]>=act[4]) fade = 1.0-(act[1]-act[4])/(act[3]-act[4]);
          // linear interpolation between neighbouring samples
          double inx1 = Math.floor(act[1]);
          // Linear interpolation at the fractional position; play() sets the end to length-2, so
          // ceil() never reads past the array.
          double inx2 = Math.ceil(act[1]);
          double a2 = act[1]-inx1;
          double a1 = 1.0-a2;
          double l1 = a1*ton[(int)act[0]][0][(int)inx1];
          double l2 = a2*ton[(int)act[0]][0][(int)inx2];
          double r1 = a1*ton[(int)act[0]][1][(int)inx1];
          double r2 = a2*ton[(int)act[0]][1][(int)inx2];
          // 0.5 halves every voice before its left and right gains apply.
          left += fade*0.5*(l1+l2)*act[5];
          right += fade*0.5*(r1+r2)*act[6];
          act[1]+=act[2];
          // The slot is freed as soon as the position reaches the end.
          if (active[i][1]>=active[i][3]) active[i][0] = -1.0;
        }
      }
      for (int i=0; i<channel.length; i++) {
        // Each output channel mixes left and right with volume entries picked by the mapping
        // offsets, wrapping around the volume array.
        channel[i] = volume[(i+mapping_left)%volume.length]*left + volume[(i+mapping_right)%volume.length]*right;
      }
    }

    public int getMidimin() {
      return midimin;
    }

    public int getMidimax() {
      return midimax;
    }

    public void setMidimin(int midimin) {
      this.midimin = midimin;
    }

    public void setMidimax(int midimax) {
      this.midimax = midimax;
    }

    /**
     * Direct slot setup with unit gains; synchronized only against the other setActive overload.
     */
    public synchronized void setActive(int index, double a, double b, double c, double d, double e) {
      active[index][0] = a;
      active[index][1] = b;
      active[index][2] = c;
      active[index][3] = d;
      active[index][4] = e;
      active[index][5] = 1.0;
      active[index][6] = 1.0;
    }

    public synchronized void setActive(int index, double a, double b, double c, double d, double e, double f, double g) {
      active[index][0] = a;
      active[index][1] = b;
      active[index][2] = c;
      active[index][3] = d;
      active[index][4] = e;
      active[index][5] = f;
      active[index][6] = g;
    }

    /**
     * Takes the first free slot; with all slots busy the note is dropped. The fade start equals
     * the end, so a note plays out unfaded unless stop() shortens it.
     */
    public void play(int midi) {
      for (int i=0; i<active.length; i++) {
        if (active[i][0]==-1.0) {
          active[i][1] = 0.0;
          active[i][2] = midimapping[midi][2]/midimapping[midi][1];
          active[i][3] = ton[(int)midimapping[midi][0]][0].length-2;
          active[i][4] = active[i][3];
          // Written after the other fields; step() checks this one to decide whether the slot
          // sounds.
          active[i][0] = midimapping[midi][0];
          active[i][5] = 1.0;
          active[i][6] = 1.0;
          active[i][7] = midi;
          break;
        }
      }
    }

    public void play(int midi, double gain_left, double gain_right) {
      for (int i=0; i<active.length; i++) {
        if (active[i][0]==-1.0) {
          active[i][1] = 0.0;
          active[i][2] = midimapping[midi][2]/midimapping[midi][1];
          active[i][3] = ton[(int)midimapping[midi][0]][0].length-2;
          active[i][4] = active[i][3];
          active[i][0] = midimapping[midi][0];
          active[i][5] = gain_left;
          active[i][6] = gain_right;
          active[i][7] = midi;
          break;
        }
      }
    }

    /**
     * Shortens each sounding voice with more than the fade length left so it fades out over
     * fade_out_ms from now. Example: 100 ms at 44100 Hz is 4410 samples.
     */
    public void stop(int fade_out_ms) {
      double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
      for (int i=0; i<active.length; i++) {
        if (active[i][0]>=0.0 && active[i][3]-active[i][1]>fade_out_samples) {
          active[i][3] = active[i][1]+fade_out_samples-1.0;
          active[i][4] = active[i][1];
        }
      }
    }

    /**
     * Same as stop(int), limited to voices started with this MIDI note.
     */
    public void stop(int fade_out_ms, int midi) {
      double fade_out_samples = (double)sample_rate*fade_out_ms/1000.0;
      for (int i=0; i<active.length; i++) {
        if (active[i][7]==midi && active[i][0]>=0.0 && active[i][3]-active[i][1]>fade_out_samples) {
          active[i][3] = active[i][1]+fade_out_samples-1.0;
          active[i][4] = active[i][1];
        }
      }
    }
  }



  /**
   * Four WavInstruments, one per voice, wired into the processchains stereo output chain; play()
   * and stop() check each instrument's MIDI range first.
   */
  public class Seq {
    int max_poly = 500;
    WavInstrument[] inst;
    Instruments2Channel inst2chan;
    ChannelMapper channelmapper;
    Channel2Buffer channel2buffer;
    Soundcard soundcard;


    /**
     * Starts all false; mutecount() reports how many are true.
     */
    boolean[] muted = new boolean[4];

    /**
     * Per-instrument left/right volume, alternating louder left and louder right.
     */
    double[][] volume = {{0.06f, 0.04f}, {0.04f, 0.06f}, {0.06f, 0.04f}, {0.04f, 0.06f}};


    public Seq(PApplet pap, int MAX_POLYPHONY) {
      max_poly = MAX_POLYPHONY;



      int number_of_channels  = 2;    // number of channels
      int sample_rate         = 44100;// sample-rate
      // 512 frames per buffer, about 11.6 ms at 44100 Hz.
      int buffer_size         = 512;  // buffer-size

      inst = new WavInstrument[4];
      // Voice i uses wav set i of WavLoader's list, with MAX_POLYPHONY slots each.
      inst[0] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 0);
      inst[1] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 1);
      inst[2] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 2);
      inst[3] = new WavInstrument(pap, number_of_channels, sample_rate, 0, 1, max_poly, 3);

      // 21..108 replaces the range found in the recordings; play() refuses notes outside it.
      inst[0].setMidimin(21);
      inst[0].setMidimax(108);

      inst[1].setMidimin(21);
      inst[1].setMidimax(108);

      inst[2].setMidimin(21);
      inst[2].setMidimax(108);

      inst[3].setMidimin(21);
      inst[3].setMidimax(108);



      for (int i=0; i<inst.length; i++) { 
        inst[i].setSource(volume[i]);
      }

      // Chain order: instruments → Instruments2Channel → ChannelMapper → Channel2Buffer →
      // Soundcard; each stage reads its predecessor's sink and is registered as that predecessor's
      // successor.
      inst2chan = new Instruments2Channel(sample_rate, buffer_size, number_of_channels);
      inst2chan.setSource(inst);

      channelmapper = new ChannelMapper(new int[]{0, 1});
      channelmapper.setSource(inst2chan.getSink());
      inst2chan.registerSuccessor(channelmapper);

      channel2buffer = new Channel2Buffer(sample_rate, buffer_size, number_of_channels);
      channel2buffer.setSource(channelmapper.getSink());
      channelmapper.registerSuccessor(channel2buffer);

      soundcard = new Soundcard(sample_rate, buffer_size, number_of_channels);
      soundcard.setSource(channel2buffer.getSink());
      channel2buffer.registerSuccessor(soundcard);
    }



    /**
     * Number of voices flagged in muted.
     */
    public int mutecount() {
      int mc=0;
      for (int i=0; i<muted.length; i++) {
        if (muted[i]==true) mc++;
      }
      return mc;
    }


    /**
     * Fades out notes of this pitch on one voice over FADE_OUT_MS; ignored outside the voice's
     * range.
     */
    public void stop(int voice, int midi) {
      if (midi>=inst[voice].getMidimin() && midi<=inst[voice].getMidimax()) {
        inst[voice].stop(FADE_OUT_MS, midi);
      }
    }


    /**
     * Returns false and plays nothing when the note is outside the voice's range.
     */
    public boolean play(int voice, int midi, float gain_left, float gain_right) {
      if (midi>=inst[voice].getMidimin() && midi<=inst[voice].getMidimax()) { 
        inst[voice].play(midi, gain_left, gain_right);
        return true;
      }
      return false;
    }
  }



  /**
   * Builds the music from frames: sequences holds each frame's ring digits, freqscore one row per
   * frame chaining all sequences, midiscore the notes derived from three neighbouring rows.
   */
  public class Score {

    EMO emo;

    int[][] sequences; // sequences[FRAME] => number sequence of the frame
    int[][] freqscore; // freqscore[VOICE][TIC]
    int[][] midiscore; // midiscore[VOICE][TIC]


    public Score() {
      emo = new EMO();
      sequences = null;
      freqscore = null;
      midiscore = null;
    }


    /**
     * Reads each frame's ring in walk order from the grid; existing arrays are reused while counts
     * and lengths still match.
     */
    public void updateNumberPattern(ArrayList<int[]> frames, int[][] m) {
      if (sequences==null || sequences.length!=frames.size()) {
        sequences = new int[frames.size()][];
      }
      for (int FRAME=0; FRAME<frames.size(); FRAME++) {
        int[] f = frames.get(FRAME);
        int i = f[0];
        int k = f[1];
        int u = f[2];

        if (sequences[FRAME]==null|| sequences[FRAME].length!=(u-1)*4) sequences[FRAME]=new int[(u-1)*4];
        int[] SEQ = sequences[FRAME];

        // counter clockwise:
        int inx = 0;
        int ii=i;
        int kk=k;
        for (ii=i; ii<i+u-1; ii++) {
          SEQ[inx++]= m[ii][kk];
        }
        ii=i+u-1;
        kk=k;
        for (kk=k; kk<k+u-1; kk++) {
          SEQ[inx++]= m[ii][kk];
        }
        ii=i+u-1;
        kk=k+u-1;
        for (ii=i+u-1; ii>=i+1; ii--) {
          SEQ[inx++]= m[ii][kk];
        }
        ii=i;
        kk=k+u-1;
        for (kk=k+u-1; kk>=k+1; kk--) {
          SEQ[inx++]= m[ii][kk];
        }
      }
    }


    /**
     * Least common multiple found by counting up from the larger value. Example: kgv(8, 12) = 24.
     */
    public int kgv(int a, int b) {
      if (a>b) {
        int h=a;
        a=b;
        b=h;
      }
      for (int x=b; ; x++) {
        if (x%a==0 && x%b==0) return x;
      }
    }

    /**
     * Row length is the sum over i of lcm(len_i, len_next); row i plays block k as sequence k+i
     * repeated to its lcm with sequence k+i+1, so rows are rotations of one block chain with equal
     * length. Example lengths 4, 8, 12: blocks 8, 24, 12, rows of 44 digits.
     */
    public void updateFreqScore() {
      int s = 0;
      for (int i=0; i<sequences.length; i++) {
        s+=kgv(sequences[i].length, sequences[(i+1)%sequences.length].length);
      }

      if (freqscore==null||s==0||freqscore.length!=sequences.length||freqscore[0].length!=s) {
        freqscore = new int[sequences.length][s];
      }

      for (int i=0; i<freqscore.length; i++) {
        int inx=0;
        for (int k=0; k<sequences.length; k++) {
          int q=kgv(sequences[(k+i)%sequences.length].length, sequences[(k+i+1)%sequences.length].length);
          for (int u=0; u<q; u++) {
            freqscore[i][inx++] = sequences[(k+i)%sequences.length][u % sequences[(k+i)%sequences.length].length];
          }
        }
      }
    }


    /**
     * Each cell multiplies the digits of rows i, i+1, i+2 (wrapping), scales by percent/100 to Hz
     * and rounds to a 12-step MIDI note. Example digits 2, 3, 4 at 550%: 132 Hz → note 48, kept;
     * at 100%: 24 Hz → note 19, outside the default range and set to 0.
     */
    public void updateMidiScore(int percent, int midimin, int midimax) {
      // A new array is made only with at least three rows; with fewer frames nothing is computed
      // and the previous midiscore, if any, keeps playing.
      if ( (midiscore == null || midiscore.length!=freqscore.length || midiscore[0].length != freqscore[0].length) && freqscore.length>=3) {
        midiscore = new int[freqscore.length][freqscore[0].length];
      }


      if (midiscore!=null && midiscore.length==freqscore.length && midiscore[0].length == freqscore[0].length) {
        for (int i=0; i<midiscore.length; i++) {
          for (int k=0; k<midiscore[i].length; k++) {
            int a = freqscore[    i    ][k];
            int b = freqscore[(i+1)%freqscore.length][k];
            int c = freqscore[(i+2)%freqscore.length][k];

            int f = a*b*c;

            f*=percent;

            double df = f*(double)0.01f;
            int midi =  emo.f2m(df, 12);
            if (midi<midimin || midi>midimax)midi=0;
            midiscore[i][k] = midi;
          }

          // repeated notes are held instead of played again
          for (int k=0; k<midiscore[i].length-1; k++) {
            // Example: a row 60, 60, 60, 62 becomes 60, 0, 0, 62.
            int m = midiscore[i][k];
            if (m>0) {
              for (int q=k+1; q<midiscore[i].length; q++) {
                if (midiscore[i][q]==m) {
                  midiscore[i][q]=0;
                } else break;
              }
            }
          }
        }
      }
    }


    public void showFreqScore() {
      println("freqscore:");
      if (freqscore!=null) {
        for (int i=0; i<freqscore.length; i++) {
          for (int k=0; k<freqscore[i].length; k++) {
            print(freqscore[i][k]);
          }
          println();
        }
      }
      println("end freqscore:");
    }


    public void showMidiScore() {
      println("midiscore:");
      if (midiscore!=null) {
        for (int i=0; i<midiscore.length; i++) {
          for (int k=0; k<midiscore[i].length; k++) {
            print(midiscore[i][k]+" ");
          }
          println();
        }
      }
      println("end midiscore:");
    }

    public void showSequences() {
      println("Sequences:");
      if (sequences!=null&&sequences.length>0) {
        for (int i=0; i<sequences.length; i++) {
          if (sequences[i]!=null&&sequences[i].length>0) {
            for (int k=0; k<sequences[i].length; k++) {
              print(sequences[i][k]);
            }
            println();
          }
        }
      }
      println("End Sequences:");
    }
  }



  Permutation permutation;



  /**
   * Maps numbers 0..n!-1 to orderings of n positions through a mixed-radix factorial number.
   */
  public class Permutation {
    int[] reihenfolge;
    boolean[] belegt;


    public void init(int stellen) {
      reihenfolge = new int[stellen];
      belegt = new boolean[stellen];
      pnr = 0;
    }

    public Permutation(int stellen) {
      init(stellen);
    }

    long pnr=0;
    public void set(long pnr) {
      this.pnr=pnr;
      long p = pnr;

      for (int i=0; i<belegt.length; i++) belegt[i] = false;
      for (int i=0; i<reihenfolge.length; i++) {

        // Digit i has radix len-i and picks the n-th still free position. Example len 4, pnr 5:
        // 5%4=1 → 1, then 1%3=1 → 2 (free 0,2,3), then 0, then 3, giving 1,2,0,3.
        int n = (int)(p%(reihenfolge.length-i));

        int count = 0;
        boolean gefunden=false;

        for (int k=0; k<belegt.length; k++) {
          if (belegt[k]==false) {
            if (count==n) {
              belegt[k] = true;
              reihenfolge[i] = k;
              gefunden=true;
              break;
            }
            count++;
          }
          if (gefunden) break;
        }

        p/=reihenfolge.length-i;
      }
    }



    int[] rr;
    boolean[] bb;

    /**
     * Walks the ordering and accumulates v·f with weights 1, len, len·(len-1), and so on, where v
     * counts free positions passed before the match.
     */
    public long getNumber(int[] r) {
      maxAnzahl();

      if (rr==null || bb==null || r.length != rr.length) {
        rr = new int[r.length];      
        bb = new boolean[r.length];
      }

      for (int i=0; i<bb.length; i++) bb[i] = false;

      long n =0;
      long f =1;

      for (int i=0; i<r.length; i++) {

        int u = r[i];
        int v=0;
        boolean gef  = false;
        for (int k=0; k<bb.length; k++) {
          if (bb[k]==false) {
            if (r[k]==r[u]) {
              bb[k] = true;
              gef = true;
              break;
            }
            v++;
          }
          if (gef) break;
        }

        n += v*f;
        f*= (r.length-i);
      }

      return n;
    }

    /**
     * n! for n positions; 24 for the four used in setup().
     */
    public long maxAnzahl() {
      long n = 1;
      for (int i=0; i<reihenfolge.length; i++) {
        n*=i+1;
      }
      return n;
    }

    public void showAll() {
      long n = maxAnzahl();
      long nn=0;
      println("Stellen: " + reihenfolge.length);
      println("Anzahl Permutationen: "+n);
      for (; nn<n; nn++) {
        set(nn);
        print(nn+".: ");
        for (int i=0; i<reihenfolge.length; i++) {
          print(reihenfolge[i]+" ");
        }
        long nnn = getNumber(reihenfolge);
        print("n aus r errechnet: "+nnn);
        println();
      }
    }
  }

  /**
   * Processing requires fullScreen() to be called from settings().
   */
  public void settings() {
    fullScreen();
  }

  /**
   * Launches the sketch by class name, passing on any command-line arguments.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = {"MandalaMusicApp036_STANDALONE"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

  /**
   * Instruction text that draw() shows for the first ten seconds, each line centred.
   */
  String ANLEITUNG = "MANDALA MUSIC © copyright 2025 by Alex Example\n"+
    " Touch the screen to keep this page longer.\n"+ 
    " The aim is to create square frames consisting of\n"+ 
    "periodic number sequences.\n"+ 
    " Periodic number sequences are, for example: 1212\n"+ 
    "234234234234 11261126 and so on.\n"+ 
    " It makes sense to use parts of existing frames to save space.\n"+ 
    "Pressing three times NEXT shows an example.\n"+ 
    " NEXT switches between 10 memory locations for mandalas\n"+ 
    "of different sizes. \n"+ 
    " These can be deleted with CLEAR, saved with SAVE and\n"+ 
    "loaded with LOAD.\n"+ 
    " BACK deletes the last completed frame.\n"+ 
    " UPDATE changes the current figure to music\n"+ 
    " VIEW changes the display type: numbers, symbols,\n"+ 
    "piano roll, mandala. \n"+ 
    " Lower wheel: Tempo of the music, upper wheel: Factor when\n"+ 
    "transferring the frames to midi tones.\n"+ 
    " Colored wheel: Selection of the digit to be entered.\n"+ 
    " VOICES: Number of voices (1..4).\n"+ 
    "see also: author-site.example/author-site.example/25_UbiMus/02_Mandala_Music\n";
}
