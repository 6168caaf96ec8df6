/*
 * Exercises several app parts and helper classes through the AppTest harness, which supplies the
 * running activity, its JavaScript bridges and a way to idle the main looper. The parts covered
 * are the storage manager's fallback folder, log pruning, SyncWorker, LongArrayMap,
 * SqlQueryBinding, PeriodicWorkRequest and SpeechEnergyDetector. Each test drives the real object
 * and checks what it leaves behind: return values and JSON replies, files on disk, rows in an
 * in-memory SQLite database, or lines in Robolectric's ShadowLog. Two tests depend on timing: the
 * log test waits for a delayed prune, and the worker test polls with a deadline.
 */
package com.nortavia.app

import android.database.sqlite.SQLiteDatabase
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import unnamed.LongArrayMap
import unnamed.PeriodicWorkRequest
import unnamed.SQLiteProgramStatement
import unnamed.SpeechEnergyDetector
import unnamed.SqlQueryBinding
import unnamed.WorkSpec

class PartsTest : AppTest() {

    // ── AndroidStorageManager ──

    @Test
    fun storageNeedsARootAndMigrationNeedsTheFolder() {
        val storage = activity.storageManager
        // No storage root has been chosen yet, so writes return false and sizes come back as -1.
        assertFalse(storage.writeFile("Notebooks/a.txt", "x"))
        assertEquals(-1, storage.getFileSize("Notebooks/a.txt"))
        // An old .nxl note left in the fallback Notebooks folder is what makes needsMigration
        // report true.
        File(storage.getFallbackStorageDir(), "Notebooks").mkdirs()
        File(storage.getFallbackStorageDir(), "Notebooks/old.nxl").writeText("old")
        assertTrue(storage.needsMigration())
        assertEquals("SAF storage not configured", JSONObject(storage.migrateFiles()).getString("error"))
        // Passing null settles on the fallback folder, and once a choice is made no migration is
        // pending.
        storage.handleStorageSetupResult(null)
        assertFalse(storage.needsMigration())
        val info = JSONObject(storage.getStorageInfo())
        assertFalse(info.getBoolean("usingSAF"))
        assertEquals(2, info.getInt("fallbackFileCount")) // the note and the running log (Logs/ lies inside)
    }

    @Test
    fun fallbackStorageFiles() {
        val storage = activity.storageManager
        storage.handleStorageSetupResult(null)
        // The name has two dots to show that the whole file name is kept and not cut at the first
        // dot.
        assertTrue(storage.writeFileBytes("Media/a.b.png", byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), storage.readFileAsBytes("Media/a.b.png"))
        assertTrue(storage.writeFileFromStream("Media/a.b.png", "replaced".byteInputStream()))
        assertEquals("replaced", storage.openInputStream("Media/a.b.png")!!.use { it.readBytes().decodeToString() })
        // Writing the same path again replaces the file in place, so the folder still holds
        // exactly one entry.
        assertEquals(listOf("a.b.png"), File(storage.getFallbackStorageDir(), "Media").list()!!.toList())
        // Fallback paths sit under a NortaVia folder, and a path with no file behind it gives no
        // URI.
        assertTrue(storage.getFileUri("Media/a.b.png")!!.endsWith("/NortaVia/Media/a.b.png"))
        assertNull(storage.getFileUri("Media/none.png"))
        assertTrue(storage.resolveFilePath("Media")!!.isDirectory())
        // Hashing a missing file returns an empty string instead of throwing.
        assertEquals("", storage.calculateFileHash("Media/none.png"))
        // Listing a path that names a file, not a folder, answers with a JSON error.
        assertTrue(JSONObject(storage.listFiles("Media/a.b.png")).getString("error").startsWith("Not a directory"))
    }

    // ── LogManager ──

    @Test
    fun pruningKeepsTheTenNewestLogs() {
        Thread.sleep(1100) // the prune that startLogging runs a second after start goes first
        val androidBridge: MainActivity.AndroidBridge = bridge("AndroidBridge")
        val dir = File(androidBridge.getLogFilePath()).parentFile!!
        // The names must use the same UTC pattern as the real logs, so the pruner can order them
        // by age.
        val format = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Twelve logs, 1 to 12 hours old, plus the running log make 13. Keeping the ten newest
        // leaves the running log and the 1 to 9 hour ones and deletes the 10, 11 and 12 hour ones,
        // which is the 3 that manualPrune reports.
        val recent = (1..12).map { File(dir, "NortaVia_${format.format(Date(System.currentTimeMillis() - it * 3600_000L))}_UTC.txt").apply { writeText("") } }
        assertEquals(3, androidBridge.manualPrune())
        assertTrue(recent.take(9).all { it.exists() })
        assertTrue(recent.drop(9).none { it.exists() })
        assertTrue(File(androidBridge.getLogFilePath()).exists())
    }

    // ── SyncWorker ──

    @Test
    fun syncWorkerSucceeds() {
        val request = OneTimeWorkRequest.from(SyncWorker::class.java)
        val workManager = WorkManager.getInstance(activity)
        workManager.enqueue(request)
        // The work runs on WorkManager's executor, so the test polls for up to 10 s and idles the
        // main looper between checks. A timeout leaves an unfinished state, which fails the final
        // assert.
        val end = System.currentTimeMillis() + 10_000
        var state = workManager.getWorkInfoById(request.id).get().state
        while (!state.isFinished && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
            state = workManager.getWorkInfoById(request.id).get().state
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
    }

    // ── unnamed ──

    @Test
    fun longArrayMapKeepsKeysSortedReusesSlotsCompactsAndGrows() {
        val map = LongArrayMap<String>()
        // A new map starts with 14 slots.
        assertEquals(14, map.keys.size)
        // Keys are inserted in descending order to show that put keeps the key array sorted.
        for (k in 14 downTo 1) map.put(k * 10L, "v${k * 10}")
        assertEquals((1..14).map { it * 10L }, map.keys.toList())
        assertEquals("v70", map.get(70L))
        assertNull(map.get(75L))
        // A put on an existing key replaces its value in place.
        map.put(70L, "seventy")
        assertEquals("seventy", map.get(70L))

        // A deleted slot at the insertion point is reused in place
        map.values[2] = LongArrayMap.DELETED
        // The value is marked DELETED by hand, so the flag is set as a real removal would set it,
        // and get then treats key 30 as absent.
        map.needsCompaction = true
        assertNull(map.get(30L))
        // 25 sorts between 20 and 30, so its insertion point is the deleted slot at index 2. It
        // takes that slot and the size stays 14.
        map.put(25L, "v25")
        assertEquals(14, map.size)
        assertEquals("v25", map.get(25L))

        // Full with a deleted entry: compaction makes room instead of growing
        map.values[3] = LongArrayMap.DELETED
        map.needsCompaction = true
        // Key 40 at index 3 is marked deleted, so 45 fits once compaction drops it, giving 10, 20,
        // 25, 45, 50 and so on.
        map.put(45L, "v45")
        assertEquals(14, map.keys.size)
        assertTrue(map.toString().startsWith("{10=v10, 20=v20, 25=v25, 45=v45, 50=v50"))

        // Full without one: the arrays grow to 30 slots
        map.put(150L, "v150")
        assertEquals(30, map.keys.size)
        assertEquals("v150", map.get(150L))
        // The clone keeps its own entries, so clearing the original leaves 150 readable in the
        // copy.
        val copy = map.clone() as LongArrayMap<*>
        map.clear()
        assertNull(map.get(150L))
        assertEquals("v150", copy.get(150L))
    }

    @Test
    fun sqlQueryBindingBindsEachTypeIntoSqlite() {
        // A null path gives an in-memory database.
        val db = SQLiteDatabase.create(null)
        // The columns have no declared types, so SQLite keeps each bound value's own storage
        // class.
        db.execSQL("CREATE TABLE t (a, b, c, d, e, f, g, h, i, j)")
        val statement = db.compileStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
        // Ten values, one for each type the binder handles, including null, a byte array and a
        // Boolean.
        SqlQueryBinding.bind(
            SQLiteProgramStatement(statement),
            arrayOf(null, byteArrayOf(7, 8), 1.5f, 2.25, 3L, 4, 5.toShort(), 6.toByte(), "text", true)
        )
        statement.executeInsert()
        db.rawQuery("SELECT * FROM t", null).use { c ->
            assertTrue(c.moveToFirst())
            assertTrue(c.isNull(0))
            assertArrayEquals(byteArrayOf(7, 8), c.getBlob(1))
            assertEquals(1.5, c.getDouble(2), 0.0)
            assertEquals(2.25, c.getDouble(3), 0.0)
            // Long, Int, Short and Byte are all bound as integers and read back as 3 to 6.
            assertEquals(listOf(3L, 4L, 5L, 6L), (4..7).map { c.getLong(it) })
            assertEquals("text", c.getString(8))
            // The Boolean true is stored as the integer 1.
            assertEquals(1L, c.getLong(9))
        }
        val error = assertThrows(IllegalArgumentException::class.java) {
            // A type with no binding, here a Date, fails with IllegalArgumentException.
            SqlQueryBinding.bind(SQLiteProgramStatement(statement), arrayOf(Date(0)))
        }
        assertTrue(error.message!!.startsWith("Cannot bind"))
        // A query built with no arguments has an argCount of 0, and bindTo binds nothing. The
        // count is 1 because of the row inserted above.
        val query = SqlQueryBinding("SELECT count(*) FROM t")
        val count = db.compileStatement(query.getSql())
        query.bindTo(SQLiteProgramStatement(count))
        assertEquals(0, query.argCount)
        assertEquals(1L, count.simpleQueryForLong())
    }

    @Test
    fun periodicWorkRequestRaisesTheIntervalAndRefusesExpedited() {
        // The argument reads as minutes: 60 gives 3,600,000 ms. 10 minutes falls below 900,000 ms,
        // so it is raised to that value and the change is logged under WorkSpec.TAG.
        val short = PeriodicWorkRequest.Builder(10)
        assertEquals(900_000L, short.workSpec.intervalDuration)
        // The flex period follows the interval in both cases.
        assertEquals(900_000L, short.workSpec.flexDuration)
        assertTrue(ShadowLog.getLogsForTag(WorkSpec.TAG).any { it.msg.contains("Changed to 900000") })
        val hourly = PeriodicWorkRequest.Builder(60)
        assertEquals(3_600_000L, hourly.workSpec.intervalDuration)
        assertEquals(3_600_000L, hourly.workSpec.flexDuration)
        val request = hourly.build()
        // The built request runs SyncWorker.
        assertEquals(SyncWorker::class.java.name, request.workSpec.workerClassName)
        // Setting expedited directly on the spec makes build refuse the request.
        hourly.workSpec.expedited = true
        assertEquals("PeriodicWorkRequests cannot be expedited", assertThrows(IllegalArgumentException::class.java) { hourly.build() }.message)
    }

    /**
     * 160 samples alternating between plus and minus the amplitude, so the frame's RMS is exactly
     * that amplitude.
     */
    private fun frame(amplitude: Int) = ShortArray(160) { (if (it % 2 == 0) amplitude else -amplitude).toShort() }

    private fun SpeechEnergyDetector.logNext(amplitude: Int, tag: String): String {
        // The detector limits how often it logs, so lastLogTime is reset to let this frame's state
        // line through.
        ReflectionHelpers.setField(this, "lastLogTime", 0L)
        processFrame(frame(amplitude), 160)
        return ShadowLog.getLogsForTag(tag).last().msg
    }

    @Test
    fun speechDetectorTellsSpeechFromNoise() {
        val energy = SpeechEnergyDetector("VadEnergy", 3000f)
        // The first quiet frame at an RMS of 100 sets the floor to 100, and constant frames show a
        // cv of 0.
        assertEquals("VAD: rms=100 floor=100 attack=190 release=136 peak=100 cv=0.000 speaking=false", energy.logNext(100, "VadEnergy"))
        repeat(5) { energy.processFrame(frame(100), 160) }
        // After six frames at 100, a frame at 2000 is judged speech by energy alone.
        assertTrue(energy.logNext(2000, "VadEnergy").endsWith("speaking=true (energy)"))

        // A learned level too close to the floor: modulation carries the decision, warned once
        val modulated = SpeechEnergyDetector("VadMod", 110f)
        // Frames alternate between an RMS of 300 and 500, so the level varies from frame to frame
        // and modulation can be measured.
        repeat(7) { modulated.processFrame(frame(if (it % 2 == 0) 300 else 500), 160) }
        assertTrue(modulated.logNext(300, "VadMod").endsWith("speaking=true (mod)"))
        // The learned-level warning appears once, although many frames were processed.
        assertEquals(1, ShadowLog.getLogsForTag("VadMod").count { it.msg.startsWith("learned speech level") })
        val steady = SpeechEnergyDetector("VadNoise", 110f)
        // An empty frame of 0 samples is ignored and produces no log line.
        steady.processFrame(ShortArray(0), 0)
        assertTrue(ShadowLog.getLogsForTag("VadNoise").isEmpty())
        repeat(8) { steady.processFrame(frame(500), 160) }
        // A steady 500 with the same 110 setting has no modulation, so it is not taken as speech.
        assertTrue(steady.logNext(500, "VadNoise").endsWith("speaking=false"))
    }
}
