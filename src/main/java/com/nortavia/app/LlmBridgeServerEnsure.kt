package com.nortavia.app

import com.nortavia.app.LlmBridge.Companion.DEFAULT_CTX_SIZE
import com.nortavia.app.LlmBridge.Companion.MAX_CTX_SIZE
import com.nortavia.app.LlmBridge.Companion.MIN_CTX_SIZE
import com.nortavia.app.LlmBridge.Companion.MIN_KV_BUDGET_MB
import com.nortavia.app.LlmBridge.Companion.SAFETY_BUFFER_HIGH_RAM_MB
import com.nortavia.app.LlmBridge.Companion.SAFETY_BUFFER_LOW_RAM_MB

// ── Server ensure ────────────────────────────
@Suppress("MagicNumber") // Context boundaries 2048-8192
internal suspend fun LlmBridge.ensureServerAsync(ctxSize: String?, modelPath: String, jsCallbackName: String) {
    // Parse context size, falling back to 4096
    val parsedCtx = try {
        ctxSize?.toIntOrNull() ?: DEFAULT_CTX_SIZE
    } catch (e: Exception) {
        DEFAULT_CTX_SIZE
    }
    try {
        // Clamp context size to safety limits
        val requestedCtx = parsedCtx.coerceIn(MIN_CTX_SIZE, MAX_CTX_SIZE)
        android.util.Log.i("LlmBridge", "[async] raw ctxSize from JS='$ctxSize', parsedCtx=$parsedCtx, requestedCtx=$requestedCtx, MAX_CTX_SIZE=$MAX_CTX_SIZE")

        val modelFile = java.io.File(modelPath)

        // mmprojPath may be null (models without a multimodal projection file).
        var mmprojPath = getMmprojPath()
        val mmprojFile = mmprojPath?.let { java.io.File(it) }

        // Dynamic context clamping based on available memory
        val modelMb = modelFile.length() / 1048576L
        val mmprojMb = mmprojFile?.takeIf { it.exists() }?.length()?.let { it / 1048576L } ?: 0L
        val (totalMb, availableMb) = getDeviceMemoryMB()
        // KV cache budget: available RAM minus a safety reserve and the estimated
        // overhead of model, mmproj and compute buffers.
        val kvOverheadMb = ((modelMb + mmprojMb) * 0.65).toLong() + 256
        // Scale safety reserve by device size
        val safetyReserveMb = if (totalMb <= 8192L) SAFETY_BUFFER_LOW_RAM_MB else SAFETY_BUFFER_HIGH_RAM_MB
        // Example: a 4000 MB model with no mmproj gives an overhead of 4000 × 0.65 + 256 = 2856.
        // With 6000 MB available on an 8000 MB device, the reserve is 800 and the budget is 2344.
        // The budget can go negative.
        val kvBudgetMb = availableMb - safetyReserveMb - kvOverheadMb

        // Log whether the mmproj file was found on disk; load without it when missing.
        if (mmprojPath != null) {
            val mmprojExists = mmprojFile?.exists() == true
            val mmprojSizeMb = if (mmprojExists) mmprojFile!!.length() / 1_048_576L else 0L
            android.util.Log.i("LlmBridge", "[async] mmproj path=$mmprojPath, exists=$mmprojExists, size=${mmprojSizeMb}MB")
            _jsLog("mmproj found=$mmprojExists, path=$mmprojPath, size=${mmprojSizeMb}MB")
            if (!mmprojExists) {
                // A configured but missing mmproj file is dropped, so the model loads text-only
                // instead of failing.
                mmprojPath = null
            }
        } else {
            // Log when no mmproj is configured
            val modelId = getSelectedModelId()
            android.util.Log.i("LlmBridge", "[async] No mmproj for model $modelId")
            _jsLog("No mmproj for model $modelId")
            mmprojPath = null
        }

        // Use a fixed safe minimum context of 2048 for critically low memory.
        if (kvBudgetMb < MIN_KV_BUDGET_MB) {
            // If the model itself is larger than total phone RAM, loading is
            // impossible on this device — reject immediately.
            if (modelMb > totalMb) {
                _jsCallback(jsCallbackName,
                    """{"success":false,"error":"insufficient_memory","message":"Not enough memory to load this model. Model is ${"%.1f".format(modelMb / 1024.0)} GB but device only has ${"%.1f".format(totalMb / 1024.0)} GB total RAM."}""")
                return
            }
        }

        // Estimate how much memory the model needs per context token from its catalog entry.
        val modelId = getSelectedModelId()
        val catalogEntry = loadCatalog().firstOrNull { it.optString("id") == modelId }
        val modelRamMb = ((catalogEntry?.optDouble("ramGB", 3.0) ?: 3.0) * 1024).toLong()
        val nativeCtxMax = catalogEntry?.optLong("ctx", 32768) ?: 32768L
        // Prevent a negative mbPerCtx when kvOverheadMb > ramMb.
        val safeBudgetMb = maxOf(modelRamMb - kvOverheadMb, 256L)
        // Example: ramGB 3.0 gives 3072 MB. 3072 − 2856 = 216, raised to 256. Divided by a ctx of
        // 32768, that is about 0.0078 MB per token.
        val mbPerCtx = safeBudgetMb.toDouble() / nativeCtxMax

        // Cap effective context to fit available RAM.
        var effectiveCtx = if (kvBudgetMb < MIN_KV_BUDGET_MB) {
            MIN_CTX_SIZE // Hard safe minimum when memory is critically low
        } else {
            // Example: a 2344 MB budget at about 0.0078 MB per token allows about 300000 tokens,
            // so the requested context wins.
            val rawTargetCtx = minOf(requestedCtx.toLong(), (kvBudgetMb / mbPerCtx).toLong())
            // Never go below 2048 or above the requested context
            val targetCtx = rawTargetCtx.coerceIn(MIN_CTX_SIZE.toLong(), requestedCtx.toLong())
            (targetCtx / 256 * 256).toInt().coerceAtLeast(MIN_CTX_SIZE)
        }
        // Also true whenever low memory forced 2048 below the request.
        val ctxReduced = effectiveCtx < requestedCtx

        // Adapt chunk size to effective context
        val adaptedChunkWords = (effectiveCtx * 0.4).toLong()
            .let { w -> (w / 1.3).toLong().coerceIn(500, 10000) }

        // Load model via JNI with effective context
        val threads = getOptimalThreadCount()
        val mmProjPathForLog = mmprojPath ?: "none"
        android.util.Log.i("LlmBridge", "[async] Loading model: ctx=$effectiveCtx, threads=$threads, mmproj=$mmProjPathForLog")
        _jsLog("llmServerEnsureAsync: loading model ctx=$effectiveCtx threads=$threads mmproj=${if (mmprojPath != null) "YES" else "NONE"}")
        // Pass mmproj path (nullable for non-multimodal models)
        inference.loadModel(modelPath, effectiveCtx, threads, mmprojPath).fold(
            onSuccess = { loadTimeMs ->
                resetIdleTimer() // Start idle unload countdown
                // Track the effective context size
                lastEffectiveCtx = effectiveCtx
                _jsCallback(jsCallbackName, """{"success":true,"status":"started","loadMs":$loadTimeMs,"requestedCtx":$requestedCtx,"effectiveCtx":$effectiveCtx,"ctxReduced":$ctxReduced,"adaptedChunkWords":$adaptedChunkWords,"availableRamMB":$availableMb,"kvBudgetMB":$kvBudgetMb,"threads":$threads,"jni":true}""")
            },
            onFailure = { throwable ->
                _jsCallback(jsCallbackName, """{"success":false,"error":"${esc(throwable.message)}"}""")
            }
        )
    } catch (e: Exception) {
        // Report the failure to JS
        _jsCallback(jsCallbackName, """{"success":false,"error":"${esc(e.message)}"}""")
    }
}
