// Stand-in for the processchains audio library, written for this sketch from its calls.
// Its only sample, sine69.wav, is a generated placeholder tone at midi 69.
package processchains.wavfiles;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import processing.core.PApplet;

/**
 * Reads WAV files as {left[], right[]} in -1..1 at the asked sample rate: mono goes to both sides,
 * another file rate is resampled linearly, and the two floats scale left and right.
 */
public class WavLoader {
  PApplet pap;

  /**
   * One entry per instrument: file prefix, then the midi number of each sample; the file is
   * prefix + midi + ".wav".
   */
  public String[][] available_wav_files = {
    {"sine", "69"},
    {"sine", "69"},
    {"sine", "69"},
    {"sine", "69"}
  };

  public WavLoader(PApplet pap) {
    this.pap = pap;
  }

  public float[][] loadWavFromLib(String name, float left, float right, int sample_rate) {
    return loadWavFromLib(name, left, right, sample_rate, Integer.MAX_VALUE);
  }

  public float[][] loadWavFromLib(String name, float left, float right, int sample_rate, int max_samples) {
    return read(name, WavLoader.class.getResourceAsStream(name), left, right, sample_rate, max_samples);
  }

  public float[][] loadWav(String name, float left, float right, int sample_rate) {
    return read(name, pap.createInput(name), left, right, sample_rate, Integer.MAX_VALUE);
  }

  float[][] read(String name, InputStream in, float left, float right, int sample_rate, int max_samples) {
    if (in == null) throw new IllegalArgumentException("no such wav file: "+name);
    try {
      AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      AudioFormat f = ais.getFormat();
      int ch = f.getChannels();
      AudioFormat pcm = new AudioFormat(f.getSampleRate(), 16, ch, true, false);
      byte[] b = AudioSystem.getAudioInputStream(pcm, ais).readAllBytes();
      int n = b.length/(2*ch);
      double ratio = f.getSampleRate()/sample_rate;
      int len = (int)Math.min(max_samples, Math.floor((n-1)/ratio)+1);
      float[][] w = new float[2][len];
      for (int i=0; i<len; i++) {
        double pos = i*ratio;
        int p = (int)pos;
        int q = Math.min(p+1, n-1);
        double a = pos-p;
        for (int side=0; side<2; side++) {
          int c = Math.min(side, ch-1);
          double v = (1.0-a)*sample(b, p, c, ch)+a*sample(b, q, c, ch);
          w[side][i] = (float)(v*(side==0 ? left : right));
        }
      }
      return w;
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot read wav file: "+name, e);
    }
  }

  static double sample(byte[] b, int frame, int c, int ch) {
    int inx = (frame*ch+c)*2;
    return (short)((b[inx]&0xff)|(b[inx+1]<<8))/32768.0;
  }
}
