// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

/**
 * Output channel i takes input channel mapping[i].
 */
public class ChannelMapper implements iConvertor {
  int[] mapping;
  double[] source;
  double[] sink;
  iConvertor successor;

  public ChannelMapper(int[] mapping) {
    this.mapping = mapping;
    sink = new double[mapping.length];
  }

  public void setSource(double[] source) {
    this.source = source;
  }

  public double[] getSink() {
    return sink;
  }

  public void registerSuccessor(iConvertor successor) {
    this.successor = successor;
  }

  public void step() {
    for (int i=0; i<sink.length; i++) sink[i] = source[mapping[i]];
    if (successor != null) successor.step();
  }
}
