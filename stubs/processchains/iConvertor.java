// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

/**
 * One stage of the audio chain. step() turns the stage's source into its sink and hands on to the
 * successor it was registered with.
 */
public interface iConvertor {
  void registerSuccessor(iConvertor successor);
  void step();
}
