/*
 * Drives AndroidPrintBridge's three output paths under Robolectric: printing HTML, sharing HTML as
 * a PDF and the professional PDF export. Each test calls the bridge, idles the main looper, and
 * takes the offscreen WebView that RecordingWebViewShadow recorded. It then fires that view's
 * WebViewClient callbacks by hand, standing in for page loading, and advances the looper past the
 * bridge's settle retries. Results are read from the page callback scripts, from the print jobs
 * HostPrintManagerShadow records, and from the PDF handed to the share chooser.
 */
package com.nortavia.app

import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

class PrintTest : AppTest() {
    private val print: AndroidPrintBridge get() = bridge("AndroidPrintBridge")
    /**
     * Covers every settle attempt plus one more delay, so waiting this long lets the bridge either
     * finish or give up.
     */
    private val settleTime = Duration.ofMillis(AndroidPrintBridge.SETTLE_DELAY_MS * (AndroidPrintBridge.MAX_SETTLE_ATTEMPTS + 1))

    /**
     * The last WebView given a client is the offscreen page the bridge has just built.
     */
    private fun offscreen(): WebView = RecordingWebViewShadow.clients.last()

    /** Gives the offscreen page the frame the device's renderer would (Robolectric's leaves it 0 x 0). */
    private fun layOut(view: WebView, heightPx: Int) {
        ReflectionHelpers.setField(view, "mRight", view.layoutParams.width)
        ReflectionHelpers.setField(view, "mBottom", heightPx)
    }
    private fun clientOf(view: WebView) = Shadow.extract<RecordingWebViewShadow>(view).webViewClient

    /** The page sizes written into the PDF that was shared, as [width, height] per page. */
    private fun sharedPdfPages(): List<List<Int>> {
        // The chooser intent wraps the ACTION_SEND intent, which carries the PDF through the app's
        // FileProvider.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.nortavia.app.fileprovider", uri.authority)
        val pdf = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(pdf.startsWith("%PDF"))
        // Each MediaBox entry in the raw PDF text gives one page's width and height in points.
        return Regex("""MediaBox \[0 0 (\d+) (\d+)]""").findAll(pdf).map { m -> m.groupValues.drop(1).map { it.toInt() } }.toList()
    }

    @Test
    fun printHtmlMakesAJobAtThePageSize() {
        // The slash in "Notes/1" comes out as an underscore in the job name, and "letter" maps to
        // NA_LETTER.
        print.printHtml("<p>print me</p>", "Notes/1", "letter")
        idle()
        val temp = File(activity.cacheDir, "nortavia_print_temp.html")
        assertEquals("<p>print me</p>", temp.readText())
        val view = offscreen()
        // The page first goes to a cache HTML file. Finishing the load of that file's URL starts
        // the job and deletes the file.
        clientOf(view).onPageFinished(view, Uri.fromFile(temp).toString())
        val (name, attributes) = HostPrintManagerShadow.JOBS.single()
        assertEquals("Notes_1", name)
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, (attributes as PrintAttributes).mediaSize)
        assertFalse(temp.exists())
        val result = awaitCall("window.onPrintResult")
        assertTrue(result.toString(), result.getBoolean("success"))
        assertEquals("Notes_1", result.getString("title"))
        assertEquals("LETTER", result.getString("pageSize"))
    }

    @Test
    fun sharePdfGivesUpWhenThePageNeverLaysOut() {
        // The view is never given a size here, so the page never lays out.
        print.shareHtmlAsPdf("<p>x</p>", "Never", "A4", "", "")
        idle()
        val view = offscreen()
        assertTrue(clientOf(view) is PdfAndShareWebViewClient)
        val decor = activity.window.decorView as ViewGroup
        // The offscreen page is attached to the activity's decor view while it works, and it is
        // detached at the end.
        assertEquals(decor, view.parent)
        clientOf(view).onPageFinished(view, null)
        assertFalse(File(activity.cacheDir, "nortavia_share_html_temp.html").exists())
        // Two delays short of the full settle time, the bridge is still retrying and has not
        // reported yet.
        shadowOf(activity.mainLooper).idleFor(settleTime.minusMillis(AndroidPrintBridge.SETTLE_DELAY_MS * 2))
        assertTrue(scripts.none { it.contains("onPdfShareResult(") })
        shadowOf(activity.mainLooper).idleFor(settleTime)
        assertEquals("The page did not lay out", awaitCall("window.onPdfShareResult").getString("error"))
        assertNull(view.parent)
    }

    @Test
    fun sharePdfWritesThePagesOnceLaidOut() {
        // A lowercase "a4" is accepted.
        print.shareHtmlAsPdf("<p>long</p>", "Q3 Report", "a4", "Header", "Footer")
        idle()
        val view = offscreen()
        // A 3000 px tall page comes out as four A4 pages of 595 by 842 points.
        layOut(view, 3000)
        clientOf(view).onPageFinished(view, null)
        shadowOf(activity.mainLooper).idleFor(settleTime)
        val result = awaitCall("window.onPdfShareResult")
        // The title becomes the PDF's file name under cache/pdf, with its space kept.
        assertEquals(File(activity.cacheDir, "pdf/Q3 Report.pdf").path, result.getString("path"))
        assertEquals(List(4) { listOf(595, 842) }, sharedPdfPages())
        assertNull(view.parent)
    }

    @Test
    fun professionalPdfFallsBackToTheCeilingWhenNoMeasureComes() {
        // The options ask for letter size, a 10 mm margin and at most 3 pages.
        print.exportProfessionalPdf("<h1>Report</h1>", "Report", """{"pageSize":"letter","marginMm":10,"maxPages":3}""")
        idle()
        val view = offscreen()
        val client = clientOf(view) as ProfessionalWebViewClient
        // With 1000 px laid out and no measure reply, the export produces two letter pages of 612
        // by 792 points.
        layOut(view, 1000)
        client.onPageFinished(view, null)
        shadowOf(activity.mainLooper).idleFor(settleTime)
        val result = awaitCall("window.onProfessionalPdfResult")
        assertTrue(result.toString(), result.getBoolean("success"))
        assertEquals(List(2) { listOf(612, 792) }, sharedPdfPages())

        // Nothing laid out either: maxPages pages
        RecordingWebViewShadow.scripts.clear()
        print.exportProfessionalPdf("<h1>Report</h1>", "Report", """{"pageSize":"letter","maxPages":3}""")
        idle()
        clientOf(offscreen()).onPageFinished(offscreen(), null)
        shadowOf(activity.mainLooper).idleFor(settleTime)
        awaitCall("window.onProfessionalPdfResult")
        assertEquals(3, sharedPdfPages().size)
    }

    @Test
    fun professionalLoadFailureFallsBackToInlineHtmlOnce() {
        // Null options still take the export path.
        print.exportProfessionalPdf("<h1>Inline</h1>", "Report", null)
        idle()
        val view = offscreen()
        val mainFrame = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("file:///cache/x.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "not found"
        }
        // The first main-frame load error reloads the same HTML inline through
        // loadDataWithBaseURL.
        clientOf(view).onReceivedError(view, mainFrame, error)
        assertEquals("<h1>Inline</h1>", Shadow.extract<RecordingWebViewShadow>(view).lastLoadDataWithBaseURL.data)
        view.loadUrl("about:blank")
        // A second error does not reload again, so about:blank stays as the last URL loaded.
        clientOf(view).onReceivedError(view, mainFrame, error)
        assertEquals("about:blank", Shadow.extract<RecordingWebViewShadow>(view).lastLoadedUrl)
        idle()
        // The page is told by script that the inline fallback was used.
        assertTrue(scripts.any { it.contains("data-URL fallback engaged") })
    }
}
