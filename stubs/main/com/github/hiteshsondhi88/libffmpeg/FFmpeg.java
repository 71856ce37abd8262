/*
 * Stand-in for libffmpeg (com.writingminds:FFmpegAndroid), which runs an Android ffmpeg binary from
 * its assets that cannot run here: runs Debian's ffmpeg as a process instead. Only the members that
 * the app calls.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import standin.ffmpeg.FfmpegProcess;
import java.util.Arrays;

public class FFmpeg {
  private static FFmpeg instance;

  private FFmpeg() {}

  public static synchronized FFmpeg getInstance(Context context) {
    if (instance == null) {
      instance = new FFmpeg();
    }
    return instance;
  }

  /** Reports whether an ffmpeg binary can run. */
  public void loadBinary(LoadBinaryResponseHandler handler) {
    handler.onStart();
    if (FfmpegProcess.available()) {
      handler.onSuccess();
    } else {
      handler.onFailure();
    }
    handler.onFinish();
  }

  /** Runs ffmpeg in the background: onProgress for each line it prints, then onSuccess or onFailure. */
  public void execute(String[] command, ExecuteBinaryResponseHandler handler) {
    handler.onStart();
    FfmpegProcess.BACKGROUND.execute(() -> {
      try {
        FfmpegProcess result = FfmpegProcess.run(Arrays.asList(command), handler::onProgress);
        if (result.exitCode == 0) {
          handler.onSuccess(result.output);
        } else {
          handler.onFailure(result.output);
        }
      } catch (Exception e) {
        handler.onFailure(e.toString());
      }
      handler.onFinish();
    });
  }
}
