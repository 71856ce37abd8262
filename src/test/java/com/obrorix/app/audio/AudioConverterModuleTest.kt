package com.obrorix.app.audio

import com.PriraLin.app.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AudioConverterModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private val host = TestHost()
  private val converter = host.module<AudioConverterModule>()

  /**
   * Stderr is merged into the output, so a non-zero exit shows the tool's errors; the trimmed text
   * serves as a probe result.
   */
  private fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.reader().readText()
    assertEquals(output, 0, process.waitFor())
    return output.trim()
  }

  /** A second of tone in the given format, written under the given name. */
  private fun audio(name: String, vararg format: String) = File(folder.root, name).apply {
    run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", *format, path)
  }

  /**
   * ADTS is raw AAC without a container, the form the converter takes as input.
   */
  private fun aac(name: String = "voice.aac") = audio(name, "-c:a", "aac", "-f", "adts")

  private fun codec(file: File) = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "csv=p=0", file.path)

  @Test
  fun convertsAacToMp3BesideTheInput() {
    val input = aac()
    // voice.aac becomes voice.mp3 in the same folder, and the intermediate voice_temp.m4a must be
    // gone afterwards.
    val result = host.call { converter.convertAACToMP3(input.path, it) }
    assertEquals(File(folder.root, "voice.mp3").absolutePath, result.value)
    assertEquals("mp3", codec(File(result.value as String)))
    assertFalse(File(folder.root, "voice_temp.m4a").exists())

    val fromUri = host.call { converter.convertAACToMP3Kit("file://" + aac("uri.aac").path, it) }
    assertEquals("file://" + File(folder.root, "uri.mp3").absolutePath, fromUri.value)
  }

  @Test
  fun convertsAacToM4aByStreamCopy() {
    // The codec stays aac, so the audio is copied rather than re-encoded when it goes into the m4a
    // container.
    val result = host.call { converter.convertAACToM4A("file://" + aac().path, it) }
    val output = File(folder.root, "voice.m4a")
    assertEquals("file://" + output.absolutePath, result.value)
    assertEquals("aac", codec(output))
    assertTrue(run("ffprobe", "-v", "error", "-show_entries", "format=format_name", "-of", "csv=p=0", output.path).contains("m4a"))
  }

  @Test
  fun missingOrEmptyInputIsRejected() {
    val empty = folder.newFile("empty.aac")
    // A missing file and a zero-length file both reject, for each of the two conversions.
    for (path in listOf(File(folder.root, "missing.aac").path, empty.path)) {
      assertEquals("CONVERSION_ERROR", host.call { converter.convertAACToMP3(path, it) }.code)
      assertEquals("CONVERSION_ERROR", host.call { converter.convertAACToM4A(path, it) }.code)
    }
  }

  @Test
  fun inputThatTheRepackRefusesGoesThroughTheConverterFallback() {
    val wav = audio("wave.wav", "-f", "wav")
    // These are WAV bytes under an .aac name; the mp3 must still come out through the converter
    // fallback.
    val input = File(folder.root, "recording.aac").apply { writeBytes(wav.readBytes()) }
    val result = host.call { converter.convertAACToMP3(input.path, it) }
    assertEquals(File(folder.root, "recording.mp3").absolutePath, result.value)
    assertEquals("mp3", codec(File(result.value as String)))
  }

  @Test
  fun unreadableInputRejectsWithEveryStage() {
    val input = File(folder.root, "noise.aac").apply { writeText("not audio at all") }
    val mp3 = host.call { converter.convertAACToMP3(input.path, it) }
    assertEquals("CONVERSION_ERROR", mp3.code)
    // The message is expected to name each stage that failed: the FFmpegKit stage first, then the
    // converter fallback.
    assertTrue(mp3.message, mp3.message!!.startsWith("FFmpegKit failed (stage1: ") && "AndroidAudioConverter convert failed: " in mp3.message!!)

    val m4a = host.call { converter.convertAACToM4A(input.path, it) }
    assertEquals("CONVERSION_ERROR", m4a.code)
    assertTrue(m4a.message, m4a.message!!.startsWith("FFmpeg convert failed: "))
  }
}
