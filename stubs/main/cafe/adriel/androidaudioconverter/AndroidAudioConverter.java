/*
 * Stand-in for AndroidAudioConverter (cafe.adriel, not served), which wraps an Android ffmpeg build:
 * runs Debian's ffmpeg as a process instead. Only the members that the app calls.
 */
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;
import standin.ffmpeg.FfmpegProcess;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class AndroidAudioConverter {
  private static volatile boolean loaded;

  private File audioFile;
  private AudioFormat format;
  private IConvertCallback callback;

  private AndroidAudioConverter() {}

  public static boolean isLoaded() {
    return loaded;
  }

  /**
   * The context is ignored, and the callback runs at once on the calling thread. Loading succeeds
   * only when FfmpegProcess reports that the ffmpeg executable can run, instead of the library
   * loading its bundled Android ffmpeg binary.
   */
  public static void load(Context context, ILoadCallback callback) {
    if (FfmpegProcess.available()) {
      loaded = true;
      callback.onSuccess();
    } else {
      callback.onFailure(new IOException("ffmpeg cannot run: " + FfmpegProcess.EXECUTABLE));
    }
  }

  public static AndroidAudioConverter with(Context context) {
    return new AndroidAudioConverter();
  }

  public AndroidAudioConverter setFile(File audioFile) {
    this.audioFile = audioFile;
    return this;
  }

  public AndroidAudioConverter setFormat(AudioFormat format) {
    this.format = format;
    return this;
  }

  public AndroidAudioConverter setCallback(IConvertCallback callback) {
    this.callback = callback;
    return this;
  }

  /** Writes the file beside the input, its extension that of the format, in the background. */
  public void convert() {
    if (!loaded) {
      callback.onFailure(new Exception("FFmpeg not loaded"));
      return;
    }
    if (audioFile == null || !audioFile.exists()) {
      callback.onFailure(new IOException("File not exists"));
      return;
    }
    String name = audioFile.getName();
    int dot = name.lastIndexOf('.');
    String base = dot < 0 ? name : name.substring(0, dot);
    File converted = new File(audioFile.getParentFile(), base + "." + format.getFormat());
    FfmpegProcess.BACKGROUND.execute(() -> {
      try {
        FfmpegProcess result = FfmpegProcess.run(
            List.of("-y", "-hide_banner", "-loglevel", "error", "-i", audioFile.getPath(), converted.getPath()), line -> { });
        if (result.exitCode == 0) {
          callback.onSuccess(converted);
        } else {
          callback.onFailure(new IOException(result.output.trim()));
        }
      } catch (Exception e) {
        callback.onFailure(e);
      }
    });
  }
}
