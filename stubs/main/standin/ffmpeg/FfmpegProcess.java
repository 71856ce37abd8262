/*
 * Part of the ffmpeg wrapper stand-ins (FFmpegKit, libffmpeg, AndroidAudioConverter): runs Debian's
 * ffmpeg as a process, the work that each wrapper's own Android binary does on a device.
 */
package standin.ffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class FfmpegProcess {
  /** Debian's ffmpeg, found on the PATH. */
  public static final String EXECUTABLE = "ffmpeg";

  /** Wrapper callbacks run here, off the caller's thread, as on a device. */
  public static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "ffmpeg");
    thread.setDaemon(true);
    return thread;
  });

  public final int exitCode;
  public final String output;

  private FfmpegProcess(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  /** Runs ffmpeg with these arguments, handing each line it prints (stdout and stderr) to onLine. */
  public static FfmpegProcess run(List<String> arguments, Consumer<String> onLine) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>();
    command.add(EXECUTABLE);
    command.addAll(arguments);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getOutputStream().close();
    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        output.append(line).append('\n');
        onLine.accept(line);
      }
    }
    return new FfmpegProcess(process.waitFor(), output.toString());
  }

  /** Whether the ffmpeg executable runs at all. */
  public static boolean available() {
    try {
      return run(List.of("-version"), line -> { }).exitCode == 0;
    } catch (IOException | InterruptedException e) {
      return false;
    }
  }
}
