package com.nortavia.app

import unnamed.Logger

// ── Idle unload ──
// Run from the idle runnable's coroutine once the bridge has been idle.
internal suspend fun LlmBridge.unloadIdleInference() {
    try {
        inference.unload()
    } catch (e: Exception) {
        // A failed unload is only logged, never rethrown, so the idle coroutine ends normally and
        // callers are not disturbed.
        Logger.logJoined("Idle unload failed: ", e.message, "LlmBridge")
    }
}
