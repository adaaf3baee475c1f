// Stand-in for the processchains audio library, written for this sketch from its calls.
package processchains;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * End of the chain: writes each buffer to the default Java Sound output line. The write blocks
 * while the line is full, which paces the whole chain in real time.
 */
public class Soundcard implements iConvertor {
  byte[] source;
  SourceDataLine line;

  public Soundcard(int sample_rate, int buffer_size, int number_of_channels) {
    AudioFormat format = new AudioFormat(sample_rate, 16, number_of_channels, true, false);
    try {
      line = AudioSystem.getSourceDataLine(format);
      line.open(format, buffer_size*number_of_channels*2*4);
    } catch (LineUnavailableException e) {
      throw new IllegalStateException("no sound output line", e);
    }
    line.start();
  }

  public void setSource(byte[] source) {
    this.source = source;
  }

  public void registerSuccessor(iConvertor successor) {
  }

  public void step() {
    line.write(source, 0, source.length);
  }
}
