/*
 * Turns HTML from the page into output in three ways. The first prints it through the system print
 * service. The second renders it to a PDF and opens the share sheet. The third renders a paginated
 * PDF with options for margins, header, footer, page numbers and a page cap. Each entry point
 * writes the HTML to a cache file on the UI thread and loads it into a WebView with its own
 * client. The PDF paths use a WebView added beside the screen so it really lays out. Once the page
 * has settled, one of the settle loops calls writePdf, which slices the drawn content into pages.
 * shareResult then launches the chooser. Every outcome reaches the page through a window callback
 * via notifyPage.
 */
package com.nortavia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.util.WeakHashMap
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.json.JSONObject
import unnamed.PendingState

/**
 * Printing and PDF bridge: prints HTML through the system print service, shares HTML as a PDF,
 * and exports a paginated "professional" PDF. The PDFs are drawn from an offscreen WebView
 * (the app enables whole-document drawing at start) and shared through the FileProvider.
 */
class AndroidPrintBridge(val context: Activity, val mainWebView: WebView?) {

    companion object {
        private const val TAG = "AndroidPrint"
        /**
         * 20 retries at 150 ms apart give a page roughly three seconds to lay out before the
         * fallback path is taken.
         */
        const val MAX_SETTLE_ATTEMPTS = 20
        const val SETTLE_DELAY_MS = 150L
        private const val PRINT_TEMP = "nortavia_print_temp.html"
        private const val SHARE_TEMP = "nortavia_share_html_temp.html"
        private const val PROFESSIONAL_TEMP = "nortavia_professional_temp.html"
        /**
         * One inch is 72 points and 96 CSS px, so a CSS px is 0.75 pt. This ratio converts page
         * sizes to layout widths.
         */
        private const val PT_PER_INCH = 72f
        private const val CSS_PX_PER_INCH = 96f
        /**
         * The share path's fixed margin is half an inch on every side.
         */
        private const val MARGIN_PT = 36f
        /**
         * A band this tall is reserved above and below the body, for the header and for the footer
         * or page number.
         */
        private const val BAND_PT = 24f
        /**
         * Takes the larger of the body and document scroll heights, because either one can come
         * out short depending on the page's CSS.
         */
        private const val MEASURE_JS =
            "(function(){return Math.max(document.body.scrollHeight,document.documentElement.scrollHeight);})()"

        /** The one page-size naming all three jobs share: A3, A4 (default), A5, LETTER, LEGAL. */
        fun normalizePageSize(name: String?): String = when (name?.trim()?.uppercase()?.replace('-', '_')) {
            "A3" -> "A3"
            "A5" -> "A5"
            "LETTER", "US_LETTER" -> "LETTER"
            "LEGAL", "US_LEGAL" -> "LEGAL"
            else -> "A4"
        }

        /** Page width and height in PostScript points. */
        fun pageSizePoints(normalized: String): Pair<Int, Int> = when (normalized) {
            "A3" -> 842 to 1191
            "A5" -> 420 to 595
            "LETTER" -> 612 to 792
            "LEGAL" -> 612 to 1008
            else -> 595 to 842
        }

        /**
         * Maps the normalized names onto the print service's media sizes; unknown names fall back
         * to A4, as in normalizePageSize.
         */
        private fun mediaSize(normalized: String): PrintAttributes.MediaSize = when (normalized) {
            "A3" -> PrintAttributes.MediaSize.ISO_A3
            "A5" -> PrintAttributes.MediaSize.ISO_A5
            "LETTER" -> PrintAttributes.MediaSize.NA_LETTER
            "LEGAL" -> PrintAttributes.MediaSize.NA_LEGAL
            else -> PrintAttributes.MediaSize.ISO_A4
        }

        /**
         * The result is used as the PDF file name. For example, "Q3/Report:Final" becomes
         * "Q3_Report_Final", so a slash cannot leave the pdf folder. It is cut to 80 characters,
         * and an empty result becomes "NortaVia".
         */
        private fun safeTitle(title: String?): String =
            (title ?: "").replace(Regex("[^A-Za-z0-9._\\- ]"), "_").trim().take(80).ifEmpty { "NortaVia" }
    }

    /** The professional export's options, as the page passes them. */
    class ProfOptions(
        val pageSize: String,
        val marginMm: Float,
        val headerText: String,
        val footerText: String,
        val pageNumbers: Boolean,
        val maxPages: Int
    ) {
        /**
         * Millimetres to points. For example, 15 mm is 15 / 25.4 × 72 ≈ 42.5 pt.
         */
        val marginPt: Float get() = marginMm / 25.4f * PT_PER_INCH

        companion object {
            fun parse(json: String?): ProfOptions {
                // Null or blank options give all defaults. Malformed JSON throws, and
                // exportProfessionalPdf reports it as a failure.
                val o = if (json.isNullOrBlank()) JSONObject() else JSONObject(json)
                // Each value is clamped: the margin to 0 through 50 mm and maxPages to 1 through
                // 500. An unknown page size becomes A4.
                return ProfOptions(
                    normalizePageSize(o.optString("pageSize", "A4")),
                    o.optDouble("marginMm", 15.0).toFloat().coerceIn(0f, 50f),
                    o.optString("header", ""),
                    o.optString("footer", ""),
                    o.optBoolean("pageNumbers", true),
                    o.optInt("maxPages", 50).coerceIn(1, 500)
                )
            }
        }
    }

    /** Whether each offscreen professional WebView has been measured (or fell back) already. */
    private val profMeasured = WeakHashMap<WebView, PendingState>()

    /**
     * Does nothing without a main WebView. The JSON is inserted as an object literal, and the call
     * is skipped when the page defines no such function.
     */
    private fun notifyPage(callback: String, json: JSONObject) {
        val view = mainWebView ?: return
        view.post { view.evaluateJavascript("if(typeof window.$callback==='function'){window.$callback($json);}", null) }
    }

    /**
     * Returns a JSONObject, not a string, so notifyPage can embed it directly.
     */
    private fun failure(message: String?) = JSONObject().put("success", false).put("error", message ?: "unknown error")

    /**
     * Adds the view to the decor view so it gets a real layout pass at the given pixel size.
     */
    private fun offscreenWebView(decorView: ViewGroup, widthPx: Int, heightPx: Int): WebView {
        val view = WebView(context)
        // JavaScript is needed for MEASURE_JS. File access lets the view load the HTML written to
        // the cache directory.
        view.settings.javaScriptEnabled = true
        view.settings.allowFileAccess = true
        // Laid out and drawn like any page, but beside the screen rather than over the app
        view.translationX = -(widthPx + decorView.width).toFloat()
        // The translation set above moves it left by its own width plus the screen width, so it is
        // drawn off screen.
        decorView.addView(view, ViewGroup.LayoutParams(widthPx, heightPx))
        return view
    }

    /**
     * CSS px times display density. For example, 100 CSS px at density 2.75 is 275 device px.
     */
    private fun cssPxToDevicePx(cssPx: Float): Int = (cssPx * context.resources.displayMetrics.density).roundToInt()

    // ── Print ──

    @JavascriptInterface
    fun printHtml(html: String, title: String?, pageSize: String?) {
        // WebView must be created and used on the UI thread, while the bridge call arrives on a
        // background thread.
        context.runOnUiThread {
            try {
                val file = File(context.cacheDir, PRINT_TEMP)
                file.writeText(html, Charsets.UTF_8)
                val printWebView = WebView(context)
                printWebView.settings.allowFileAccess = true
                // The client is given the normalized size and the sanitized title along with this
                // bridge and the view.
                printWebView.webViewClient = PrintHtmlWebViewClient(normalizePageSize(pageSize), this, printWebView, safeTitle(title))
                printWebView.loadUrl(Uri.fromFile(file).toString())
            } catch (e: Exception) {
                Log.e(TAG, "printHtml failed: ${e.message}", e)
                notifyPage("onPrintResult", failure(e.message))
            }
        }
    }

    /** A print job from the WebView's print adapter at the named page size. */
    fun createPrintJob(webView: WebView, title: String, pageSize: String) {
        // Any exception from the print manager or the adapter is reported as an onPrintResult
        // failure.
        try {
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val attributes = PrintAttributes.Builder().setMediaSize(mediaSize(pageSize)).build()
            // Null where the device has no print service
            val job: PrintJob? = printManager.print(title, webView.createPrintDocumentAdapter(title), attributes)
            // Success means only that the job was handed to the print service, not that anything
            // was printed.
            notifyPage(
                "onPrintResult",
                if (job == null) failure("Printing is not available on this device")
                else JSONObject().put("success", true).put("title", title).put("pageSize", pageSize)
            )
        } catch (e: Exception) {
            Log.e(TAG, "createPrintJob failed: ${e.message}", e)
            notifyPage("onPrintResult", failure(e.message))
        }
    }

    // ── Share as PDF ──

    @JavascriptInterface
    fun shareHtmlAsPdf(html: String, title: String?, pageSize: String?, header: String?, footer: String?) {
        // Both the WebView and the decor view work require the UI thread.
        context.runOnUiThread {
            try {
                val normalized = normalizePageSize(pageSize)
                val (widthPt, heightPt) = pageSizePoints(normalized)
                val file = File(context.cacheDir, SHARE_TEMP)
                file.writeText(html, Charsets.UTF_8)
                val decorView = context.window.decorView as ViewGroup
                // The view is as wide as the PDF body, the page minus two 36 pt margins, so the
                // HTML wraps at the printed width. For A4, that is 523 pt, or about 697 CSS px.
                // Its height is one page.
                val webView = offscreenWebView(
                    decorView,
                    cssPxToDevicePx((widthPt - 2 * MARGIN_PT) * CSS_PX_PER_INCH / PT_PER_INCH),
                    cssPxToDevicePx(heightPt * CSS_PX_PER_INCH / PT_PER_INCH)
                )
                webView.webViewClient = PdfAndShareWebViewClient(
                    this, webView, decorView, safeTitle(title), normalized, header ?: "", footer ?: ""
                )
                webView.loadUrl(Uri.fromFile(file).toString())
            } catch (e: Exception) {
                Log.e(TAG, "shareHtmlAsPdf failed: ${e.message}", e)
                notifyPage("onPdfShareResult", failure(e.message))
            }
        }
    }

    /**
     * Waits (at most MAX_SETTLE_ATTEMPTS retries) until the loaded page has laid out, then writes
     * the PDF and opens the share sheet. A view laid out whose content height never comes is
     * drawn at its own height.
     */
    fun renderWhenSettled(
        webView: WebView,
        decorView: ViewGroup,
        title: String,
        pageSize: String,
        header: String,
        footer: String,
        attempt: Int
    ) {
        // A view with zero width or height has not been laid out yet. contentHeight stays 0 until
        // the page has rendered.
        val laidOut = webView.width > 0 && webView.height > 0
        // Keeps retrying while either condition is unmet. A view that is laid out but still
        // reports no content height is drawn at its own height once the attempts run out.
        if (!(laidOut && webView.contentHeight > 0) && attempt < MAX_SETTLE_ATTEMPTS) {
            webView.postDelayed({ renderWhenSettled(webView, decorView, title, pageSize, header, footer, attempt + 1) }, SETTLE_DELAY_MS)
            return
        }
        try {
            if (!laidOut) throw IllegalStateException("The page did not lay out")
            // contentHeight is converted from CSS px and compared with the view height. The larger
            // one is the drawn height.
            val contentPx = maxOf(cssPxToDevicePx(webView.contentHeight.toFloat()), webView.height)
            // The share path numbers pages from zero, shows no page numbers, and has no page cap.
            val file = writePdf(webView, title, pageSize, contentPx, header, footer, false, 0, Int.MAX_VALUE)
            notifyPage("onPdfShareResult", shareResult(file))
        } catch (e: Exception) {
            Log.e(TAG, "PDF render failed: ${e.message}", e)
            notifyPage("onPdfShareResult", failure(e.message))
        } finally {
            // The offscreen view is removed on every outcome, so none is left attached to the
            // decor view.
            decorView.removeView(webView)
        }
    }

    // ── Professional PDF ──

    /** Options: {"pageSize","marginMm","header","footer","pageNumbers","maxPages"}. */
    @JavascriptInterface
    fun exportProfessionalPdf(html: String, title: String?, optionsJson: String?) {
        context.runOnUiThread {
            try {
                val opts = ProfOptions.parse(optionsJson)
                val (widthPt, heightPt) = pageSizePoints(opts.pageSize)
                // Body width in CSS px. For A4 with a 15 mm margin, that is (595 − 85.04) × 96 /
                // 72 ≈ 680.
                val bodyWidthCssPx = ((widthPt - 2 * opts.marginPt) * CSS_PX_PER_INCH / PT_PER_INCH).roundToInt()
                val file = File(context.cacheDir, PROFESSIONAL_TEMP)
                file.writeText(html, Charsets.UTF_8)
                val decorView = context.window.decorView as ViewGroup
                val webView = offscreenWebView(
                    decorView, cssPxToDevicePx(bodyWidthCssPx.toFloat()), cssPxToDevicePx(heightPt * CSS_PX_PER_INCH / PT_PER_INCH)
                )
                // The client gets the sanitized title, the parsed options and the body width for
                // the settle and render steps.
                webView.webViewClient = ProfessionalWebViewClient(
                    this, webView, decorView, safeTitle(title), opts, bodyWidthCssPx, PendingState(false), html
                )
                webView.loadUrl(Uri.fromFile(file).toString())
            } catch (e: Exception) {
                Log.e(TAG, "exportProfessionalPdf failed: ${e.message}", e)
                notifyPage("onProfessionalPdfResult", failure(e.message))
            }
        }
    }

    /**
     * Measures the document height in CSS px through the page; while no measure comes, retries
     * and keeps the tallest layout seen as the ceiling. After the last retry the ceiling (or
     * maxPages pages) stands in for the measure. Then paginates from [page] and renders.
     */
    fun profSettleThenMeasure(
        webView: WebView,
        decorView: ViewGroup,
        title: String,
        opts: ProfOptions,
        page: Int,
        attempt: Int,
        fallbackCeiling: Int,
        bodyWidthCssPx: Int
    ) {
        // Attempt 0 creates the shared flag for this view. Later attempts look it up, and stop if
        // profRender has already removed it.
        val measured = if (attempt == 0) PendingState(false).also { profMeasured[webView] = it } else profMeasured[webView] ?: return
        if (attempt == 0) {
            // The measure is requested only once. Its answer can land during any later retry and
            // wins if nothing has rendered yet.
            webView.evaluateJavascript(MEASURE_JS) { value ->
                val heightCss = value?.trim('"')?.toDoubleOrNull()?.toInt() ?: 0
                // Checking and setting the flag together lets only the first of the measure and
                // the fallback render.
                if (heightCss > 0 && !measured.value) {
                    measured.value = true
                    profRender(webView, decorView, title, opts, page, heightCss, bodyWidthCssPx)
                }
            }
        }
        webView.postDelayed({
            if (measured.value) return@postDelayed
            val density = context.resources.displayMetrics.density
            // The ceiling only grows. It takes the largest of the earlier ceiling, contentHeight,
            // and the view height converted back to CSS px.
            val ceiling = maxOf(fallbackCeiling, webView.contentHeight, (webView.height / density).toInt())
            if (attempt < MAX_SETTLE_ATTEMPTS) {
                profSettleThenMeasure(webView, decorView, title, opts, page, attempt + 1, ceiling, bodyWidthCssPx)
            } else {
                measured.value = true
                Log.w(TAG, "No measure from the page; falling back to a ceiling of $ceiling CSS px")
                // With no height at all, the export assumes maxPages full pages. profRender then
                // clamps the page count to maxPages.
                val heightCss = if (ceiling > 0) ceiling else opts.maxPages * bodyHeightCss(opts, bodyWidthCssPx)
                profRender(webView, decorView, title, opts, page, heightCss, bodyWidthCssPx)
            }
        }, SETTLE_DELAY_MS)
    }

    /** The height of one page's body, in the CSS px of a body [bodyWidthCssPx] wide. */
    private fun bodyHeightCss(opts: ProfOptions, bodyWidthCssPx: Int): Int {
        // Example: for A4 with a 15 mm margin, the body is 509.96 pt wide and 708.96 pt tall. At
        // 680 CSS px wide, 708.96 × 680 / 509.96 ≈ 945 CSS px per page.
        val (widthPt, heightPt) = pageSizePoints(opts.pageSize)
        val bodyWidthPt = widthPt - 2 * opts.marginPt
        val bodyHeightPt = heightPt - 2 * opts.marginPt - 2 * BAND_PT
        // At least 1, so callers that divide by this never divide by zero.
        return (bodyHeightPt * bodyWidthCssPx / bodyWidthPt).toInt().coerceAtLeast(1)
    }

    private fun profRender(
        webView: WebView,
        decorView: ViewGroup,
        title: String,
        opts: ProfOptions,
        page: Int,
        heightCss: Int,
        bodyWidthCssPx: Int
    ) {
        try {
            // Example: a 2000 CSS px document over 945 px pages gives ceil(2.12) = 3 pages, then
            // clamped to the range 1 through maxPages.
            val pages = ceil(heightCss.toDouble() / bodyHeightCss(opts, bodyWidthCssPx)).toInt().coerceIn(1, opts.maxPages)
            val contentPx = cssPxToDevicePx(heightCss.toFloat())
            // The page count found here is passed to writePdf as its cap. writePdf works out its
            // own count from the drawn content and the scale.
            val file = writePdf(webView, title, opts.pageSize, contentPx, opts.headerText, opts.footerText, opts.pageNumbers, page, pages, opts.marginPt)
            notifyPage("onProfessionalPdfResult", shareResult(file))
        } catch (e: Exception) {
            Log.e(TAG, "Professional PDF failed: ${e.message}", e)
            notifyPage("onProfessionalPdfResult", failure(e.message))
        } finally {
            // Cleanup runs on every outcome: the pending flag, the offscreen view, and the
            // temporary HTML file.
            profMeasured.remove(webView)
            decorView.removeView(webView)
            File(context.cacheDir, PROFESSIONAL_TEMP).delete()
        }
    }

    /**
     * Draws the WebView's content ([contentPx] device px tall) onto pages of [pageSize], the header
     * and footer text on each, from page [firstPage] up to [maxPages] pages. Returns the file.
     */
    private fun writePdf(
        webView: WebView,
        title: String,
        pageSize: String,
        contentPx: Int,
        header: String,
        footer: String,
        pageNumbers: Boolean,
        firstPage: Int,
        maxPages: Int,
        marginPt: Float = MARGIN_PT
    ): File {
        // The body is the page minus the margins on every side and minus a band above and below.
        // The header and footer are drawn in those bands.
        val (widthPt, heightPt) = pageSizePoints(pageSize)
        val bodyTop = marginPt + BAND_PT
        val bodyWidthPt = widthPt - 2 * marginPt
        val bodyHeightPt = heightPt - 2 * marginPt - 2 * BAND_PT
        // Points per device px of the view's width, so the content fills exactly the body width.
        // The maxOf guards against a zero-width view.
        val scale = bodyWidthPt / maxOf(1, webView.width)
        // Example: 4000 device px at a scale of 523 / 1395 is about 1500 pt. Divided by a 722 pt
        // body, that is 3 pages, clamped to the range 1 through maxPages.
        val pageCount = ceil(contentPx * scale / bodyHeightPt).toInt().coerceIn(1, maxPages)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 9f }
        val document = PdfDocument()
        try {
            // At least one page is written, even when firstPage is at or past pageCount.
            for (index in firstPage until maxOf(firstPage + 1, pageCount)) {
                val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(widthPt, heightPt, index + 1).create())
                val canvas = pdfPage.canvas
                // The header baseline sits in the middle of the top band.
                if (header.isNotEmpty()) canvas.drawText(header, marginPt, marginPt + BAND_PT / 2, text)
                // With page numbers on, the line reads like "Report  2 / 3". trim() leaves just "2
                // / 3" when the footer is empty.
                val footerLine = if (pageNumbers) "$footer  ${index + 1} / $pageCount".trim() else footer
                if (footerLine.isNotEmpty()) canvas.drawText(footerLine, marginPt, heightPt - marginPt - BAND_PT / 4, text)
                canvas.save()
                // The clip confines the drawing to the body rectangle, so neighbouring slices do
                // not spill into the bands.
                canvas.clipRect(marginPt, bodyTop, marginPt + bodyWidthPt, bodyTop + bodyHeightPt)
                // Shifting up by index body heights brings that page's slice of the content into
                // the body area.
                canvas.translate(marginPt, bodyTop - index * bodyHeightPt)
                canvas.scale(scale, scale)
                webView.draw(canvas)
                canvas.restore()
                document.finishPage(pdfPage)
            }
            val dir = File(context.cacheDir, "pdf").apply { mkdirs() }
            // The same title overwrites the earlier PDF in cache/pdf.
            val file = File(dir, "$title.pdf")
            file.outputStream().use { document.writeTo(it) }
            Log.i(TAG, "PDF written: ${file.absolutePath} (${document.pages.size} pages)")
            return file
        } finally {
            // The PdfDocument is closed even when drawing or writing throws.
            document.close()
        }
    }

    /** Opens the share sheet for the PDF and describes the outcome for the page. */
    private fun shareResult(file: File): JSONObject {
        // The authority must match the FileProvider declared by the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Share PDF"))
        // Reports success once the chooser has been launched, not when a share completes.
        return JSONObject().put("success", true).put("path", file.absolutePath).put("sizeBytes", file.length())
    }
}
