/* Stand-in for AndroidAudioConverter's formats (see AndroidAudioConverter): the one the app asks for. */
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
  MP3;

  /** The file extension, which ffmpeg also takes the output format from. */
  public String getFormat() {
    return name().toLowerCase(java.util.Locale.ROOT);
  }
}
