/* Stand-in for FFmpegKit's return code (see FFmpegKit): ffmpeg's exit code. */
package com.arthenica.ffmpegkit;

public class ReturnCode {
  private final int value;

  public ReturnCode(int value) {
    this.value = value;
  }

  public static boolean isSuccess(ReturnCode returnCode) {
    return returnCode != null && returnCode.value == 0;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
