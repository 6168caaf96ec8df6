/*
 * Drives the app's JavaScript bridges as the page would and checks both what they return and the
 * scripts and system calls they cause. It covers text to speech, share sheets and system app
 * intents with a clipboard fallback, and cleanup of the share cache. It also covers image fetching
 * with downscaling, encrypted storage, runtime permissions including partial photo access, and
 * billing through PlayStoreStandIn. Most checks read Robolectric shadows: the next started
 * activity, the latest toast or dialog, and the granted permissions. Asynchronous results are
 * awaited by polling the main looper for the script that carries them.
 */
package com.nortavia.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.CalendarContract
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class GivenBridgesTest : AppTest() {

    // ── Text to speech ──

    @Test
    fun ttsSpeaksQueuesStopsAndTakesVoiceAndPitch() {
        // The two US English voices differ only in requiring a network; the expected voice list
        // further down holds only en-local, so the network voice must be left out.
        ShadowTextToSpeech.addVoice(Voice("en-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(Voice("en-network", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, emptySet()))
        val bridge: AndroidTtsBridge = bridge("AndroidTtsBridge")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init success is delivered by hand through the listener the bridge registered, before
        // availability is checked.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("true", bridge.isAvailable())
        // Text that is only blank is not spoken at all.
        bridge.speak("   ", 1f)
        assertNull(shadowOf(tts).lastSpokenText)
        bridge.speak("Hello", 9f)
        assertEquals("Hello", shadowOf(tts).lastSpokenText)
        // The engine stores rate and pitch multiplied by 100, so this 200 means the rate 9 was
        // limited to 2.0. In the same way, the 50 checked at the end means the pitch 0.1 was
        // raised to 0.5.
        assertEquals(200, (ReflectionHelpers.getField<Any>(tts, "mParams") as android.os.Bundle).getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        bridge.speakQueue("World", 1f)
        assertEquals(listOf("Hello", "World"), shadowOf(tts).spokenTextList)
        // speakQueue adds to the queue instead of flushing what speak started.
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).queueMode)
        bridge.stop()
        assertTrue(shadowOf(tts).isStopped)
        assertEquals("[{\"id\":\"en-local\",\"name\":\"en-local\",\"language\":\"en-US\"}]", bridge.getVoices())
        bridge.setVoice("en-local")
        assertEquals("en-local", shadowOf(tts).currentVoice.name)
        bridge.setPitch(0.1f)
        assertEquals(50, (ReflectionHelpers.getField<Any>(tts, "mParams") as android.os.Bundle).getInt(TextToSpeech.Engine.KEY_PARAM_PITCH))
    }

    // ── Share and intents ──

    private val share: AndroidShareBridge get() = bridge("AndroidShareBridge")

    /** The intent inside the last chooser the activity started. */
    private fun chosen(): Intent {
        // Idling first lets any work the bridge posted start the chooser before the test reads it.
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real intent in its EXTRA_INTENT extra.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    private fun canHandle(intent: Intent) {
        // A resolver entry makes the package manager report an app for the intent, so the bridge
        // launches it instead of taking its no-app path.
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "app.handler"; name = "Handler" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, info)
    }

    @Test
    fun shareSheetsForFilesTextBase64UrisAndSeveralFiles() {
        // The file lives under cacheDir/shared, which the provider URI checked below maps as
        // cache/shared.
        val file = File(activity.cacheDir, "shared/note.txt").apply { parentFile!!.mkdirs(); writeText("note") }
        share.shareFile(file.path, "text/plain", "Note")
        val sent = chosen()
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("content://com.nortavia.app.fileprovider/cache/shared/note.txt", sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        share.shareText("<b>hi</b>", "text/html", "Subject")
        assertEquals("<b>hi</b>", chosen().getStringExtra(Intent.EXTRA_HTML_TEXT))
        share.shareBase64File("data:application/pdf;base64,JVBERi0=", "my report?.pdf", "application/pdf", "Report")
        val pdfUri = chosen().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The ? in the name is replaced by an underscore and something is put before the name, so
        // only the end of the path segment is checked.
        assertTrue(pdfUri.lastPathSegment!!.endsWith("-my report_.pdf"))
        // The file is read back through the content resolver, which shows that the provider serves
        // the decoded bytes.
        assertEquals("%PDF-", activity.contentResolver.openInputStream(pdfUri)!!.use { it.readBytes().decodeToString() })
        share.shareContentUri("content://docs/1", "image/png", null)
        assertEquals(Uri.parse("content://docs/1"), chosen().getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        share.shareMultipleFiles("[\"${file.path}\",\"/missing.txt\"]", "text/plain")
        // The missing path is skipped, so one URI is shared instead of the call failing.
        assertEquals(1, chosen().getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // Five share sheets are opened above, but four completion scripts are expected.
        assertEquals(4, scripts.count { it.contains("window.onShareComplete('") })
    }

    @Test
    fun shareErrorsReachThePage() {
        share.shareFile("/missing/a.pdf", "application/pdf", null)
        share.shareBase64File("A", "a.bin", null, null)
        // Eleven paths trigger the TOO_MANY_FILES error.
        share.shareMultipleFiles((1..11).joinToString(",", "[", "]") { "\"/f$it\"" }, "text/plain")
        share.shareMultipleFiles("not json", "text/plain")
        // The app's own provider is not handed out with a read grant
        share.shareContentUri("content://com.nortavia.app.fileprovider/cache/shared/note.txt", "text/plain", null)
        idle()
        // Each error code is the first quoted argument of onShareError, so the list follows the
        // order of the calls above.
        val codes = scripts.filter { it.contains("onShareError('") }.map { it.substringAfter("onShareError('").substringBefore("'") }
        assertEquals(listOf("FILE_NOT_FOUND", "BAD_BASE64", "TOO_MANY_FILES", "PARSE_ERROR", "URI_NOT_SHAREABLE"), codes)
    }

    @Test
    fun systemAppIntents() {
        val calendar = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        canHandle(calendar)
        // endTime 2000 is expected back unchanged as EXTRA_EVENT_END_TIME.
        share.launchCalendarIntent("""{"title":"Standup","beginTime":1000,"endTime":2000,"location":"Room 1"}""")
        idle()
        val event = shadowOf(activity).nextStartedActivity
        assertEquals("Standup", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(2000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        canHandle(Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:+15551234")))
        // Spaces and parentheses are removed from the number before it goes into the tel: URI.
        share.launchDialIntent("+1 (555) 1234")
        idle()
        assertEquals("tel:+15551234", shadowOf(activity).nextStartedActivity.dataString)
        canHandle(Intent(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:5551234")))
        share.launchSmsIntent("555-1234", "hi")
        idle()
        assertEquals("hi", shadowOf(activity).nextStartedActivity.getStringExtra("sms_body"))
        canHandle(Intent(Intent.ACTION_VIEW).setData(Uri.parse("geo:0,0?q=1%20Main%20St")))
        share.launchMapIntent("1 Main St")
        idle()
        // No package is set on the map intent, so any app that handles its geo: URI can open it.
        assertNull(shadowOf(activity).nextStartedActivity.`package`)
        canHandle(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://example.org")))
        share.launchUrlIntent("example.org")
        idle()
        assertEquals("https://example.org", shadowOf(activity).nextStartedActivity.dataString)
        canHandle(Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:a@b.c")))
        // The cc list is passed as a JSON array string and arrives as a string array extra.
        share.launchEmailIntent("a@b.c", "S", "B", "[\"cc@b.c\"]")
        idle()
        assertEquals(listOf("cc@b.c"), shadowOf(activity).nextStartedActivity.getStringArrayExtra(Intent.EXTRA_CC)!!.toList())
        val attachment = File(activity.cacheDir, "shared/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        share.launchEmailWithAttachments("a@b.c", "S", null, "[\"${attachment.path}\"]")
        // With attachments, the mail goes through a chooser typed message/rfc822, while the plain
        // email above is started directly.
        assertEquals("message/rfc822", chosen().type)
    }

    @Test
    fun withoutAnAppTheTextGoesToTheClipboard() {
        // No resolver entry is registered in this test, so no app handles these intents.
        share.launchDialIntent("555 1234")
        idle()
        assertEquals("No phone app installed\nCopied to clipboard", ShadowToast.getTextOfLatestToast())
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied number has its space removed: 555 1234 becomes 5551234.
        assertEquals("5551234", clipboard.primaryClip!!.getItemAt(0).text)
        share.launchCalendarIntent("{}")
        idle()
        // A calendar intent with no handler reports to the page through onCalendarFallback.
        assertTrue(scripts.any { it.contains("onCalendarFallback") })
        share.launchDialIntent("call me")
        idle()
        // Text with no digits is reported as invalid, yet it is still copied.
        assertEquals("Invalid phone number\nCopied to clipboard", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareFilesCacheCleanupAndDiagnostics() {
        // The slash in the requested name becomes an underscore, so the file stays directly inside
        // the shared folder.
        assertEquals("content://com.nortavia.app.fileprovider/cache/shared/a_b.txt", share.createShareFile("a/b.txt", "text", "text/plain"))
        assertTrue(share.createShareFileFromBase64("c.bin", "data:x;base64,AAE=", "application/octet-stream").endsWith("/c.bin"))
        val dir = File(activity.cacheDir, "shared")
        // This file was last modified 25 hours ago, and cleanup removes it by age.
        val old = File(dir, "old.bin").apply { writeText("old"); setLastModified(System.currentTimeMillis() - 25 * 3600_000L) }
        // These are three 40 MiB files modified 1, 2 and 3 minutes ago; cleanup drops the oldest,
        // big3, and keeps the two newer ones.
        val big = (1..3).map { i -> File(dir, "big$i.bin").apply { writeBytes(ByteArray(40 * 1024 * 1024)); setLastModified(System.currentTimeMillis() - i * 60_000L) } }
        share.cleanupShareCache()
        assertFalse(old.exists())
        assertFalse(big[2].exists())
        assertTrue(big[0].exists() && big[1].exists())
        val diagnostics = JSONObject(share.getDiagnostics())
        assertEquals("com.nortavia.app.fileprovider", diagnostics.getString("authority"))
        // Four files remain: a_b.txt, c.bin, big1.bin and big2.bin.
        assertEquals(4, diagnostics.getInt("cacheFiles"))
    }

    // ── Images ──

    private fun png(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // A blank ARGB bitmap is compressed as PNG, and PNG ignores the quality value.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    private fun imageResult(id: String): JSONObject {
        // The dispatch call's first argument is the quoted request id, and the result follows as a
        // JSON string, which is why it is parsed twice.
        val script = awaitScript("window.__nxlImageDispatch(\"$id\"")
        val tokener = JSONTokener(script.substringAfter("window.__nxlImageDispatch(\"$id\", "))
        return JSONObject(tokener.nextValue() as String)
    }

    @Test
    fun imagesAreFetchedDownscaledAndRefused() {
        val url = serve { exchange ->
            when (exchange.requestURI.path) {
                "/big.png" -> exchange.reply(200, png(200, 100), "image/png")
                "/page" -> exchange.reply(200, "<html/>".toByteArray(), "text/html; charset=utf-8")
                else -> exchange.reply(404, ByteArray(0))
            }
        }
        val image: AndroidImageBridge = bridge("AndroidImageBridge")
        // A limit of 50 on the 200 by 100 image scales it by a quarter to 50 by 25, keeping its
        // aspect ratio.
        image.fetchImageBytes("$url/big.png", 50, "img1")
        val ok = imageResult("img1")
        assertEquals("image/png", ok.getString("contentType"))
        val bytes = Base64.decode(ok.getString("dataBase64"), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(50, decoded.width)
        assertEquals(25, decoded.height)
        image.fetchImageBytes("file:///etc/passwd", 0, "img2")
        assertEquals("unsupported scheme", imageResult("img2").getString("error"))
        // The content type is checked before any decoding, and its charset parameter is dropped
        // from the error text.
        image.fetchImageBytes("$url/page", 0, "img3")
        assertEquals("not an image: text/html", imageResult("img3").getString("error"))
        // Any path the server does not know answers 404 with an empty body.
        image.fetchImageBytes("$url/gone.png", 0, "img4")
        assertEquals("http 404", imageResult("img4").getString("error"))
    }

    // ── Secure storage ──

    @Test
    fun secureStorageKeepsItemsEncrypted() {
        val secure: AndroidSecureStorageBridge = bridge("AndroidSecureStorageBridge")
        // The token holds quotes, a backslash and a newline, so both the storage and the JSON
        // reply must escape them.
        val token = "say \"s3cr3t\" \\ then\nbye"
        // setItem answers with a JSON string that has a space after the colon, and it is compared
        // here exactly.
        assertEquals("""{"success": true}""", secure.setItem("token", token))
        assertEquals("""{"success": true}""", secure.setItem("user", "plain-user-42"))
        assertEquals(token, JSONObject(secure.getItem("token")).getString("value"))
        assertEquals("plain-user-42", JSONObject(secure.getItem("user")).getString("value"))
        val files = File(activity.applicationInfo.dataDir, "shared_prefs").listFiles()!!
        assertTrue(files.any { it.name == "nortavia_secure_storage.xml" })
        // Every preferences file is scanned, not only the storage file, so neither value may
        // appear as plain text anywhere.
        for (file in files) assertFalse(Regex("s3cr3t|plain-user-42").containsMatchIn(file.readText()))
        assertEquals("""{"success": true}""", secure.removeItem("user"))
        val gone = JSONObject(secure.getItem("user"))
        // A removed key reads as success with a null value, not as an error.
        assertTrue(gone.getBoolean("success") && gone.isNull("value"))
        assertTrue(JSONObject(secure.isAvailable()).getBoolean("available"))
    }

    // ── Permissions ──

    @Test
    fun permissionBridgeStatusesAndRequests() {
        val permissions: PermissionManager.PermissionBridge = bridge("PermissionBridge")
        // Answering this request first means the later answers go to the bridge's own requests.
        answerPermissionRequest(false) // the first-launch notification request
        assertEquals("""{"error":"unknown_group","group":"foo"}""", permissions.checkPermission("foo"))
        val all = JSONObject(permissions.getAllStatuses())
        assertEquals(8, all.length())
        assertFalse(all.getJSONObject("camera").getBoolean("granted"))
        // Group names are trimmed and matched without regard to case, so " Camera " finds camera.
        assertFalse(permissions.isPermissionGranted(" Camera "))
        permissions.requestPermission("camera")
        idle()
        answerPermissionRequest(true)
        awaitScript("window.onCameraPermissionResult(true)")
        assertTrue(JSONObject(permissions.checkPermission("camera")).getBoolean("granted"))
        permissions.requestPermission("mic")
        idle()
        answerPermissionRequest(false)
        awaitScript("window.onMicrophonePermissionResult(false)")
        // The denial came while the system would not show a rationale, so it is classed as
        // permanently denied.
        assertEquals("permanently_denied", permissions.getMicrophonePermissionStatus())
        // With READ_MEDIA_AUDIO already granted, the result arrives without an answer from the
        // test; the false second argument means the grant is not partial.
        grant(Manifest.permission.READ_MEDIA_AUDIO)
        permissions.requestPermission("audio_files")
        awaitScript("window.onMediaPermissionResult(true, false)")

        // Selected photos only: a partial grant, which a new request asks about again
        RecordingWebViewShadow.scripts.clear()
        permissions.requestPermission("photos")
        idle()
        // Turning on the rationale for images makes the next photos request show the explanation
        // dialog first.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true)
        // Granting only READ_MEDIA_VISUAL_USER_SELECTED is the selected-photos case, reported as
        // granted and partial.
        answerPermissionRequest { it == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
        awaitScript("window.onMediaPermissionResult(true, true)")
        permissions.requestPermission("photos")
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.startsWith("NortaVia needs access to your photos"))
        // The positive button goes on to the system request, which the next answer handles.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Full access for an images-only request is not partial
        answerPermissionRequest(true)
        awaitScript("window.onMediaPermissionResult(true, false)")
    }

    // ── Billing, through the stand-in store ──

    private fun billingEvent(event: String): String = awaitScript("Event: $event")

    @Test
    fun billingIsFreeUntilAPurchaseIsRestored() {
        val billing: GooglePlayBillingBridge = bridge("GooglePlayBillingBridge")
        // Idling runs the bridge's startup work queued on the main looper before the first query.
        idle()
        assertEquals("free", billing.queryPurchaseStatus())
        assertEquals("", billing.getLifetimePrice())
        assertEquals("", billing.getSubscriptionPrice())
        // With no product known yet, the purchase fails with a not-available message.
        billing.launchBillingFlow("nortavia_professional_v1")
        assertTrue(billingEvent("onPurchaseError").contains("available yet. Please try again later."))
        billing.restorePurchases()
        // Having nothing to restore is a separate event from a failure.
        billingEvent("onRestoreEmpty")
        assertFalse(billing.isPremium())

        // The product has a one-time offer priced at €9.99 and no subscription offers.
        PlayStoreStandIn.addProduct(
            ProductDetails("nortavia_professional_v1", BillingClient.ProductType.INAPP, "Pro", ProductDetails.OneTimePurchaseOfferDetails("€9.99"), null)
        )
        billing.launchBillingFlow("nortavia_professional_v1")
        // The flow is reported as canceled, so the status stays free even though the price is now
        // known.
        billingEvent("onPurchaseCanceled")
        assertEquals("€9.99", billing.getLifetimePrice())
        assertEquals("free", billing.queryPurchaseStatus())

        val annual = Purchase(listOf("nortavia_annual_v1"), "token-1", Purchase.PurchaseState.PURCHASED, BillingClient.ProductType.SUBS)
        // A purchased annual subscription is added so the restore below finds it.
        PlayStoreStandIn.addPurchase(annual)
        billing.restorePurchases()
        // The annual product is reported as annual_subscription and counts as professional.
        assertTrue(billingEvent("onRestoreSuccess").contains("data: annual_subscription"))
        assertEquals("professional", billing.queryPurchaseStatus())
        assertEquals("annual_subscription", billing.getPurchaseType())
        // Restoring also acknowledges the purchase.
        assertTrue(annual.isAcknowledged)
    }
}
