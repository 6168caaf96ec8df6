package com.nortavia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AppLogUtil

/**
 * [AndroidImageBridge] — fetches image bytes on behalf of the JS side.
 *
 * The image is downloaded with [HttpURLConnection], downscaled via
 * [Bitmap.createScaledBitmap], re-encoded to PNG and handed back to
 * the JS side as a base64 payload.
 *
 * Security notes:
 * - scheme allow-list is `http`/`https` ONLY.
 * - The response body is capped to [MAX_WIRE_BYTES].
 * - The decoded bitmaps are released before the function returns.
 *
 * Threading model:
 * - [fetchImageBytes] is annotated [@JavascriptInterface] and may
 *   be called from any thread. The work runs in a coroutine and the
 *   result is delivered back through
 *   `window.__nxlImageDispatch(callbackId, payloadJson)` via
 *   [WebView.post].
 */
class AndroidImageBridge(
    private val context: Context,
    private val webView: WebView?
) {

    companion object {
        private const val TAG = "AndroidImage"

        /** Maximum edge length in pixels used when the caller passes none. */
        private const val DEFAULT_MAX_DIM = 640

        /** Network timeouts. */
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val READ_TIMEOUT_MS = 15_000

        /** Maximum bytes accepted from the wire. */
        private const val MAX_WIRE_BYTES = 15 * 1024 * 1024

        /** Quality passed to the PNG encoder; PNG is lossless and
         *  ignores it. */
        private const val PNG_QUALITY = 90

        /** Wrap evaluateJavascript safely. */
        private fun evaluateJs(view: WebView, js: String) {
            // Catching here keeps a failing evaluateJavascript from throwing out of the runnable
            // posted to the UI thread.
            try {
                view.evaluateJavascript(js, null)
            } catch (e: Exception) {
                AppLogUtil.logError("dispatchToJs failed: ", e.message, TAG, e)
            }
        }
    }

    /**
     * IO dispatcher because doFetch blocks on the network. SupervisorJob lets one failed child end
     * without cancelling the scope for later fetches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Deliver a `{success,...}` JSON payload back into JS via the
     * `window.__nxlImageDispatch(callbackId, payloadJson)` relay. */
    private fun dispatchToJs(callbackId: String, payloadJson: String) {
        // With no WebView the result is silently dropped.
        val view = webView ?: return
        // The && guard skips the call when the page has not defined the relay. JSONObject.quote
        // escapes both arguments, so any id or payload stays inside its string literal.
        val js = "window.__nxlImageDispatch && " +
            "window.__nxlImageDispatch(" +
            JSONObject.quote(callbackId) + ", " +
            JSONObject.quote(payloadJson) +
            ");"
        // post moves evaluateJavascript onto the WebView's UI thread, because this runs on an IO
        // worker.
        view.post { evaluateJs(view, js) }
    }

    /**
     * Fetches [url], downscales to [maxDim] on the longest
     * side, encodes to PNG, and delivers the result as a
     * base64 payload to the JS callback identified by
     * [callbackId].
     *
     * Runs on a worker thread; safe to call from any thread.
     *
     * The result JSON is one of:
     *   `{"success":true,"dataBase64":"…","contentType":"image/png"}`
     *   `{"success":false,"error":"…human readable…"}`
     */
    @JavascriptInterface
    fun fetchImageBytes(url: String, maxDim: Int, callbackId: String) {
        // A zero or negative maxDim falls back to 640. With maxDim 0 the sampling loop would never
        // end, since every quotient is >= 0.
        val dim = if (maxDim > 0) maxDim else DEFAULT_MAX_DIM
        scope.launch {
            // Any exception, including a malformed URL or a timeout, becomes an error payload so
            // the callback still gets a reply.
            val payload = try {
                doFetch(url, dim)
            } catch (e: Exception) {
                AppLogUtil.logError("fetchImageBytes failed: ", e.message, TAG, e)
                errorPayload(e.message ?: "fetch failed")
            }
            dispatchToJs(callbackId, payload)
        }
    }

    /** Sync core fetch. Returns a success or error payload;
     *  network failures are thrown to the caller. */
    private fun doFetch(urlString: String, maxDim: Int): String {
        val scheme = urlString.lowercase()
        if (!scheme.startsWith("http://") && !scheme.startsWith("https://")) {
            return errorPayload("unsupported scheme")
        }

        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // HttpURLConnection follows redirects only within the same protocol. An http-to-https hop
        // ends on the 3xx code and is rejected below.
        connection.instanceFollowRedirects = true
        connection.doInput = true
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                return errorPayload("http $code")
            }

            val rawType = connection.contentType ?: ""
            val baseType = rawType.substringBefore(';').trim().lowercase()
            // A missing Content-Type is let through. Only a declared non-image type is refused,
            // e.g. "image/png; charset=x" becomes "image/png" and passes.
            if (baseType.isNotEmpty() && !baseType.startsWith("image/")) {
                return errorPayload("not an image: $baseType")
            }

            // Bounded read.
            val out = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buf = ByteArray(8 * 1024)
                var total = 0
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // Checked before writing, so the chunk that crosses 15 MiB is never copied.
                    // The cap counts encoded bytes, not decoded pixels.
                    if (total > MAX_WIRE_BYTES) {
                        return errorPayload("image too large")
                    }
                    out.write(buf, 0, n)
                }
            }

            val bytes = out.toByteArray()
            if (bytes.isEmpty()) {
                return errorPayload("empty response")
            }

            // Decode + downscale. The image is decoded at the largest power-of-two reduction that
            // still covers maxDim, so a high-resolution photo is never held at full size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This pass reads only the header. If the bytes are not an image, outWidth and
            // outHeight stay negative, the loop keeps sampleSize 1, and the decode below fails.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sampleSize = 1
            // Example: longest edge 4000 and maxDim 640 gives 2000 and 1000, then 500 < 640, so
            // sampleSize 4 decodes about 1000 px, which downscale brings to 640.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDim) sampleSize *= 2
            val src: Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return errorPayload("decode failed")
            val scaled = downscale(src, maxDim)

            val encoded = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, encoded)
            // createScaledBitmap can hand back src itself, so it is recycled only once.
            if (scaled !== src) scaled.recycle()
            src.recycle()

            val base64 = Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP)
            return JSONObject().apply {
                put("success", true)
                put("dataBase64", base64)
                put("contentType", "image/png")
            }.toString()
        } finally {
            try {
                connection.disconnect()
            } catch (e: Exception) {
                // Best effort.
            }
        }
    }

    /** Downscales [src] so its longest edge does not exceed
     *  [maxDim]. Returns [src] unchanged if it already fits. */
    private fun downscale(src: Bitmap, maxDim: Int): Bitmap {
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0) return src
        val longest = if (w >= h) w else h
        if (longest <= maxDim) return src
        // Example: 1000x500 with maxDim 640 gives ratio 0.64, so the result is 640x320.
        val ratio = maxDim.toFloat() / longest.toFloat()
        // coerceAtLeast(1) keeps a thin side, e.g. 2000x1, from truncating to 0, which
        // createScaledBitmap rejects.
        val nw = (w * ratio).toInt().coerceAtLeast(1)
        val nh = (h * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }

    private fun errorPayload(message: String): String = JSONObject().apply {
        put("success", false)
        put("error", message)
    }.toString()
}
