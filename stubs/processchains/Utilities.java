// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

public class Utilities {
  /**
   * Equal temperament with midi 69 at 440 Hz.
   */
  public static double midi2Frequency(double midi) {
    return 440.0*Math.pow(2.0, (midi-69.0)/12.0);
  }
}
