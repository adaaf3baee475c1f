// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

/**
 * A sound source. step() makes one sample frame, which getSink() then holds, one value per
 * channel. setSource() takes the target volume of each channel.
 */
public abstract class Instrument {
  public abstract double[] getSink();
  public abstract void setSource(double[] source);
  public abstract void step();
}
