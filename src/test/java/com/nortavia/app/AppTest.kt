/*
 * Base for Robolectric tests: it launches MainActivity fresh before each test and resets static
 * state after it. Tests reach the app's JavaScript interfaces through the recording WebView shadow
 * and watch the scripts the app evaluates. They poll the main looper until an expected call
 * appears, then parse its JSON argument. Other helpers answer runtime-permission requests as the
 * system would, run suspending work off the main thread while the looper keeps moving, and serve
 * HTTP from a loopback server that is stopped after each test.
 */
package com.nortavia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.PlayStoreStandIn
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Starts the app as the launcher does and gives tests the page's view of it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    private var server: HttpServer? = null

    @Before
    fun startApp() {
        // These shadow lists are static, so they are emptied before the activity is built;
        // otherwise scripts from an earlier test could satisfy this test's waits.
        RecordingWebViewShadow.scripts.clear()
        RecordingWebViewShadow.clients.clear()
        HostPrintManagerShadow.JOBS.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        // The server stops with no delay; it is null when the test never called serve.
        server?.stop(0)
        PlayStoreStandIn.clear()
        // FileProvider and WorkManager keep state in statics that outlive Robolectric's application.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Both singleton fields are nulled so that a later test does not get the instance built
        // for this test's application.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> bridge(name: String): T =
        Shadow.extract<RecordingWebViewShadow>(activity.webView).getJavascriptInterface(name) as T

    val scripts: List<String> get() = RecordingWebViewShadow.scripts

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until a script containing [text] has been evaluated; returns it. */
    fun awaitScript(text: String, timeoutMs: Long = 15_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            // The latest matching script wins, which is why tests that await the same callback
            // twice clear the scripts in between.
            scripts.lastOrNull { it.contains(text) }?.let { return it }
            Thread.sleep(5)
        }
        // fail always throws; the throw after it is there only to satisfy the String return type.
        fail("No script with '$text'; scripts were:\n${scripts.joinToString("\n").take(4000)}")
        throw AssertionError()
    }

    fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** Answers the last runtime-permission request the activity made, as the system does. */
    fun answerPermissionRequest(granted: Boolean) = answerPermissionRequest { granted }

    /** The same, answering each requested permission as [granted] says. */
    fun answerPermissionRequest(granted: (String) -> Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        grant(*request.requestedPermissions.filter(granted).toTypedArray())
        // For example, requested [CAMERA, RECORD_AUDIO] with granted = { it == CAMERA } gives
        // [GRANTED, DENIED], and only CAMERA is granted above.
        val results = IntArray(request.requestedPermissions.size) {
            if (granted(request.requestedPermissions[it])) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // dispatchRequestPermissionsResult is a private Activity method that routes these extras
        // to the request's callback, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, data)
        )
    }

    /** Runs [block] off the main thread, running the main looper until it ends; returns its result. */
    fun <T> whileIdling(block: suspend () -> T): T {
        // Running the block on IO keeps the main thread free for idle() below, so a block that
        // waits on main-thread callbacks can finish.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 30_000
        while (!result.isCompleted && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        return runBlocking { result.await() }
    }

    /** The JSON argument of the last script calling [call]: an object, or a string holding one. */
    fun awaitCall(call: String, timeoutMs: Long = 15_000): JSONObject = argOf(awaitScript("$call(", timeoutMs), call)

    fun argOf(script: String, call: String): JSONObject {
        // Parsing starts just after the opening parenthesis of the first occurrence of call, and
        // JSONTokener reads one value and ignores the rest. For example, onHttp({"status":201})
        // yields the object {"status":201}.
        val value = JSONTokener(script.substring(script.indexOf("$call(") + call.length + 1)).nextValue()
        // Bridges that pass a quoted JSON string have that string parsed a second time.
        return value as? JSONObject ?: JSONObject(value as String)
    }

    /** A server on loopback; returns its base URL. */
    fun serve(handler: (HttpExchange) -> Unit): String {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // use closes each exchange after the handler returns, even when the handler throws.
        http.createContext("/") { exchange -> exchange.use(handler) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String = "application/octet-stream") {
        responseHeaders.add("Content-Type", contentType)
        // A length of -1 tells the server there is no body; 0 would instead mean a chunked body of
        // unknown length.
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }
}
