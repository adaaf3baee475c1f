// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

/**
 * Collects buffer_size frames as interleaved 16-bit signed little-endian PCM, clipped to the
 * 16-bit range, and hands each full buffer on.
 */
public class Channel2Buffer implements iConvertor {
  double[] source;
  byte[] sink;
  int frame = 0;
  int buffer_size;
  iConvertor successor;

  public Channel2Buffer(int sample_rate, int buffer_size, int number_of_channels) {
    this.buffer_size = buffer_size;
    sink = new byte[buffer_size*number_of_channels*2];
  }

  public void setSource(double[] source) {
    this.source = source;
  }

  public byte[] getSink() {
    return sink;
  }

  public void registerSuccessor(iConvertor successor) {
    this.successor = successor;
  }

  public void step() {
    for (int c=0; c<source.length; c++) {
      long v = Math.round(source[c]*32767.0);
      if (v>32767) v = 32767;
      if (v<-32768) v = -32768;
      int inx = (frame*source.length+c)*2;
      sink[inx] = (byte)v;
      sink[inx+1] = (byte)(v>>8);
    }
    frame++;
    if (frame==buffer_size) {
      frame = 0;
      if (successor != null) successor.step();
    }
  }
}
