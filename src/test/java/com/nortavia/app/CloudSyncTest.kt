/*
 * Drives AndroidCloudSyncBridge as the page would: each call names a page callback, and the test
 * waits for the script that calls it, then checks its JSON argument. The tests cover HTTP requests
 * and binary uploads against a loopback server, and credential and sync-state storage in shared
 * preferences. They also cover the sync foreground service with its notification and wake lock,
 * Google sign-in through the helper, and the periodic sync work scheduled when the app starts.
 */
package com.nortavia.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.impl.WorkManagerImpl
import androidx.work.WorkManager
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class CloudSyncTest : AppTest() {
    /**
     * This is a getter, so each use looks the interface up on the current test's activity.
     */
    private val sync: AndroidCloudSyncBridge get() = bridge("AndroidCloudSyncBridge")

    @Test
    fun httpRequestAnswersWithStatusAndBody() {
        var seen = ""
        val url = serve { exchange ->
            seen = exchange.requestMethod + " " + exchange.requestHeaders.getFirst("Authorization") + " " +
                exchange.requestBody.readBytes().decodeToString()
            if (exchange.requestURI.path == "/missing") exchange.reply(404, "no such file".toByteArray())
            else exchange.reply(201, """{"id":"x","note":"line\nbreak \u2028 \"q\""}""".toByteArray())
        }
        // The method is given in lowercase, and the server is expected to see POST.
        sync.httpRequest("$url/files", "post", """{"Authorization":"Bearer t"}""", """{"name":"n"}""", "onHttp")
        val ok = awaitCall("onHttp")
        assertEquals("POST Bearer t {\"name\":\"n\"}", seen)
        assertEquals(201, ok.getInt("status"))
        assertEquals("line\nbreak \u2028 \"q\"", JSONObject(ok.getString("body")).getString("note"))
        // The scripts are cleared so that the next awaitCall cannot return the script from the
        // first request.
        RecordingWebViewShadow.scripts.clear()
        sync.httpRequest("$url/missing", "GET", "", "", "onHttp")
        val missing = awaitCall("onHttp")
        // A 404 is reported as unsuccessful but still carries its status and body.
        assertFalse(missing.getBoolean("success"))
        assertEquals(404, missing.getInt("status"))
        assertEquals("no such file", missing.getString("body"))
        RecordingWebViewShadow.scripts.clear()
        // Headers that are not valid JSON make the whole call fail rather than being ignored.
        sync.httpRequest("$url/files", "GET", "{not json", "", "onHttp")
        assertFalse(awaitCall("onHttp").getBoolean("success"))
    }

    @Test
    fun uploadBinarySendsTheDecodedBytes() {
        var received = ByteArray(0)
        val url = serve { received = it.requestBody.readBytes(); it.reply(200, "{}".toByteArray()) }
        // The body is handed over as base64, and the server must receive it decoded, as the byte
        // count and the bytes checked below show.
        sync.uploadBinary("$url/upload", """{"Content-Type":"application/octet-stream"}""", "AAECAw==", "onUpload")
        val result = awaitCall("onUpload")
        assertEquals(4, result.getInt("bytesUploaded"))
        assertEquals(listOf<Byte>(0, 1, 2, 3), received.toList())
        RecordingWebViewShadow.scripts.clear()
        // Input that is not base64 ends in a failed callback instead of an upload.
        sync.uploadBinary("$url/upload", "", "@@not base64@@", "onUpload")
        assertFalse(awaitCall("onUpload").getBoolean("success"))
    }

    @Test
    fun credentialsRoundTripEncrypted() {
        // The secret holds quotes and U+2028, so the round trip also checks escaping into and out
        // of the page's script.
        val secret = """{"token":"s3cr3t-\"quoted\"-\u2028"}"""
        sync.saveCredentials("dropbox", secret, "onSave")
        assertTrue(awaitCall("onSave").getBoolean("success"))
        sync.hasCredentials("dropbox", "onHas")
        assertTrue(awaitCall("onHas").getBoolean("hasCredentials"))
        sync.loadCredentials("dropbox", "onLoad")
        assertEquals(secret, awaitCall("onLoad").getString("credentials"))
        // The test reads the raw preferences XML to show that the saved value is not stored as
        // plain text.
        val prefsFile = File(activity.applicationInfo.dataDir, "shared_prefs/nortavia_cloud_credentials.xml")
        assertFalse(prefsFile.readText().contains("s3cr3t"))
        sync.deleteCredentials("dropbox", "onDelete")
        assertTrue(awaitCall("onDelete").getBoolean("success"))
        RecordingWebViewShadow.scripts.clear()
        sync.loadCredentials("dropbox", "onLoad")
        // After a delete, loading reports an error that names the provider instead of returning an
        // empty value.
        assertEquals("No credentials saved for dropbox", awaitCall("onLoad").getString("error"))
    }

    @Test
    fun syncStateRoundTrip() {
        sync.loadSyncState("onState")
        // Before anything is saved, the state comes back as JSON null, not as an error.
        assertTrue(awaitCall("onState").isNull("state"))
        sync.saveSyncState("""{"lastSync":123}""", "onSaved")
        assertTrue(awaitCall("onSaved").getBoolean("success"))
        RecordingWebViewShadow.scripts.clear()
        sync.loadSyncState("onState")
        assertEquals("""{"lastSync":123}""", awaitCall("onState").getString("state"))
    }

    @Test
    fun syncServiceShowsProgressAndHoldsAWakeLock() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        sync.startSyncService()
        // startSyncService only asks for the service to start; Robolectric records the intent, and
        // the test drives the service lifecycle itself.
        val start = app.nextStartedService
        assertEquals(SyncForegroundService.ACTION_START, start.action)
        // create then startCommand runs onCreate and onStartCommand with start id 1; the later
        // commands use ids 2 and 3.
        val controller = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        assertEquals(SyncForegroundService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertEquals("NortaVia:SyncWakeLock", shadowOf(wakeLock).tag)

        // A progress update reaches the running service as another start intent, which is
        // delivered here by hand.
        sync.updateSyncProgress("Uploading", 40)
        controller.withIntent(app.nextStartedService).startCommand(0, 2)
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val progress = shadowOf(manager).getNotification(SyncForegroundService.NOTIFICATION_ID)
        // The notification is posted again under the same id, so the one looked up shows 40 and
        // the new text.
        assertEquals(40, shadowOf(progress).progress)
        assertEquals("Uploading", shadowOf(progress).contentText)

        sync.stopSyncService()
        controller.withIntent(app.nextStartedService).startCommand(0, 3)
        // Stopping releases the wake lock that was taken at start and stops the service from
        // inside.
        assertFalse(wakeLock.isHeld)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun googleSignInThroughTheStandIn() {
        assertTrue(sync.isGoogleSignInAvailable())
        // The diagnostics report that a web client id is set but no Android SHA-1 is configured.
        val diagnostics = JSONObject(sync.getGoogleOAuthDiagnostics())
        assertTrue(diagnostics.getBoolean("webClientIdSet"))
        assertFalse(diagnostics.getBoolean("androidSha1Configured"))
        sync.googleSignIn()
        val result = awaitCall("window.onGoogleSignInResult")
        assertTrue(result.getBoolean("success"))
        assertTrue(result.getString("accessToken").isNotEmpty())
        // The page receives the same token that the helper remembers.
        assertEquals(result.getString("accessToken"), activity.googleSignInHelper.lastKnownAccessToken)
        sync.googleRefreshToken("")
        assertTrue(awaitCall("window.onGoogleTokenRefresh").getBoolean("success"))
        // A token the API rejected is cleared, so re-authorizing gets a new one
        val rejected = activity.googleSignInHelper.lastKnownAccessToken!!
        sync.googleClearInvalidToken(rejected)
        RecordingWebViewShadow.scripts.clear()
        sync.googleRefreshToken("")
        // Only inequality is checked, so any token other than the rejected one passes.
        assertTrue(awaitCall("window.onGoogleTokenRefresh").getString("accessToken") != rejected)
        sync.googleRevokeAccess()
        idle()
        // The token is forgotten only once the main looper has run the revoke's follow-up work,
        // hence the idle.
        assertNull(activity.googleSignInHelper.lastKnownAccessToken)
    }

    @Test
    fun periodicSyncIsScheduledAtStart() {
        // The unique periodic work is enqueued when the app starts, so this test does not need to
        // schedule it.
        val infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(NortaViaApplication.SYNC_WORK_NAME).get()
        assertEquals(1, infos.size)
        assertFalse(infos[0].state.isFinished)
        assertTrue(infos[0].tags.contains(SyncWorker::class.java.name))
        // The DAO query runs off the main thread inside whileIdling while the main looper keeps
        // running; the stored interval is in milliseconds, so 15 minutes is 900000.
        val spec = whileIdling { WorkManagerImpl.getInstance(activity).workDatabase.workSpecDao().getWorkSpec(infos[0].id.toString()) }
        assertEquals(15 * 60_000L, spec.intervalDuration)
    }
}
