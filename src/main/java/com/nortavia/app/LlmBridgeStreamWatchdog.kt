package com.nortavia.app

// ── Streaming inference watchdog ────────────────────────────────────────────
internal suspend fun LlmBridge.watchStreamInference(inferenceTimeoutMs: Long, jsCallbackName: String, request: kotlinx.coroutines.Job) {
    // The warning fires after 60 s, or at the timeout when that is shorter.
    val warnAfterMs = minOf(60_000L, inferenceTimeoutMs)
    kotlinx.coroutines.delay(warnAfterMs)
    // First checkpoint: warn if native code hasn't started producing tokens
    _jsLog("llmFetchStream: ⚠ WATCHDOG: ${warnAfterMs / 1000}s elapsed with no token from native code")
    // Wait out the rest of the timeout
    kotlinx.coroutines.delay(inferenceTimeoutMs - warnAfterMs)
    // End the request first, so a generation still waiting does not start afterwards
    request.cancel()
    _jsLog("llmFetchStream: ⚠ TIMEOUT: ${inferenceTimeoutMs / 1000}s — cancelling inference")
    android.util.Log.w("LlmBridge", "llmFetchStream: inference timeout after ${inferenceTimeoutMs}ms")
    inference.cancel()
    // Deliver error via streaming callback
    val escMsg = "Inference timed out after ${inferenceTimeoutMs / 1000}s. Try a shorter input or a smaller model."
    // The error goes through the streaming callback, not _jsCallback, with unescaped quotes.
    _streamCallback(jsCallbackName, "{\"error\":\"$escMsg\"}")
}
