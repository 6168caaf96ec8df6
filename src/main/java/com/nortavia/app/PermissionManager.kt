/*
 * Connects Android runtime permissions to a WebView page. A permission group named by JavaScript
 * is turned into the platform permission strings for the running API level and checked. The
 * request is then answered at once, explained with a rationale dialog, redirected to a settings
 * dialog, or launched through one of two Activity Result launchers. The launcher callbacks read
 * the pending fields set just before launch, record each answered permission in private
 * SharedPreferences, and pass a PermissionResult to notifyJavaScript, which calls window callbacks
 * on the UI thread. Status queries return hand-built JSON strings.
 */
package com.nortavia.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Manages runtime permissions for NortaVia.
 *
 * Handles permission lifecycle:
 * 1. Check current permission status
 * 2. Show rationale dialog if needed (shouldShowRequestPermissionRationale)
 * 3. Request permission via Activity Result API
 * 4. Handle results via callbacks to WebView JavaScript
 * 5. Track permission status across app sessions
 * 6. Fallback to app settings when permanently denied
 *
 * Covers:
 * - Granular media permissions (API 33+)
 * - POST_NOTIFICATIONS permission (API 33+)
 * - Partial media access (API 34+)
 */
class PermissionManager(
    private val activity: ComponentActivity,
    private var webView: WebView? = null
) {
    /**
     * All keys live in one private preferences file; per-permission and per-group keys are built
     * by appending the full permission string or the enum name to a prefix.
     */
    companion object {
        private const val TAG = "PermissionManager"
        private const val PREFS_NAME = "nortavia_permissions"
        /**
         * Prefix for the per-permission flag that markAsRequested sets after any answer, granted
         * or not, and hasBeenRequestedBefore reads, e.g. denied_android.permission.CAMERA.
         */
        private const val KEY_PERMISSION_DENIED_PREFIX = "denied_"
        /**
         * Set once by requestEssentialPermissions, whether or not that call launched a request.
         */
        private const val KEY_INITIAL_PERMISSIONS_REQUESTED = "initial_permissions_requested"
        /**
         * Per-group flag written when the rationale dialog is shown, keyed by enum name, e.g.
         * rationale_shown_CAMERA.
         */
        private const val KEY_RATIONALE_SHOWN_PREFIX = "rationale_shown_"
    }

    /**
     * Represents a permission group that may contain multiple permissions.
     */
    enum class PermissionGroup {
        CAMERA,
        MICROPHONE,
        MEDIA_IMAGES,
        MEDIA_AUDIO,
        MEDIA_VIDEO,
        /**
         * Also the group a multi-permission result is reported under when no group is pending, and
         * the group inferred for any permission string without its own mapping.
         */
        MEDIA_ALL,
        /**
         * Maps to no permissions on API 33 and up, so it is reported granted there without any
         * prompt.
         */
        STORAGE_LEGACY,
        /**
         * Empty below API 33, so checks and requests for it succeed there without prompting.
         */
        NOTIFICATIONS
    }

    /**
     * Maps PermissionGroup to actual permission strings based on Android API level.
     */
    private fun getPermissionsForGroup(group: PermissionGroup): List<String> {
        // Each group resolves against SDK_INT at call time; the branches run from the highest
        // level down, so the first match wins. An empty list means nothing is needed, and every
        // caller treats it as granted.
        val api = Build.VERSION.SDK_INT
        
        return when (group) {
            PermissionGroup.CAMERA -> {
                listOf(Manifest.permission.CAMERA)
            }
            PermissionGroup.MICROPHONE -> {
                listOf(Manifest.permission.RECORD_AUDIO)
            }
            PermissionGroup.MEDIA_IMAGES -> {
                when {
                    // On API 34 and up the user-selected visual permission is requested alongside
                    // the full one so the system can offer partial access; isGranted still needs
                    // both to be granted.
                    api >= 34 -> listOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                    api >= 33 -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
                    // API 29 to 32 request only read access; below 29 write access is added, so a
                    // request there goes out as two permissions through the multiple launcher.
                    api >= 29 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> listOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            PermissionGroup.MEDIA_AUDIO -> {
                when {
                    api >= 33 -> listOf(Manifest.permission.READ_MEDIA_AUDIO)
                    api >= 29 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> listOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            PermissionGroup.MEDIA_VIDEO -> {
                when {
                    api >= 34 -> listOf(
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                    api >= 33 -> listOf(Manifest.permission.READ_MEDIA_VIDEO)
                    api >= 29 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> listOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            PermissionGroup.MEDIA_ALL -> {
                when {
                    // Largest set: four permissions on API 34 and up, three on 33; any one of them
                    // denied makes isGranted false for the whole group.
                    api >= 34 -> listOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    )
                    api >= 33 -> listOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.READ_MEDIA_VIDEO
                    )
                    api >= 29 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> listOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            PermissionGroup.STORAGE_LEGACY -> {
                when {
                    api >= 33 -> emptyList()
                    api >= 29 -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> listOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            }
            PermissionGroup.NOTIFICATIONS -> {
                if (api >= 33) {
                    listOf(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    emptyList() // No permission needed before Android 13
                }
            }
        }
    }

    /**
     * Result from a permission request.
     */
    data class PermissionResult(
        val group: PermissionGroup,
        val granted: Boolean,
        val permanentlyDenied: Boolean = false,
        val partialAccess: Boolean = false
    )

    /**
     * Group of the request in flight, set right before a launcher starts and cleared by the result
     * handler; there is one slot, so a second launch before the first result overwrites it.
     */
    private var pendingPermissionGroup: PermissionGroup? = null
    /**
     * Set only on the single-permission path; the single launcher's callback does nothing while
     * this is null.
     */
    private var pendingSinglePermission: String? = null

    /**
     * Activity Result launchers for permission requests.
     */
    private val singlePermissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingSinglePermission?.let { permission ->
                handleSinglePermissionResult(permission, granted)
            }
        }

    /**
     * Both launchers are registered during construction, and the Activity Result API requires
     * registration before the activity is started, so this object has to be built early, such as
     * in onCreate. This callback runs the handler even for an empty map.
     */
    private val multiplePermissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            handleMultiplePermissionResults(results)
        }

    /**
     * Set the WebView reference for JavaScript callbacks.
     */
    fun setWebView(webView: WebView) {
        // notifyJavaScript drops results while no WebView is set, so this must be called before
        // any request whose answer the page needs.
        this.webView = webView
    }

    // ============================================================
    // Permission Status Checking
    // ============================================================

    /**
     * Check if a permission group is fully granted.
     */
    fun isGranted(group: PermissionGroup): Boolean {
        val permissions = getPermissionsForGroup(group)
        
        // Empty list means the permission is not required on this API level
        if (permissions.isEmpty()) return true
        
        // Every permission must be granted, e.g. MEDIA_IMAGES on API 34 with
        // READ_MEDIA_VISUAL_USER_SELECTED granted but READ_MEDIA_IMAGES denied returns false.
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    // ============================================================
    // SharedPreferences for tracking permission state
    // ============================================================

    private fun hasBeenRequestedBefore(permission: String): Boolean {
        // False for a permission never answered, which keeps a first denial from being read as
        // permanent.
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean("${KEY_PERMISSION_DENIED_PREFIX}$permission", false)
    }

    private fun markAsRequested(permission: String) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the next read already sees the flag.
        prefs.edit().putBoolean("${KEY_PERMISSION_DENIED_PREFIX}$permission", true).apply()
    }

    // ============================================================
    // Permission Request Flow
    // ============================================================

    /**
     * Request permission for a group. Shows rationale dialog if needed.
     * Calls back via JavaScript when complete.
     */
    fun request(group: PermissionGroup) {
        // Checks run in order: already granted, nothing needed, permanently denied, rationale,
        // direct launch. Each path either notifies JavaScript now, shows a dialog that ends in a
        // notify or a launch, or starts a request whose handler notifies.
        val api = Build.VERSION.SDK_INT
        Log.i(TAG, "Permission request: $group (API $api)")

        // Check if already granted
        if (isGranted(group)) {
            // An already-granted group gets its callback without any prompt and without touching
            // the stored flags.
            Log.d(TAG, "$group already granted")
            notifyJavaScript(PermissionResult(group, granted = true))
            return
        }

        // Get permissions needed for this group
        val permissions = getPermissionsForGroup(group)
        
        // Handle empty permissions (not needed on this API level)
        if (permissions.isEmpty()) {
            Log.d(TAG, "$group not required for API $api")
            notifyJavaScript(PermissionResult(group, granted = true))
            return
        }

        // Check if we should show rationale
        val shouldShowRationale = permissions.any { permission ->
            activity.shouldShowRequestPermissionRationale(permission)
        }
        
        // Check if permanently denied (not granted, requested before and no rationale offered)
        val isPermDenied = permissions.any { permission ->
            ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
            !activity.shouldShowRequestPermissionRationale(permission) && hasBeenRequestedBefore(permission)
        }

        when {
            // Permanently denied: need to go to settings
            isPermDenied -> {
                // Checked before the rationale case, so with several permissions one permanently
                // denied member sends the whole group to Settings. For CAMERA, the first call has
                // no stored flag and launches directly. If shouldShowRequestPermissionRationale
                // then returns true, the next call shows the rationale. Once it returns false
                // while the flag is set and the permission is still missing, this branch is taken.
                Log.w(TAG, "$group permanently denied, showing settings dialog")
                showSettingsDialog(group)
            }
            
            // Should show rationale: show dialog then request
            shouldShowRationale -> {
                Log.d(TAG, "$group needs rationale dialog")
                showRationaleDialog(group, permissions)
            }
            
            // Request permission directly
            else -> {
                Log.d(TAG, "$group launching permission request")
                // A one-element list goes to the single launcher; longer lists go to the multiple
                // launcher.
                launchPermissionRequest(group, permissions)
            }
        }
    }

    /**
     * Request essential permissions on first launch.
     */
    fun requestEssentialPermissions() {
        // One-time first-launch prompt guarded by a stored flag; the only permission it collects
        // is POST_NOTIFICATIONS, and only on API 33 and up when not yet granted.
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val initialRequested = prefs.getBoolean(KEY_INITIAL_PERMISSIONS_REQUESTED, false)

        if (initialRequested) {
            Log.d(TAG, "Initial permissions already requested, skipping")
            return
        }

        Log.i(TAG, "Requesting essential permissions (first launch)")
        
        val permissionsToRequest = mutableListOf<String>()
        
        // POST_NOTIFICATIONS for Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            // Uses the multiple launcher even for one permission, so the answer goes through
            // handleMultiplePermissionResults and is labelled NOTIFICATIONS rather than MEDIA_ALL.
            pendingPermissionGroup = PermissionGroup.NOTIFICATIONS
            multiplePermissionLauncher.launch(permissionsToRequest.toTypedArray())
        }

        // Set even when nothing was launched (below API 33 or already granted), so every later
        // call returns early.
        prefs.edit().putBoolean(KEY_INITIAL_PERMISSIONS_REQUESTED, true).apply()
    }

    private fun launchPermissionRequest(group: PermissionGroup, permissions: List<String>) {
        // Must be set before launching, because the result callbacks read it to label the result.
        pendingPermissionGroup = group
        
        if (permissions.size == 1) {
            // The multi branch leaves this slot untouched, so the single callback only acts on
            // results launched here.
            pendingSinglePermission = permissions[0]
            singlePermissionLauncher.launch(permissions[0])
        } else {
            multiplePermissionLauncher.launch(permissions.toTypedArray())
        }
    }

    // ============================================================
    // Permission Result Handling
    // ============================================================

    private fun handleSinglePermissionResult(permission: String, granted: Boolean) {
        Log.i(TAG, "Single permission result: $permission = $granted")
        // Recorded on every answer, granted or denied; request later uses it to tell a repeat
        // denial from a first one.
        markAsRequested(permission)
        
        // If the pending slot is empty, the group is inferred from the permission string.
        val group = pendingPermissionGroup ?: inferGroupFromPermission(permission)
        // A denial without a rationale offered is reported as permanent; after a denial where the
        // system still offers a rationale this is false.
        val permanentlyDenied = !granted && !activity.shouldShowRequestPermissionRationale(permission)
        
        notifyJavaScript(PermissionResult(group, granted, permanentlyDenied, false))
        
        // Both slots are cleared after notifying, so a later single callback without a new launch
        // does nothing.
        pendingSinglePermission = null
        pendingPermissionGroup = null
    }

    private fun handleMultiplePermissionResults(results: Map<String, Boolean>) {
        Log.i(TAG, "Multiple permission results: ${results.entries.joinToString { "${it.key.substringAfterLast('.')}=${it.value}" }}")
        
        // Every returned key is flagged, including those that came back granted.
        results.keys.forEach { markAsRequested(it) }
        
        // An empty result (the request was cancelled or interrupted) grants nothing
        val allGranted = results.isNotEmpty() && results.values.all { it }
        // Any denied permission without a rationale marks the whole result permanent, e.g.
        // {IMAGES=false, VIDEO=true} with no rationale for IMAGES gives permanentlyDenied=true and
        // granted=false.
        val permanentlyDenied = results.any { (permission, granted) ->
            !granted && !activity.shouldShowRequestPermissionRationale(permission)
        }
        
        // Check for partial access (Android 14+)
        val partialAccess = if (Build.VERSION.SDK_INT >= 34) {
            // Partial access means the user picked specific items: the user-selected visual
            // permission came back true while full images or full video, where requested, was
            // refused. For example, {IMAGES=false, VIDEO=false, VISUAL_USER_SELECTED=true} gives
            // partialAccess=true, so the result reports granted=true even though allGranted is false.
            results[Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED] == true &&
            (results[Manifest.permission.READ_MEDIA_IMAGES] == false ||
             results[Manifest.permission.READ_MEDIA_VIDEO] == false)
        } else false
        
        val group = pendingPermissionGroup ?: PermissionGroup.MEDIA_ALL
        // Reported as granted when everything was granted or partial access was detected;
        // partialAccess is passed too, so the page can tell the two cases apart.
        notifyJavaScript(PermissionResult(group, allGranted || partialAccess, permanentlyDenied, partialAccess))
        
        // Only the group slot is cleared here; the single-permission slot belongs to the other
        // launcher.
        pendingPermissionGroup = null
    }

    /**
     * Reverse lookup used only for single results without a pending group; both storage
     * permissions map to STORAGE_LEGACY, and READ_MEDIA_VISUAL_USER_SELECTED and any other string
     * fall to MEDIA_ALL.
     */
    private fun inferGroupFromPermission(permission: String): PermissionGroup {
        return when (permission) {
            Manifest.permission.CAMERA -> PermissionGroup.CAMERA
            Manifest.permission.RECORD_AUDIO -> PermissionGroup.MICROPHONE
            Manifest.permission.READ_MEDIA_IMAGES -> PermissionGroup.MEDIA_IMAGES
            Manifest.permission.READ_MEDIA_AUDIO -> PermissionGroup.MEDIA_AUDIO
            Manifest.permission.READ_MEDIA_VIDEO -> PermissionGroup.MEDIA_VIDEO
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> PermissionGroup.STORAGE_LEGACY
            Manifest.permission.POST_NOTIFICATIONS -> PermissionGroup.NOTIFICATIONS
            else -> PermissionGroup.MEDIA_ALL
        }
    }

    // ============================================================
    // Dialogs
    // ============================================================

    private fun showRationaleDialog(group: PermissionGroup, permissions: List<String>) {
        // The rationale flag below is written as soon as the dialog is posted, before the user
        // answers. The dialog is not cancelable, so it ends only through Grant, which launches the
        // same list, or Not Now.
        val message = getRationaleMessage(group)
        val title = "Permission Required"
        
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Grant") { dialog, _ ->
                    dialog.dismiss()
                    launchPermissionRequest(group, permissions)
                }
                .setNegativeButton("Not Now") { dialog, _ ->
                    dialog.dismiss()
                    // A plain denial with permanentlyDenied=false, so the page may ask again
                    // later.
                    notifyJavaScript(PermissionResult(group, granted = false))
                }
                .setCancelable(false)
                .show()
        }
        
        // Mark rationale as shown
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("${KEY_RATIONALE_SHOWN_PREFIX}${group.name}", true)
            .apply()
    }

    private fun showSettingsDialog(group: PermissionGroup) {
        // Label used only in this dialog's text; the when must cover every group.
        val permissionName = when (group) {
            PermissionGroup.CAMERA -> "camera capture"
            PermissionGroup.MICROPHONE -> "audio recording"
            PermissionGroup.MEDIA_IMAGES -> "photo import"
            PermissionGroup.MEDIA_AUDIO -> "audio file import"
            PermissionGroup.MEDIA_VIDEO -> "video import"
            PermissionGroup.MEDIA_ALL -> "media import"
            PermissionGroup.STORAGE_LEGACY -> "file access"
            PermissionGroup.NOTIFICATIONS -> "notification"
        }

        // Open Settings leaves the app without sending any result to JavaScript; the page learns
        // the new state only by querying again, for example with checkPermission. Cancel reports a
        // permanent denial.
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("Permission Required")
                .setMessage(
                    "The $permissionName permission has been permanently denied. " +
                    "To enable this feature, please grant the permission in your device Settings.\n\n" +
                    "Settings > Apps > NortaVia > Permissions"
                )
                .setPositiveButton("Open Settings") { dialog, _ ->
                    dialog.dismiss()
                    openAppSettings()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog.dismiss()
                    notifyJavaScript(PermissionResult(group, granted = false, permanentlyDenied = true))
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * This when is an expression over the enum, so adding a group fails to compile until a message
     * is added here.
     */
    private fun getRationaleMessage(group: PermissionGroup): String {
        return when (group) {
            PermissionGroup.CAMERA ->
                "NortaVia needs camera access to capture photos for your image notes. " +
                "Without this permission, the camera capture feature will be unavailable."
            
            PermissionGroup.MICROPHONE ->
                "NortaVia needs microphone access to record audio for your voice notes " +
                "and transcription features. Without this permission, audio recording will be unavailable."
            
            PermissionGroup.MEDIA_IMAGES ->
                "NortaVia needs access to your photos to import images into your notes. " +
                "You can choose to grant access to all photos or select specific ones."
            
            PermissionGroup.MEDIA_AUDIO ->
                "NortaVia needs access to your audio files to import recordings into your notes."
            
            PermissionGroup.MEDIA_VIDEO ->
                "NortaVia needs access to your videos to import and play video files in your notes."
            
            PermissionGroup.MEDIA_ALL ->
                "NortaVia needs access to your media files (photos, audio, and video) to import content into your notes."
            
            PermissionGroup.STORAGE_LEGACY ->
                "NortaVia needs storage access to open and save your notebook files."
            
            PermissionGroup.NOTIFICATIONS ->
                "NortaVia uses notifications to show recording status and backup reminders. " +
                "You can change this later in Settings."
        }
    }

    // ============================================================
    // JavaScript Bridge
    // ============================================================

    /**
     * JavaScript-friendly permission bridge.
     */
    inner class PermissionBridge {
        
        /**
         * JavascriptInterface methods are called on a WebView background thread, so the request is
         * posted to the UI thread; its outcome arrives later through the window callbacks, not as
         * a return value.
         */
        @JavascriptInterface
        fun requestPermission(groupName: String) {
            Log.d(TAG, "[Bridge] requestPermission: $groupName")
            val group = parseGroupName(groupName)
            if (group != null) {
                activity.runOnUiThread {
                    request(group)
                }
            } else {
                // Unknown names are only logged; no callback reaches JavaScript.
                Log.e(TAG, "Unknown permission group: $groupName")
            }
        }

        /**
         * Unknown names return false, the same as a denied group.
         */
        @JavascriptInterface
        fun isPermissionGranted(groupName: String): Boolean {
            val group = parseGroupName(groupName)
            return if (group != null) {
                isGranted(group)
            } else {
                false
            }
        }

        /**
         * Returns the same JSON as getPermissionStatus, or an error object echoing the given name
         * when it cannot be parsed.
         */
        @JavascriptInterface
        fun checkPermission(groupName: String): String {
            Log.d(TAG, "[Bridge] checkPermission: $groupName")
            val group = parseGroupName(groupName)
            if (group == null) {
                return """{"error":"unknown_group","group":"$groupName"}"""
            }
            
            return getPermissionStatus(group)
        }

        @JavascriptInterface
        fun getAllStatuses(): String {
            Log.d(TAG, "[Bridge] getAllStatuses")
            return getAllPermissionStatuses()
        }

        /**
         * The qualified this is needed because this bridge method has the same name as the outer
         * one it delegates to.
         */
        @JavascriptInterface
        fun openAppSettings() {
            Log.d(TAG, "[Bridge] openAppSettings")
            activity.runOnUiThread {
                this@PermissionManager.openAppSettings()
            }
        }

        /**
         * Matching ignores case and surrounding whitespace, e.g. " Photos " gives MEDIA_IMAGES.
         * Every lowercase enum name is accepted, so names sent by notifyJavaScript parse back. A
         * bare "audio" is not an alias and gives null.
         */
        private fun parseGroupName(name: String): PermissionGroup? {
            return when (name.lowercase().trim()) {
                "camera" -> PermissionGroup.CAMERA
                "microphone", "mic", "audio_record" -> PermissionGroup.MICROPHONE
                "media", "all_media", "media_all" -> PermissionGroup.MEDIA_ALL
                "images", "photos", "media_images" -> PermissionGroup.MEDIA_IMAGES
                "audio_files", "media_audio" -> PermissionGroup.MEDIA_AUDIO
                "video", "videos", "media_video" -> PermissionGroup.MEDIA_VIDEO
                "storage", "files", "storage_legacy" -> PermissionGroup.STORAGE_LEGACY
                "notifications", "notification" -> PermissionGroup.NOTIFICATIONS
                else -> {
                    Log.w(TAG, "Unknown permission group name: $name")
                    null
                }
            }
        }

        /**
         * Lets the page adapt to the same SDK_INT that drives the group mapping.
         */
        @JavascriptInterface
        fun getApiLevel(): Int {
            return Build.VERSION.SDK_INT
        }

        /**
         * True exactly when MEDIA_IMAGES, MEDIA_VIDEO and MEDIA_ALL include the user-selected
         * visual permission.
         */
        @JavascriptInterface
        fun supportsPartialMediaAccess(): Boolean {
            return Build.VERSION.SDK_INT >= 34
        }

        // === Microphone shortcuts ===
        
        @JavascriptInterface
        fun requestMicrophonePermission() {
            // Same as requestPermission("microphone"); the outcome reaches onPermissionResult and
            // onMicrophonePermissionResult.
            activity.runOnUiThread {
                request(PermissionGroup.MICROPHONE)
            }
        }

        @JavascriptInterface
        fun checkMicrophonePermission(): Boolean {
            return isGranted(PermissionGroup.MICROPHONE)
        }

        @JavascriptInterface
        fun getMicrophonePermissionStatus(): String {
            // Three states: granted; permanently_denied when RECORD_AUDIO was answered before and
            // no rationale is offered now; otherwise denied, which also covers never asked.
            return when {
                isGranted(PermissionGroup.MICROPHONE) -> "granted"
                hasBeenRequestedBefore(Manifest.permission.RECORD_AUDIO) &&
                    !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) -> "permanently_denied"
                else -> "denied"
            }
        }
    }

    /**
     * Helper to get permission statuses as JSON for all groups.
     */
    fun getAllPermissionStatuses(): String {
        // One key per enum value, lowercase name to status object, e.g.
        // {"camera":{...},"microphone":{...},...} with all eight groups in declaration order.
        val groupsJson = PermissionGroup.values().joinToString(",") { group ->
            val groupName = group.name.lowercase()
            """"$groupName":${getPermissionStatus(group)}"""
        }
        return "{$groupsJson}"
    }

    /**
     * Returns the permission status of a group as JSON.
     */
    fun getPermissionStatus(group: PermissionGroup): String {
        // Groups with nothing to request return a different shape: granted, required=false,
        // apiLevel and a reason, with no per-permission list.
        val permissions = getPermissionsForGroup(group)
        
        if (permissions.isEmpty()) {
            return """{"granted":true,"required":false,"apiLevel":${Build.VERSION.SDK_INT},"reason":"not_required_for_api_level"}"""
        }
        
        val granted = permissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
        // Permanent needs the group to be not fully granted and any member with no rationale
        // offered and a stored request flag.
        val permanentlyDenied = !granted && permissions.any { permission ->
            !activity.shouldShowRequestPermissionRationale(permission) && hasBeenRequestedBefore(permission)
        }
        // Computed only for MEDIA_IMAGES on API 34 and up: true when the user-selected permission
        // is granted but full image access is not. Other groups report false.
        val partialAccess = if (Build.VERSION.SDK_INT >= 34 && group == PermissionGroup.MEDIA_IMAGES) {
            val visualUserSelected = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
            val fullImages = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            visualUserSelected && !fullImages
        } else false
        
        // Each entry is a JSON string joining the short permission name and status, e.g.
        // "CAMERA:granted" or "READ_MEDIA_IMAGES:denied", not an object.
        val permissionStatusJson = permissions.joinToString(",") { permission ->
            val status = if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) "granted" else "denied"
            """"${permission.substringAfterLast('.')}:$status""""
        }
        
        // Built by string concatenation; only booleans, the API level and the entry list are
        // interpolated.
        return "{" +
            "\"granted\":$granted," +
            "\"permanentlyDenied\":$permanentlyDenied," +
            "\"partialAccess\":$partialAccess," +
            "\"apiLevel\":${Build.VERSION.SDK_INT}," +
            "\"permissions\":[$permissionStatusJson]}"
    }

    /**
     * Open app settings to let user grant permissions manually.
     */
    fun openAppSettings() {
        Log.i(TAG, "Opening app settings")
        // Opens this app's details page in system settings, addressed by a package: URI built from
        // the package name.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", activity.packageName, null)
            // NEW_TASK starts the settings screen in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    /**
     * Notify JavaScript of permission result via callback.
     */
    private fun notifyJavaScript(result: PermissionResult) {
        // Copied to a local so the null check still holds inside the posted lambda even if
        // setWebView replaces the field later.
        val webView = this.webView
        if (webView == null) {
            Log.w(TAG, "WebView not available for permission callback")
            return
        }

        // Lowercase enum name such as media_all, which parseGroupName accepts back.
        val groupName = result.group.name.lowercase()
        
        // evaluateJavascript has to run on the UI thread. The scripts are built only from the enum
        // name and booleans, and each call is guarded by a typeof check, so a page without that
        // handler gets no call and no error.
        activity.runOnUiThread {
            // General permission result callback
            webView.evaluateJavascript("""
                if (typeof window.onPermissionResult === 'function') {
                    window.onPermissionResult(
                        '$groupName',
                        ${result.granted},
                        ${result.permanentlyDenied},
                        ${result.partialAccess}
                    );
                }
            """.trimIndent(), null)

            // Specific group callbacks
            when (result.group) {
                // The general callback runs first, then at most one group-specific one; the four
                // media groups share onMediaPermissionResult, which also receives partialAccess.
                PermissionGroup.CAMERA -> {
                    webView.evaluateJavascript("""
                        if (typeof window.onCameraPermissionResult === 'function') {
                            window.onCameraPermissionResult(${result.granted});
                        }
                    """.trimIndent(), null)
                }
                PermissionGroup.MICROPHONE -> {
                    webView.evaluateJavascript("""
                        if (typeof window.onMicrophonePermissionResult === 'function') {
                            window.onMicrophonePermissionResult(${result.granted});
                        }
                    """.trimIndent(), null)
                }
                PermissionGroup.MEDIA_IMAGES,
                PermissionGroup.MEDIA_AUDIO,
                PermissionGroup.MEDIA_VIDEO,
                PermissionGroup.MEDIA_ALL -> {
                    webView.evaluateJavascript("""
                        if (typeof window.onMediaPermissionResult === 'function') {
                            window.onMediaPermissionResult(${result.granted}, ${result.partialAccess});
                        }
                    """.trimIndent(), null)
                }
                PermissionGroup.STORAGE_LEGACY -> {
                    webView.evaluateJavascript("""
                        if (typeof window.onStoragePermissionResult === 'function') {
                            window.onStoragePermissionResult(${result.granted});
                        }
                    """.trimIndent(), null)
                }
                // NOTIFICATIONS results reach the page only through onPermissionResult.
                PermissionGroup.NOTIFICATIONS -> { /* no group-specific callback */ }
            }

            Log.d(TAG, "JavaScript notified: ${result.group} granted=${result.granted} permanentlyDenied=${result.permanentlyDenied} partial=${result.partialAccess}")
        }
    }
}
