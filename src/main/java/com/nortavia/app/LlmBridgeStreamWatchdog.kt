package com.nortavia.app

// ── Streaming inference watchdog ────────────────────────────────────────────
internal suspend fun LlmBridge.watchStreamInference(inferenceTimeoutMs: Long, jsCallbackName: String) {
    // The warning fires after 60 s even when the total timeout is shorter.
    kotlinx.coroutines.delay(60_000L)
    // First checkpoint: warn if native code hasn't started producing tokens
    _jsLog("llmFetchStream: ⚠ WATCHDOG: 60s elapsed with no token from native code")
    // Wait out the rest of the timeout
    kotlinx.coroutines.delay(inferenceTimeoutMs - 60_000L)
    _jsLog("llmFetchStream: ⚠ TIMEOUT: ${inferenceTimeoutMs / 1000}s — cancelling inference")
    android.util.Log.w("LlmBridge", "llmFetchStream: inference timeout after ${inferenceTimeoutMs}ms")
    inference.cancel()
    // Deliver error via streaming callback
    val escMsg = "Inference timed out after ${inferenceTimeoutMs / 1000}s. Try a shorter input or a smaller model."
    // The error goes through the streaming callback, not _jsCallback, with unescaped quotes.
    _streamCallback(jsCallbackName, "{\"error\":\"$escMsg\"}")
}
