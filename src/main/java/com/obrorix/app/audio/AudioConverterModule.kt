package com.obrorix.app.audio

import android.util.Log
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.callback.ILoadCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler
import java.io.File

/**
 * Native module whose methods JavaScript calls with a file path and a promise; the module keeps no
 * per-call state in fields, so concurrent calls share only the companion flag and the files on
 * disk.
 */
class AudioConverterModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    companion object {
        /**
         * Shared by all instances of this module, so the libffmpeg binary load in convertInternal
         * is attempted until it succeeds once in the process.
         */
        private var isLoaded = false
    }

    /**
     * React Native registers the module under this string, so JavaScript reaches it as
     * NativeModules.AudioConverter.
     */
    override fun getName(): String {
        return "AudioConverter"
    }

    /**
     * Kept as a second entry point so callers using this name get the FFmpegKit pipeline.
     */
    @ReactMethod
    fun convertAACToMP3(inputPath: String, promise: Promise) {
        // Delegates to the FFmpegKit-based implementation
        convertAACToMP3Kit(inputPath, promise)
    }

    /**
     * Resolves with the MP3 path, or rejects with code CONVERSION_ERROR; validation failures
     * reject before this method returns, while every conversion outcome settles the promise later
     * from an asynchronous callback.
     */
    @ReactMethod
    fun convertAACToMP3Kit(inputPath: String, promise: Promise) {
        // Normalize input path (support file:// scheme)
        val shouldReturnFileURL = inputPath.startsWith("file://")
        val normalizedInput = if (shouldReturnFileURL) inputPath.removePrefix("file://") else inputPath

        val inputFile = File(normalizedInput)
        // An empty or missing input is rejected up front, so no FFmpeg session is ever started for
        // it.
        if (!inputFile.exists()) {
            promise.reject("CONVERSION_ERROR", "Input file does not exist at path: $inputPath")
            return
        }
        if (inputFile.length() == 0L) {
            promise.reject("CONVERSION_ERROR", "Input file is empty")
            return
        }

        // nameWithoutExtension drops only the last suffix, so "/d/a.b.aac" gives output
        // "/d/a.b.mp3" and temp file "/d/a.b_temp.m4a".
        val outputBase = File(inputFile.parentFile, inputFile.nameWithoutExtension).path
        val outputFile = File(outputBase + ".mp3")
        val tempAdtsFile = File(inputFile.parentFile, inputFile.nameWithoutExtension + "_temp.m4a")

        // Stale files are removed so the later "exists and non-empty" checks can only pass on
        // files written by this call.
        if (outputFile.exists()) outputFile.delete()
        if (tempAdtsFile.exists()) tempAdtsFile.delete()

        fun resolveSuccess() {
            val resultPath = if (shouldReturnFileURL) "file://${outputFile.absolutePath}" else outputFile.absolutePath
            promise.resolve(resultPath)
        }

        // Detail falls back from a non-blank message, to toString(), to "unknown error" when error
        // is null; the throwable is also passed on as the rejection cause.
        fun rejectWithDetail(prefix: String, error: Throwable?) {
            val detail = error?.message?.takeIf { it.isNotBlank() } ?: error?.toString() ?: "unknown error"
            promise.reject("CONVERSION_ERROR", "$prefix: $detail", error)
        }

        // Captured by the closures below and assigned just before each fallback starts, so
        // fallback errors can report why FFmpegKit failed.
        var ffmpegKitFailureDetail: String? = null

        // Converts the original input file, not the temp repack, and resolves with whatever file
        // the library reports, whose path may differ from outputFile.
        fun runAndroidAudioConverterFallback() {
            try {
                AndroidAudioConverter.with(context)
                    .setFile(inputFile)
                    .setFormat(AudioFormat.MP3)
                    .setCallback(object : IConvertCallback {
                        override fun onSuccess(convertedFile: File?) {
                            // A null, missing or zero-length result counts as failure even though
                            // the library reported success.
                            if (convertedFile != null && convertedFile.exists() && convertedFile.length() != 0L) {
                                val resultPath = if (shouldReturnFileURL) {
                                    "file://${convertedFile.absolutePath}"
                                } else {
                                    convertedFile.absolutePath
                                }
                                promise.resolve(resultPath)
                            } else {
                                promise.reject("CONVERSION_ERROR", "Converted mp3 not created or empty")
                            }
                        }

                        override fun onFailure(error: Exception?) {
                            val prefix = if (ffmpegKitFailureDetail == null) {
                                "AndroidAudioConverter convert failed"
                            } else {
                                "FFmpegKit failed ($ffmpegKitFailureDetail), AndroidAudioConverter convert failed"
                            }
                            rejectWithDetail(prefix, error)
                        }
                    })
                    .convert()
            } catch (e: Exception) {
                val prefix = if (ffmpegKitFailureDetail == null) {
                    "AndroidAudioConverter exception"
                } else {
                    "FFmpegKit failed ($ffmpegKitFailureDetail), AndroidAudioConverter exception"
                }
                rejectWithDetail(prefix, e)
            }
        }

        // Stage 1: repack ADTS AAC into an .m4a container without re-encoding
        val repackCommand = arrayOf("-y", "-hide_banner", "-loglevel", "error", "-i", inputFile.absolutePath, "-vn", "-c:a", "copy", "-bsf:a", "aac_adtstoasc", tempAdtsFile.absolutePath)
        // Returns at once; the lambda runs when the session ends, so the whole MP3 flow continues
        // inside nested callbacks.
        FFmpegKit.executeWithArgumentsAsync(repackCommand) { repackSession ->
            val repackRc = repackSession.returnCode
            // A zero return code alone is not trusted; the temp file must also exist and be
            // non-empty.
            val repackPassed = ReturnCode.isSuccess(repackRc) && tempAdtsFile.exists() && tempAdtsFile.length() > 0L
            if (!repackPassed) {
                // Returns the first argument that is neither null nor blank, e.g. (null, "  ",
                // "x") gives "x", and null if all are blank.
                fun firstNonBlank(vararg values: String?): String? {
                    for (value in values) {
                        if (!value.isNullOrBlank()) return value
                    }
                    return null
                }
                // Prefers the session log, then the failure stack trace, then the raw return code,
                // e.g. "rc=null" when no code was recorded.
                val stage1Detail = firstNonBlank(
                    repackSession.output,
                    repackSession.failStackTrace
                ) ?: "rc=${repackRc ?: "null"}"
                ffmpegKitFailureDetail = "stage1: $stage1Detail"
                Log.e("AudioConverter", "FFmpegKit stage1 (repack) failed: $stage1Detail")
                // The library is loaded only when it reports not loaded yet; a load failure
                // rejects directly, without a conversion attempt.
                if (AndroidAudioConverter.isLoaded()) {
                    runAndroidAudioConverterFallback()
                } else {
                    AndroidAudioConverter.load(context, object : ILoadCallback {
                        override fun onSuccess() {
                            runAndroidAudioConverterFallback()
                        }

                        override fun onFailure(error: Exception) {
                            val prefix = "FFmpegKit stage1 failed and AndroidAudioConverter load failed"
                            rejectWithDetail(prefix, error)
                        }
                    })
                }
                // Leaves only this lambda, so stage 2 is never started after a failed repack.
                return@executeWithArgumentsAsync
            }

            // Stage 2: encode to MP3 via libmp3lame, fallback to libshine
            val encodeCommandPrimary = arrayOf("-y", "-hide_banner", "-loglevel", "error", "-i", tempAdtsFile.absolutePath, "-vn", "-map", "0:a:0", "-c:a", "libmp3lame", "-q:a", "2", "-f", "mp3", outputFile.absolutePath)
            // "-map 0:a:0" keeps only the first audio stream, and "-q:a 2" asks for
            // variable-bitrate quality level 2.
            FFmpegKit.executeWithArgumentsAsync(encodeCommandPrimary) { primarySession ->
                val primaryRc = primarySession.returnCode
                val primaryPassed = ReturnCode.isSuccess(primaryRc) && outputFile.exists() && outputFile.length() > 0L
                if (primaryPassed) {
                    // success with primary encoder
                    if (tempAdtsFile.exists()) tempAdtsFile.delete()
                    resolveSuccess()
                    return@executeWithArgumentsAsync
                }

                val encodeCommandFallback = arrayOf("-y", "-hide_banner", "-loglevel", "error", "-i", tempAdtsFile.absolutePath, "-vn", "-map", "0:a:0", "-c:a", "libshine", "-q:a", "2", "-f", "mp3", outputFile.absolutePath)
                // Writes to the same output path; "-y" lets it overwrite a partial file left by
                // the failed libmp3lame attempt.
                FFmpegKit.executeWithArgumentsAsync(encodeCommandFallback) { fallbackSession ->
                    val fallbackRc = fallbackSession.returnCode
                    val fallbackPassed = ReturnCode.isSuccess(fallbackRc) && outputFile.exists() && outputFile.length() > 0L
                    // The temp file is removed whichever way the fallback ends, since the next
                    // step, if any, reads the original input.
                    if (tempAdtsFile.exists()) tempAdtsFile.delete()

                    if (fallbackPassed) {
                        resolveSuccess()
                    } else {
                        fun firstNonBlank(vararg values: String?): String? {
                            for (value in values) {
                                if (!value.isNullOrBlank()) return value
                            }
                            return null
                        }

                        // Both encoder attempts are summarised so the final error shows why each
                        // one failed.
                        val stage2Detail = firstNonBlank(
                            primarySession.output,
                            primarySession.failStackTrace
                        ) ?: "rc=${primaryRc ?: "null"}"
                        val fallbackDetail = firstNonBlank(
                            fallbackSession.output,
                            fallbackSession.failStackTrace
                        ) ?: "rc=${fallbackRc ?: "null"}"
                        ffmpegKitFailureDetail = "stage2: $stage2Detail, fallback: $fallbackDetail"
                        Log.e("AudioConverter", "FFmpegKit encode failed: $ffmpegKitFailureDetail")
                        // Same load-then-convert sequence as after stage 1, with an error prefix
                        // naming stage 2.
                        if (AndroidAudioConverter.isLoaded()) {
                            runAndroidAudioConverterFallback()
                        } else {
                            AndroidAudioConverter.load(context, object : ILoadCallback {
                                override fun onSuccess() {
                                    runAndroidAudioConverterFallback()
                                }

                                override fun onFailure(error: Exception) {
                                    val prefix = "FFmpegKit stage2 failed and AndroidAudioConverter load failed"
                                    rejectWithDetail(prefix, error)
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the legacy libffmpeg path with a single stream-copy step, so the audio is never
     * re-encoded.
     */
    @ReactMethod
    fun convertAACToM4A(inputPath: String, promise: Promise) {
        // Force output to .m4a (stream copy without re-encoding)
        convertInternal(inputPath, promise, ".m4a")
    }

    /**
     * A targetExt of ".mp3" in any letter case runs repack then encode; any other extension is a
     * single stream copy straight to outputBase + targetExt.
     */
    private fun convertInternal(inputPath: String, promise: Promise, targetExt: String) {
        // Normalize input path (support file:// scheme)
        val shouldReturnFileURL = inputPath.startsWith("file://")
        val normalizedInput = if (shouldReturnFileURL) inputPath.removePrefix("file://") else inputPath

        val inputFile = File(normalizedInput)
        if (!inputFile.exists()) {
            promise.reject("CONVERSION_ERROR", "Input file does not exist at path: $inputPath")
            return
        }
        if (inputFile.length() == 0L) {
            promise.reject("CONVERSION_ERROR", "Input file is empty")
            return
        }

        val outputBase = File(inputFile.parentFile, inputFile.nameWithoutExtension).path
        val outputFile = File(outputBase + targetExt)

        // If output already exists, remove it
        if (outputFile.exists()) {
            outputFile.delete()
        }

        // loadBinary is called only while isLoaded is false; its success arrives in a callback,
        // and only an exception thrown synchronously rejects here.
        val ffmpeg: FFmpeg = FFmpeg.getInstance(context)
        if (!isLoaded) {
            try {
                // isLoaded becomes true only when the load reports success, so a failed load is
                // tried again by the next call.
                ffmpeg.loadBinary(object : LoadBinaryResponseHandler() {
                    override fun onSuccess() {
                        isLoaded = true
                    }
                })
            } catch (e: Exception) {
                promise.reject("CONVERSION_ERROR", "Failed to load FFmpeg: ${e.message}", e)
                return
            }
        }

        // Handles the first command; onSuccess either resolves a direct copy or starts MP3
        // encoding from the temp file.
        val callback = object : ExecuteBinaryResponseHandler() {
            override fun onProgress(message: String?) {
                Log.d("AudioConverter", "FFmpeg progress (stage1): ${message ?: ""}")
            }

            override fun onSuccess(message: String?) {
                // Case-insensitive, so ".MP3" also takes the encoding branch.
                val shouldEncodeToMp3 = targetExt.equals(".mp3", ignoreCase = true)
                if (!shouldEncodeToMp3) {
                    val outPath = if (shouldReturnFileURL) "file://${outputFile.absolutePath}" else outputFile.absolutePath
                    Log.i("AudioConverter", "Stage1 success (m4a). outSize=${outputFile.length()}")
                    promise.resolve(outPath)
                    return
                }

                // Stage 2: encode AAC -> MP3 (try libmp3lame first, then libshine)
                val tempAdtsFile = File(inputFile.parentFile, inputFile.nameWithoutExtension + "_temp.m4a")
                // A successful stage 1 that left no usable temp file is treated as failure before
                // any encoder runs.
                if (!tempAdtsFile.exists() || tempAdtsFile.length() == 0L) {
                    promise.reject("CONVERSION_ERROR", "Temp m4a not created or empty")
                    return
                }
                val cmdEncodePrimary = arrayOf(
                    "-y",
                    "-hide_banner",
                    "-loglevel",
                    "error",
                    "-i",
                    tempAdtsFile.absolutePath,
                    "-vn",
                    "-c:a",
                    "libmp3lame",
                    "-q:a",
                    "2",
                    "-f",
                    "mp3",
                    "-map",
                    "0:a:0",
                    outputFile.absolutePath
                )
                try {
                    Log.i("AudioConverter", "FFmpeg exec (encode): ${cmdEncodePrimary.joinToString(" ")}")
                    ffmpeg.execute(cmdEncodePrimary, object : ExecuteBinaryResponseHandler() {
                        override fun onProgress(message: String?) {
                            Log.d("AudioConverter", "FFmpeg progress (encode): ${message ?: ""}")
                        }

                        override fun onSuccess(message: String?) {
                            // cleanup temp
                            if (tempAdtsFile.exists()) tempAdtsFile.delete()
                            val outPath = if (shouldReturnFileURL) "file://${outputFile.absolutePath}" else outputFile.absolutePath
                            Log.i("AudioConverter", "Encode success. outSize=${outputFile.length()}")
                            promise.resolve(outPath)
                        }

                        // A failed primary encode tries libshine with the same arguments apart
                        // from the codec.
                        override fun onFailure(message: String?) {
                            // try fallback libshine
                            val cmdEncodeFallback = arrayOf(
                                "-y",
                                "-hide_banner",
                                "-loglevel",
                                "error",
                                "-i",
                                tempAdtsFile.absolutePath,
                                "-vn",
                                "-c:a",
                                "libshine",
                                "-q:a",
                                "2",
                                "-f",
                                "mp3",
                                "-map",
                                "0:a:0",
                                outputFile.absolutePath
                            )
                            try {
                                Log.w("AudioConverter", "FFmpeg exec (fallback encode): ${cmdEncodeFallback.joinToString(" ")}")
                                ffmpeg.execute(cmdEncodeFallback, object : ExecuteBinaryResponseHandler() {
                                    override fun onProgress(message: String?) {
                                        Log.d("AudioConverter", "FFmpeg progress (fallback): ${message ?: ""}")
                                    }

                                    override fun onSuccess(msg: String?) {
                                        if (tempAdtsFile.exists()) tempAdtsFile.delete()
                                        val outPath = if (shouldReturnFileURL) "file://${outputFile.absolutePath}" else outputFile.absolutePath
                                        Log.i("AudioConverter", "Fallback encode success. outSize=${outputFile.length()}")
                                        promise.resolve(outPath)
                                    }

                                    override fun onFailure(msg: String?) {
                                        // The temp file is deleted on every fallback outcome,
                                        // success, failure or exception.
                                        if (tempAdtsFile.exists()) tempAdtsFile.delete()
                                        Log.e("AudioConverter", "Fallback encode failed: ${msg ?: ""}")
                                        // "message" here is the primary encoder's failure text
                                        // from the enclosing handler, so it is preferred and the
                                        // fallback's own text is used only when it is null.
                                        promise.reject("CONVERSION_ERROR", "FFmpeg encode failed: ${message ?: msg ?: "unknown error"}")
                                    }
                                })
                            } catch (e: Exception) {
                                if (tempAdtsFile.exists()) tempAdtsFile.delete()
                                Log.e("AudioConverter", "Fallback encode exception: ${e.message}")
                                promise.reject("CONVERSION_ERROR", "Failed to execute FFmpeg (fallback): ${e.message}", e)
                            }
                        }
                    })
                } catch (e: Exception) {
                    if (tempAdtsFile.exists()) tempAdtsFile.delete()
                    Log.e("AudioConverter", "Encode exception: ${e.message}")
                    promise.reject("CONVERSION_ERROR", "Failed to execute FFmpeg: ${e.message}", e)
                }
            }

            override fun onFailure(message: String?) {
                Log.e("AudioConverter", "Stage1 failed: ${message ?: ""}")
                promise.reject("CONVERSION_ERROR", "FFmpeg convert failed: ${message ?: "unknown error"}")
            }
        }

        // Decides whether stage 1 writes the temp container (MP3 target) or the final file
        // directly (any other target).
        val shouldUseTwoStep = targetExt.equals(".mp3", ignoreCase = true)
        val tempAdts = File(inputFile.parentFile, inputFile.nameWithoutExtension + "_temp.m4a")
        // Both branches repack with "aac_adtstoasc" and stream copy; they differ only in the
        // destination, so a ".m4a" target ends right after this command.
        val cmdStage1 = if (shouldUseTwoStep) {
            // Stage 1: repack ADTS AAC into a temporary .m4a container
            if (tempAdts.exists()) tempAdts.delete()
            arrayOf(
                "-y",
                "-hide_banner",
                "-loglevel",
                "error",
                "-i",
                inputFile.absolutePath,
                "-vn",
                "-c:a",
                "copy",
                "-bsf:a",
                "aac_adtstoasc",
                tempAdts.absolutePath
            )
        } else {
            // Direct output (e.g., if targetExt is .m4a)
            arrayOf(
                "-y",
                "-hide_banner",
                "-loglevel",
                "error",
                "-i",
                inputFile.absolutePath,
                "-vn",
                "-c:a",
                "copy",
                "-bsf:a",
                "aac_adtstoasc",
                outputFile.absolutePath
            )
        }

        try {
            Log.i("AudioConverter", "FFmpeg exec (stage1): ${cmdStage1.joinToString(" ")}")
            // Rejection here covers only a failure to start the command; results of a started
            // command arrive through callback.
            ffmpeg.execute(cmdStage1, callback)
        } catch (e: Exception) {
            Log.e("AudioConverter", "Execute exception: ${e.message}")
            promise.reject("CONVERSION_ERROR", "Failed to execute FFmpeg: ${e.message}", e)
        }
    }
}
