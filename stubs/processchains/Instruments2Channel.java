// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

/**
 * Head of the chain. Once it has its instruments it runs on its own thread: each frame it steps
 * every instrument, sums their sinks channel by channel into its own sink and hands on to its
 * successor. The successor's blocking at the end of the chain sets the pace.
 */
public class Instruments2Channel implements iConvertor, Runnable {
  Instrument[] source;
  double[] sink;
  volatile iConvertor successor;

  public Instruments2Channel(int sample_rate, int buffer_size, int number_of_channels) {
    sink = new double[number_of_channels];
  }

  public void setSource(Instrument[] source) {
    this.source = source;
    Thread t = new Thread(this, "Instruments2Channel");
    t.setDaemon(true);
    t.start();
  }

  public double[] getSink() {
    return sink;
  }

  public void registerSuccessor(iConvertor successor) {
    this.successor = successor;
  }

  public void run() {
    while (true) {
      if (successor == null) Thread.yield();
      else step();
    }
  }

  public void step() {
    for (int c=0; c<sink.length; c++) sink[c] = 0.0;
    for (int i=0; i<source.length; i++) {
      source[i].step();
      double[] s = source[i].getSink();
      for (int c=0; c<sink.length; c++) sink[c] += s[c];
    }
    successor.step();
  }
}
