/*
 * Drives the LlmBridge through its catalog, model-file, download, server, inference and
 * system-info calls, and asserts on the JSON each call returns or on the callback scripts it sends
 * to the page. The helpers set up the state those calls read. setMemory gives the ActivityManager
 * shadow the RAM figures that context sizing depends on. installSelectedModel writes a file under
 * the default model's name. pin rewrites the in-memory catalog so a download has a hash to be
 * checked against. Tests that run inference call loadModel first, because fetches answer "Model
 * not loaded" until the server is ensured.
 */
package com.nortavia.app

import android.app.ActivityManager
import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LlmBridgeTest : AppTest() {
    /**
     * A getter, so the bridge is fetched again on each use instead of being kept in a field.
     */
    private val llm: LlmBridge get() = bridge("LlmBridge")

    /**
     * Builds a chat request with a fixed two-word system message and one user message. The default
     * maxTokens of -1 is sent unchanged; passing 2 cuts the answer short.
     */
    private fun body(text: String, maxTokens: Int = -1) = JSONObject()
        .put("messages", JSONArray().put(JSONObject().put("role", "system").put("content", "Be brief."))
            .put(JSONObject().put("role", "user").put("content", text)))
        .put("max_tokens", maxTokens).toString()

    /**
     * Values are in megabytes: shl 20 multiplies by 1,048,576, so 16384 becomes 17,179,869,184
     * bytes.
     */
    private fun setMemory(totalMb: Long, availMb: Long) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20; availMem = availMb shl 20 })
    }

    /**
     * The name is the file the default selection gemma-3n-e4b resolves to, which is also where its
     * download lands. The content only needs to exist.
     */
    private fun installSelectedModel(): File =
        File(llm.getModelsDir(), "gemma-3n-E4B-it-Q4_K_M.gguf").apply { writeText("gguf") }

    /**
     * 16384 MB total with 8192 MB free is enough for the full 4096 context, so ensure answers
     * "started".
     */
    private fun loadModel() {
        setMemory(16384, 8192)
        installSelectedModel()
        assertEquals("started", JSONObject(llm.llmServerEnsure("4096")).getString("status"))
    }

    /**
     * Lower-case hex, the same form the bridge writes into the .sha256 file beside a download.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The bundled catalog, as if it pinned [key]'s hash for model [id]. */
    private fun pin(id: String, key: String, data: ByteArray) {
        // Entries are rebuilt from their JSON text, so the put below changes new objects, which
        // reach the bridge only through the field set next.
        val models = llm.loadCatalog().map { JSONObject(it.toString()) }
        models.first { it.getString("id") == id }.put(key, sha256(data))
        // Replaces the private catalogModels list by reflection, so later bridge calls see the
        // pinned hash.
        LlmBridge::class.java.getDeclaredField("catalogModels").apply { isAccessible = true }.set(llm, models)
    }

    @Test
    fun catalogBundledUserSaveLoadDeleteAndFallback() {
        assertTrue(JSONObject(llm.catalogLoadBundled()).getString("data").contains("gemma-3n-e4b"))
        // Schema 2.3 is accepted: the user catalog is saved, read back word for word, and its
        // model "tiny" resolves to a path.
        val user = """{"schemaVersion":"2.3","llmModels":[{"id":"tiny","filename":"tiny.gguf"}]}"""
        assertTrue(JSONObject(llm.catalogSaveUser(user)).getBoolean("success"))
        assertEquals(user, JSONObject(llm.catalogLoadUser()).getString("data"))
        assertTrue(JSONObject(llm.llmModelInstalled("tiny")).has("path"))
        // An unsupported schema is ignored in favour of the bundled catalog
        llm.catalogSaveUser("""{"schemaVersion":"9.0","llmModels":[{"id":"tiny","filename":"tiny.gguf"}]}""")
        assertFalse(JSONObject(llm.llmModelInstalled("tiny")).has("path"))
        assertTrue(JSONObject(llm.llmModelInstalled("gemma-3-4b")).has("path"))
        llm.catalogDeleteUser()
        assertEquals("User catalog not found", JSONObject(llm.catalogLoadUser()).getString("error"))
        // Remote catalog updates are refused over plain HTTP.
        assertEquals("HTTPS required for catalog updates", JSONObject(llm.catalogFetchRemote("http://127.0.0.1/c.json")).getString("error"))
    }

    @Test
    fun selectInstalledFileExistsAndDelete() {
        // The default selection is gemma-3n-e4b. After gemma-3-4b is selected, "installed" follows
        // that model's own file name.
        assertEquals("gemma-3n-e4b", JSONObject(llm.llmGetSelectedModel()).getString("selectedModelId"))
        llm.llmSelectModel("gemma-3-4b")
        assertEquals("gemma-3-4b", JSONObject(llm.llmGetSelectedModel()).getString("selectedModelId"))
        assertFalse(JSONObject(llm.llmModelInstalled()).getBoolean("installed"))
        File(llm.getModelsDir(), "gemma-3-4b-it-Q4_K_M.gguf").writeText("12345")
        assertTrue(JSONObject(llm.llmModelInstalled()).getBoolean("installed"))
        // sizeBytes is the file length: five characters written give five bytes.
        assertEquals(5, JSONObject(llm.llmModelFileExists("gemma-3-4b-it-Q4_K_M.gguf")).getInt("sizeBytes"))
        // Both the lookup and the delete refuse each name: a parent-folder step, a leading dot, a
        // leading dash, and an extension other than .gguf.
        for (unsafe in listOf("../x.gguf", ".hidden.gguf", "-x.gguf", "model.bin")) {
            assertEquals("unsafe filename", JSONObject(llm.llmModelFileExists(unsafe)).getString("error"))
            assertEquals("unsafe filename", JSONObject(llm.llmDeleteModelFile(unsafe)).getString("error"))
        }
        // llmDeleteModel removes the selected model's file, so installed turns false again.
        // llmDeleteModelFile reports through "existed" whether the named file was there.
        assertTrue(JSONObject(llm.llmDeleteModel()).getBoolean("success"))
        assertFalse(JSONObject(llm.llmModelInstalled()).getBoolean("installed"))
        File(llm.getModelsDir(), "other.gguf").writeText("x")
        assertTrue(JSONObject(llm.llmDeleteModelFile("other.gguf")).getBoolean("existed"))
        // A catalog's file names stay inside the models folder too
        llm.catalogSaveUser("""{"schemaVersion":"2.3","llmModels":[{"id":"up","filename":"../up.gguf","mmprojFilename":"../up-proj.gguf"}]}""")
        llm.llmSelectModel("up")
        // Decoy files sit in the parent of the models folder, where "../up.gguf" and
        // "../up-proj.gguf" would point. The final check proves that none of the four refused
        // calls touched them.
        val outside = listOf("up.gguf", "up-proj.gguf").map { File(llm.getModelsDir().parentFile, it).apply { writeText("keep") } }
        assertEquals("unsafe filename", JSONObject(llm.llmDownloadModel("https://127.0.0.1/m.gguf", "up")).getString("error"))
        assertEquals("unsafe filename", JSONObject(llm.llmDownloadMmproj("https://127.0.0.1/p.gguf", "up")).getString("error"))
        assertEquals("unsafe filename", JSONObject(llm.llmDeleteModel()).getString("error"))
        assertEquals("unsafe filename", JSONObject(llm.llmDeleteMmproj()).getString("error"))
        assertTrue(outside.all { it.readText() == "keep" })
    }

    @Test
    fun modelDownloadKeepsItsHash() {
        // The bytes are fixed, so the hash to pin and to compare against can be computed here.
        val data = ByteArray(200_000) { (it % 251).toByte() }
        val url = serve { it.reply(200, data) }
        // Plain HTTP is refused while there is no pinned hash to verify the data against
        assertEquals("HTTPS required for unverified downloads", JSONObject(llm.llmDownloadModel("$url/m.gguf", "gemma-3n-e4b")).getString("error"))
        // With a hash pinned, the same plain-HTTP URL is accepted, because the data can now be
        // checked once it arrives.
        pin("gemma-3n-e4b", "sha256", data)
        assertEquals("started", JSONObject(llm.llmDownloadModel("$url/m.gguf", "gemma-3n-e4b")).getString("status"))
        // The outcome arrives later as a _llmDownloadComplete(JSON.parse(...)) script; argOf takes
        // out the JSON it carries.
        val result = argOf(awaitScript("_llmDownloadComplete(JSON.parse"), "JSON.parse")
        assertTrue(result.toString(), result.getBoolean("success"))
        val file = File(llm.getModelsDir(), "gemma-3n-E4B-it-Q4_K_M.gguf")
        assertEquals(data.size.toLong(), file.length())
        assertEquals(sha256(data) + "\n", File(file.path + ".sha256").readText())
        assertTrue(scripts.any { it.contains("llm:downloadProgress") })
    }

    @Test
    fun downloadWithPinnedHashDiscardsAMismatch() {
        // The pinned hash is that of "expected" but the server sends "tampered". The result flags
        // integrityFailure, and neither the final file nor its .partial file is left.
        pin("gemma-3-4b", "sha256", "expected".toByteArray())
        val url = serve { it.reply(200, "tampered".toByteArray()) }
        llm.llmDownloadModel("$url/m.gguf", "gemma-3-4b")
        val result = argOf(awaitScript("_llmDownloadComplete(JSON.parse"), "JSON.parse")
        assertTrue(result.getBoolean("integrityFailure"))
        assertFalse(File(llm.getModelsDir(), "gemma-3-4b-it-Q4_K_M.gguf").exists())
        assertFalse(File(llm.getModelsDir(), "gemma-3-4b-it-Q4_K_M.gguf.partial").exists())
    }

    @Test
    fun mmprojDownloadAndHttpError() {
        // One server for both cases: /missing answers 404 and every other path answers "proj".
        val url = serve { if (it.requestURI.path == "/missing") it.reply(404, ByteArray(0)) else it.reply(200, "proj".toByteArray()) }
        // Both hashes are pinned, so plain HTTP is accepted for the vision pack and for the model.
        pin("gemma-3-4b", "mmprojSha256", "proj".toByteArray())
        pin("gemma-3-4b", "sha256", "model".toByteArray())
        // gemma-3n-e4b has no vision pack in the catalog, so the call fails at once and names the
        // model.
        assertEquals("No vision pack for model: gemma-3n-e4b", JSONObject(llm.llmDownloadMmproj(url, "gemma-3n-e4b")).getString("error"))
        llm.llmDownloadMmproj("$url/p.gguf", "gemma-3-4b")
        assertTrue(argOf(awaitScript("_llmDownloadComplete(JSON.parse"), "JSON.parse").getBoolean("success"))
        assertTrue(File(llm.getModelsDir(), "mmproj-gemma-3-4b-it-f16.gguf").exists())
        // llmMmprojInstalled checks the selected model, so gemma-3-4b is selected before the
        // check.
        llm.llmSelectModel("gemma-3-4b")
        assertTrue(JSONObject(llm.llmMmprojInstalled()).getBoolean("installed"))
        // Clearing the recorded scripts lets awaitScript find the 404 result and not the earlier
        // success.
        RecordingWebViewShadow.scripts.clear()
        llm.llmDownloadModel("$url/missing", "gemma-3-4b")
        assertEquals("HTTP 404", argOf(awaitScript("_llmDownloadComplete(JSON.parse"), "JSON.parse").getString("error"))
    }

    @Test
    fun ensureNotInstalledLoadsAndAlreadyRunning() {
        assertEquals("model_not_installed", JSONObject(llm.llmServerEnsure("4096")).getString("error"))
        loadModel()
        assertTrue(JSONObject(llm.llmServerStatus()).getBoolean("running"))
        assertEquals(4096, JSONObject(llm.llmServerStatus()).getInt("ctxSize"))
        // A second ensure while the server is up answers already_running instead of loading again.
        assertEquals("already_running", JSONObject(llm.llmServerEnsure("4096")).getString("status"))
    }

    @Test
    fun ensureReducesTheContextWhenRamIsShort() {
        // 4096 MB total and 1024 MB free: the requested 8192 context is cut to 2048, a quarter of
        // the request, and ctxReduced is set.
        setMemory(4096, 1024)
        installSelectedModel()
        val result = JSONObject(llm.llmServerEnsure("8192"))
        assertEquals(2048, result.getInt("effectiveCtx"))
        assertTrue(result.getBoolean("ctxReduced"))
    }

    @Test
    fun ensureAsyncLoadsThroughItsCoroutine() {
        setMemory(16384, 8192)
        installSelectedModel()
        // The call returns only acceptance; the result reaches the page later through
        // window['onEnsure'].
        assertEquals("{\"accepted\":true}", llm.llmServerEnsureAsync("6000", "onEnsure"))
        val result = argOf(awaitScript("window['onEnsure']('"), "window['onEnsure']")
        assertEquals("started", result.getString("status"))
        // The expected 5888 is 23 × 256, the largest multiple of 256 not above the 6000 asked for.
        assertEquals(5888, result.getInt("effectiveCtx"))
        assertTrue(result.getBoolean("jni"))
    }

    @Test
    fun fetchAnswersTheLastUserMessage() {
        assertEquals("Model not loaded", JSONObject(llm.llmFetch("", "POST", "{}", body("hi"))).getString("error"))
        loadModel()
        // With max_tokens 2, the reply is the first two words of the user text and finish_reason
        // is "length". prompt_tokens 5 matches the two words of "Be brief." plus the three of the
        // user text.
        val result = JSONObject(llm.llmFetch("", "POST", "{}", body("hello there world", maxTokens = 2)))
        val response = JSONObject(result.getString("body"))
        val choice = response.getJSONArray("choices").getJSONObject(0)
        assertEquals("hello there", choice.getJSONObject("message").getString("content"))
        assertEquals("length", choice.getString("finish_reason"))
        assertEquals(2, response.getJSONObject("usage").getInt("completion_tokens"))
        assertEquals(5, response.getJSONObject("usage").getInt("prompt_tokens"))
    }

    @Test
    fun fetchAsyncAnswersThroughTheCallback() {
        loadModel()
        // Quotes in the text must survive being put into the callback script and parsed back out.
        assertEquals("{\"accepted\":true}", llm.llmFetchAsync("", "POST", "{}", body("say \"quoted\" words"), "onAnswer"))
        val result = argOf(awaitScript("window['onAnswer']('"), "window['onAnswer']")
        val content = JSONObject(result.getString("body")).getJSONArray("choices").getJSONObject(0)
            .getJSONObject("message").getString("content")
        assertEquals("say \"quoted\" words", content)
    }

    @Test
    fun streamHandsOnTokensThenDone() {
        loadModel()
        // Each delta comes as its own window['onStream'] call and the stream closes with
        // "done":true. Joined, the deltas rebuild the text, and the usage message reports "stop".
        llm.llmFetchStream("", "POST", "{}", body("one two three"), "onStream")
        awaitScript("\"done\":true")
        val deltas = scripts.filter { it.contains("window['onStream'](JSON.parse") }.map { argOf(it, "JSON.parse") }
        assertEquals("one two three", deltas.filter { it.has("delta") }.joinToString("") { it.getString("delta") })
        assertEquals("stop", deltas.first { it.has("usage") }.getString("finishReason"))
    }

    @Test
    fun inputOverTheTokenLimitIsRefused() {
        loadModel()
        val tooLong = body("x".repeat(100_000))
        // Each entry point refuses in its own way. llmFetch returns status 413. llmFetchAsync
        // returns accepted:false yet still calls back with 413. llmFetchStream returns
        // success:false and reports the error through its callback, and no delta is ever sent.
        assertEquals(413, JSONObject(llm.llmFetch("", "POST", "{}", tooLong)).getInt("status"))
        assertEquals("{\"accepted\":false}", llm.llmFetchAsync("", "POST", "{}", tooLong, "onLong"))
        assertEquals(413, argOf(awaitScript("window['onLong']('"), "window['onLong']").getInt("status"))
        assertEquals("{\"success\":false}", llm.llmFetchStream("", "POST", "{}", tooLong, "onLongStream"))
        assertTrue(argOf(awaitScript("window['onLongStream'](JSON.parse"), "JSON.parse").getString("error").startsWith("The note is too long"))
        assertFalse(scripts.any { it.contains("\"delta\"") })
    }

    @Test
    fun cancelStopsAStream() {
        loadModel()
        // 200 words make a stream long enough to cancel part-way; cancelling waits until the first
        // delta "w1" has arrived.
        llm.llmFetchStream("", "POST", "{}", body((1..200).joinToString(" ") { "w$it" }), "onStream")
        awaitScript("\"delta\":\"w1\"")
        assertEquals("{\"success\":true}", llm.llmCancelInference())
        // The closing usage message reports "cancelled" and fewer than 200 completion tokens.
        val usage = argOf(awaitScript("\"usage\""), "JSON.parse")
        assertEquals("cancelled", usage.getString("finishReason"))
        assertTrue(usage.getJSONObject("usage").getInt("completion_tokens") < 200)
    }

    @Test
    fun inferenceTimeoutReachesThePageAsJson() {
        loadModel()
        // Passed in as the request being watched, so the test can check afterwards that the
        // watcher cancelled it.
        val request = Job()
        runBlocking { llm.watchInferenceTimeout(1, "onTimeout", request) }
        val result = argOf(awaitScript("window['onTimeout']('"), "window['onTimeout']")
        assertFalse(result.getBoolean("success"))
        assertTrue(result.getString("error").startsWith("Inference timed out"))
        // The timed-out request is ended, so its generation can't answer the page a second time
        assertTrue(request.isCancelled)
    }

    @Test
    fun customModelConfig() {
        // Saving an empty path leaves no custom model: getCustomModelPath stays empty.
        llm.saveCustomModelConfig("", "{}")
        assertEquals("", llm.getCustomModelPath())
        val custom = File(activity.filesDir, "mine.gguf").apply { writeText("gguf") }
        // The launch args are kept as the JSON text given and come back unchanged.
        llm.saveCustomModelConfig(custom.path, """{"launchArgs":["-c","2048"]}""")
        assertEquals(custom.path, llm.getCustomModelPath())
        assertEquals("""{"launchArgs":["-c","2048"]}""", llm.getCustomModelLaunchArgs())
        setMemory(16384, 8192)
        // The custom file alone lets the server start, although no catalog model is installed.
        assertEquals("started", JSONObject(llm.llmServerEnsure("4096")).getString("status"))
        // Clearing drops the launch args too, and ensure again needs the catalog model, which
        // isn't installed.
        llm.clearCustomModel()
        assertEquals("", llm.getCustomModelLaunchArgs())
        assertEquals("model_not_installed", JSONObject(llm.llmServerEnsure("4096")).getString("error"))
    }

    @Test
    fun systemInfoAndThermalStatus() {
        setMemory(8192, 4096)
        val info = JSONObject(llm.getSystemInfo())
        // totalMemoryMB echoes the 8192 MB given to setMemory.
        assertEquals(8192, info.getInt("totalMemoryMB"))
        assertEquals("stand-in (no inference engine)", info.getString("llmBackend"))
        assertTrue(info.getInt("optimalThreads") >= 1)
        assertTrue(JSONObject(llm.getThermalStatus()).getBoolean("hasApi"))
        assertEquals("{\"installed\":true,\"version\":\"jni-standin\"}", llm.llmServerBinaryInstalled())
    }

    @Test
    fun idleModelIsUnloaded() {
        loadModel()
        // Three minutes of main-looper time pass with no requests. Status is then polled for up to
        // five seconds of real time, because the unload need not have finished when idleFor
        // returns.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMinutes(3))
        val end = System.currentTimeMillis() + 5000
        while (JSONObject(llm.llmServerStatus()).getBoolean("running") && System.currentTimeMillis() < end) Thread.sleep(10)
        assertFalse(JSONObject(llm.llmServerStatus()).getBoolean("running"))
    }
}
