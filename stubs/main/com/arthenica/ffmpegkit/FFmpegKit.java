/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit, not served): runs Debian's ffmpeg as a process.
 * Only the members that the app calls.
 */
package com.arthenica.ffmpegkit;

import standin.ffmpeg.FfmpegProcess;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public final class FFmpegKit {
  private FFmpegKit() {}

  /** Runs ffmpeg with these arguments on a background thread, then calls back. */
  public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback) {
    FFmpegSession session = new FFmpegSession();
    FfmpegProcess.BACKGROUND.execute(() -> {
      try {
        FfmpegProcess result = FfmpegProcess.run(Arrays.asList(arguments), line -> { });
        session.complete(new ReturnCode(result.exitCode), result.output, null);
      } catch (Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        session.complete(null, "", trace.toString());
      }
      completeCallback.apply(session);
    });
    return session;
  }
}
