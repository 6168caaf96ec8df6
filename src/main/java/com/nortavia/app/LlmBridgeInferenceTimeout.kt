package com.nortavia.app

// ── Inference timeout watchdog ────────────────────────────────────────────────
internal suspend fun LlmBridge.watchInferenceTimeout(inferenceTimeoutMs: Long, jsCallbackName: String, request: kotlinx.coroutines.Job) {
    // Delay is cancellable; if this coroutine is cancelled before the timeout, nothing below runs
    // and inference is left alone.
    kotlinx.coroutines.delay(inferenceTimeoutMs)
    // Timeout reached: end the request first, so a generation still waiting does not start and a
    // late result is never delivered, then cancel the in-flight native inference
    request.cancel()
    _jsLog("llmFetchAsync: ⚠ TIMEOUT: ${inferenceTimeoutMs / 1000}s elapsed — cancelling inference")
    android.util.Log.w("LlmBridge", "llmFetchAsync: inference timeout after ${inferenceTimeoutMs}ms")
    inference.cancel()
    // Deliver error back to JS
    val timeoutError = "{\"success\":false,\"status\":0,\"error\":\"Inference timed out after ${inferenceTimeoutMs / 1000}s. Try a shorter input or a smaller model.\"}"
    _jsCallback(jsCallbackName, timeoutError)
}
