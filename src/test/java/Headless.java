import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;

/**
 * The sketch without a window: its files go to dir, its drawing to an offscreen 1280×800 image,
 * and every datagram it hears is also kept in heard.
 */
public class Headless extends MandalaMusicApp036_STANDALONE {
  LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();

  public Headless(File dir) throws Exception {
    Field f = PApplet.class.getDeclaredField("sketchPath");
    f.setAccessible(true);
    f.set(this, dir.getAbsolutePath());
  }

  /**
   * Runs the sketch's own setup() on an offscreen image in place of the full screen.
   */
  public void start() {
    width = 1280;
    height = 800;
    g = new PGraphicsJava2D();
    g.setParent(this);
    g.setSize(width, height);
    g.beginDraw();
    surface = new PSurfaceNone(g);
    setup();
  }

  public void receive(byte[] data, String ip, int port) {
    heard.add(new String(data));
    super.receive(data, ip, port);
  }

  /**
   * What r prints to System.out while it runs.
   */
  static String printed(Runnable r) {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      r.run();
    } finally {
      System.setOut(out);
    }
    return b.toString();
  }
}
