/* Stand-in for FFmpegKit's session (see FFmpegKit): the outcome of one ffmpeg run. */
package com.arthenica.ffmpegkit;

public class FFmpegSession {
  private volatile ReturnCode returnCode;
  private volatile String output = "";
  private volatile String failStackTrace;

  void complete(ReturnCode returnCode, String output, String failStackTrace) {
    this.returnCode = returnCode;
    this.output = output;
    this.failStackTrace = failStackTrace;
  }

  /** Null while running, or when ffmpeg could not be started. */
  public ReturnCode getReturnCode() {
    return returnCode;
  }

  /** All that ffmpeg printed. */
  public String getOutput() {
    return output;
  }

  /** The stack trace of the exception that stopped ffmpeg from running, or null. */
  public String getFailStackTrace() {
    return failStackTrace;
  }
}
