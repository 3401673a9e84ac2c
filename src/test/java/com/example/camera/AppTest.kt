/*
 * Drives the app's native channel the way the Flutter UI does. Each test sends calls through an
 * engine's messenger with the call helper, then checks the answers together with side effects
 * Robolectric records: started intents, settings values, shadow players and window flags. State is
 * changed by writing Settings values or shadow modes, and the same call is sent again to see the
 * answer flip. Keyboard tests build a FlutterInputIME whose own engine carries the same channel
 * name.
 */
package com.example.camera

import android.app.AppOpsManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodInfo
import android.widget.EditText
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/** Sends [method] on the app's channel as the Flutter UI does; gives every answer it got. */
fun BinaryMessenger.call(method: String, arguments: Any? = null): MutableList<Any?> {
    // Errors are stored by their code and a missing method as the string notImplemented, so a
    // single list comparison covers all three kinds of answer.
    val answers = mutableListOf<Any?>()
    send(MainActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answers.add(result) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
        override fun notImplemented() { answers.add("notImplemented") }
    })
    // The list is returned live. A handler that answers later, as requestPermission does once the
    // permission screen finishes, appends after return, so an empty list means no answer yet.
    return answers
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity whose handler
     * is already registered once setup() returns.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val main = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val resolver = app.contentResolver

    /**
     * Removes and returns the oldest started intent not yet read, so reads must follow the order
     * in which activities were started.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    /**
     * create() runs FlutterInputIME.onCreate, which builds the keyboard's engine and registers the
     * handler; no input is started here.
     */
    private fun startKeyboard(): FlutterInputIME = Robolectric.buildService(FlutterInputIME::class.java).create().get()

    @Test
    fun appStart() {
        assertEquals(listOf("wencui"), main.call("getFlavor"))
        // Unknown methods fall through to notImplemented rather than to an error or null.
        assertEquals(listOf("notImplemented"), main.call("noSuchMethod"))
    }

    @Test
    fun flavorlessCallsAnswerNull() {
        // success(null) appears as one null entry, which is distinct from notImplemented.
        assertEquals(listOf(null), main.call("checkUpdate"))
        assertEquals(listOf(null), main.call("sendConvertReportEvent"))
    }

    @Test
    fun inputMethodSetup() {
        val clip = DataSource.toDataSource(app, Uri.parse("https://cdn.example/audio/ime_step2.mp3"))
        // Gives the hint clip a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare it and play it to the end.
        ShadowMediaPlayer.addMediaInfo(clip, ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals(listOf(true), main.call("openInputMethodSetting"))
        var player: ShadowMediaPlayer? = null
        // Set before the hint activity is built so that any player created from here on is
        // captured.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val hint = Robolectric.buildActivity(InputMethodSelectActivity::class.java, nextStarted()).setup().get()
        // The first started intent opened the hint screen; the system settings page comes next.
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", nextStarted().action)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        // Another 1000 ms covers the clip's full length, after which the player must be in END,
        // meaning it was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        hint.findViewById<View>(R.id.blankView).performClick()
        assertTrue(hint.isFinishing)

        assertEquals(listOf(false), main.call("checkInputMethodPermission"))
        ShadowInputMethodManager().setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, FlutterInputIME::class.java.name, "Camera", null)))
        // The answer turns true once the enabled list holds this package's FlutterInputIME.
        assertEquals(listOf(true), main.call("checkInputMethodPermission"))

        assertEquals(listOf(null), main.call("getDefaultInputMethod"))
        Settings.Secure.putString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.camera/.FlutterInputIME")
        // Only the package part before the slash is answered:
        // "com.example.camera/.FlutterInputIME" gives "com.example.camera".
        assertEquals(listOf("com.example.camera"), main.call("getDefaultInputMethod"))

        assertEquals(listOf(true), main.call("showInputMethodPicker"))
    }

    @Test
    fun accessibility() {
        assertEquals(listOf(true), main.call("openAccessibilitySettings"))
        val hint = Robolectric.buildActivity(AccessibilitySelectActivity::class.java, nextStarted()).setup().get()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().action)
        hint.findViewById<View>(R.id.blankView).performClick()
        assertTrue(hint.isFinishing)

        val enabled = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        assertEquals(listOf(false), main.call("checkAccessibilityStatus"))
        Settings.Secure.putString(resolver, enabled, "com.example.cameraplus/.Helper")
        // A package whose name merely starts with this app's name, such as cameraplus, does not
        // count.
        assertEquals(listOf(false), main.call("checkAccessibilityStatus"))
        Settings.Secure.putString(resolver, enabled, "com.example.cameraplus/.Helper:com.example.camera/.Service")
        // The value is colon-separated, and the status turns true once any entry belongs to
        // com.example.camera.
        assertEquals(listOf(true), main.call("checkAccessibilityStatus"))
    }

    @Test
    fun notificationCleaning() {
        assertEquals(listOf(false), main.call("checkCleanNotification"))
        // While the listener is not enabled, the check answers false and also opens the listener
        // settings page.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextStarted().action)
        Settings.Secure.putString(resolver, "enabled_notification_listeners",
            "com.example.camera/com.example.camera.NotificationService")
        assertEquals(listOf(true), main.call("checkCleanNotification"))

        val listener = Robolectric.buildService(NotificationService::class.java).create().get()
        // Called by hand so that NotificationService stores this instance; without it,
        // cleanNotification would find no connected listener to clear.
        listener.onListenerConnected()
        shadowOf(listener).addActiveNotification("other.app", 1, Notification())
        assertEquals(listOf(true), main.call("cleanNotification"))
        // Notifications posted by another app are cancelled as well.
        assertEquals(0, listener.activeNotifications.size)
    }

    @Test
    fun permissions() {
        // Runs once granted and once denied; each round needs a new PermissionActivity, because
        // the callback is cleared after one answer.
        for (granted in listOf(true, false)) {
            val answers = main.call("requestPermission")
            // No answer yet, because the handler answers only when the permission result arrives.
            assertEquals(listOf<Any?>(), answers)
            val asking = Robolectric.buildActivity(PermissionActivity::class.java, nextStarted()).setup().get()
            val asked = shadowOf(asking).lastRequestedPermission.requestedPermissions
            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Returns the names the activity asked for, with one result code per name.
            asking.onRequestPermissionsResult(0, asked, IntArray(asked.size) { result })
            // The answer lands in the list returned earlier, not in a new call.
            assertEquals(listOf(granted), answers)
            assertTrue(asking.isFinishing)
        }

        assertEquals(listOf(true), main.call("openManageAppAllFilesSetting"))
        val page = nextStarted()
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", page.action)
        // The data is "package:" followed by this app's name, so the page opens for this app.
        assertEquals("package:com.example.camera", page.dataString)
    }

    @Test
    fun powerSaving() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_ERRORED means write-settings access is not granted.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(listOf(false), main.call("checkPowerSaving"))
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().action)
        // Without the grant, powerSaving still answers true but only opens the same settings page
        // again.
        assertEquals(listOf(true), main.call("powerSaving"))
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, nextStarted().action)

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals(listOf(true), main.call("checkPowerSaving"))
        assertEquals(listOf(true), main.call("powerSaving"))
        // Once allowed, powerSaving writes brightness 15 and manual brightness mode into the
        // system settings.
        assertEquals(15, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun storedData() {
        // Flutter's shared_preferences plugin keeps its values in this file under a "flutter."
        // prefix, which the handler reads back.
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("flutter.user_model_key", "{\"id\":1}").putLong("flutter.count", 5)
            .putString("flutter.name", "x").putString("flutter.keyboard_goto_page", "skin").commit()
        assertEquals(listOf("{\"id\":1}"), main.call("getUserInfo"))
        // getData prefixes sync_key with "flutter." and reads the value as sync_type, so "count"
        // as int gives 5L.
        assertEquals(listOf(5L), main.call("getData", mapOf("sync_key" to "count", "sync_type" to "int")))
        assertEquals(listOf("x"), main.call("getData", mapOf("sync_key" to "name", "sync_type" to "String")))
        // A type that does not match the stored value gives null, and so does a missing sync_key.
        assertEquals(listOf(null), main.call("getData", mapOf("sync_key" to "name", "sync_type" to "bool")))
        assertEquals(listOf(null), main.call("getData", mapOf("sync_type" to "int")))
        // No keyboard type is stored, yet "classic" is answered.
        assertEquals(listOf("classic"), main.call("getKeyboardType"))
        assertEquals(listOf("skin"), main.call("getKeyboardGotoPage"))
        assertEquals(listOf(true), main.call("clearKeyboardGotoPage"))
        // After clearing, the answer is an empty string, not null.
        assertEquals(listOf(""), main.call("getKeyboardGotoPage"))
        assertEquals(listOf(true), main.call("removeData", "name"))
        // removeData takes the key without its prefix; keyboard_goto_page is also gone, so
        // clearing removed that key rather than writing an empty value.
        assertEquals(setOf("flutter.user_model_key", "flutter.count"), prefs.all.keys)
        assertEquals(listOf(true), main.call("clearData"))
        // clearData empties the whole file, including keys the test did not name.
        assertEquals(0, prefs.all.size)
    }

    @Test
    fun keyboardFeedback() {
        val ime = startKeyboard()
        val keyboard = ime.flutterEngine.dartExecutor.binaryMessenger
        // Answers true before the sound has loaded.
        assertEquals(listOf(true), keyboard.call("playKeyboardSound", mapOf("volume" to 0.8)))
        val handler = ime.flutterEngine.dartExecutor.handlers[MainActivity.CHANNEL]
        // Reads the handler's private soundPool by reflection so the test can report the load as
        // finished; the key sound is played only after that.
        val pool = shadowOf(ReflectionHelpers.getField<android.media.SoundPool>(handler, "soundPool"))
        pool.notifyResourceLoaded(R.raw.kb_sound, true)
        assertTrue(pool.wasResourcePlayed(R.raw.kb_sound))

        assertEquals(listOf(true), keyboard.call("vibrate", mapOf("strength" to 30)))
        // strength is used as the vibration length in milliseconds, so 30 gives 30 ms.
        assertEquals(30L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun keyboardInput() {
        val ime = startKeyboard()
        val keyboard = ime.flutterEngine.dartExecutor.binaryMessenger
        // With no editor started, the answer is the string "null", not a null value.
        assertEquals(listOf("null"), keyboard.call("getKeyboardActionType"))
        val edit = EditText(activity)
        activity.setContentView(edit)
        edit.requestFocus()
        // The EditText must hold focus in a focused window for its InputConnection to accept
        // edits.
        Shadow.extract<ShadowViewRootImpl>(edit.viewRootImpl).callWindowFocusChanged(true)
        edit.imeOptions = EditorInfo.IME_ACTION_SEARCH
        val info = EditorInfo()
        val connection = edit.onCreateInputConnection(info)
        // Reflection attaches the connection as the system would; doStartInput runs onStartInput,
        // which stores info in FlutterInputIME.mInputEditorInfo.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput",
            ClassParameter.from(InputConnection::class.java, connection),
            ClassParameter.from(EditorInfo::class.java, info),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false))

        assertEquals(listOf(true), keyboard.call("textInput", "abc"))
        assertEquals("abc", edit.text.toString())
        assertEquals(listOf(true), keyboard.call("keyInput", "KEYCODE_DEL"))
        // Text from textInput shows at once, but the key events reach the EditText through the
        // main looper, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ab", edit.text.toString())
        // An unknown name maps to KEYCODE_UNKNOWN in DWIMEUtil.keyInput, so the answer is false.
        assertEquals(listOf(false), keyboard.call("keyInput", "KEYCODE_NOTHING"))
        // The action type is answered as the editor's imeOptions in decimal.
        assertEquals(listOf("${info.imeOptions}"), keyboard.call("getKeyboardActionType"))

        assertEquals(listOf(true), keyboard.call("imeSetup", mapOf("width" to 300, "height" to 200)))
        assertEquals(300 to 200, ime.flutterView.layoutParams.let { it.width to it.height })
        assertEquals(listOf(true), keyboard.call("imeInit"))
        // imeInit restores MATCH_PARENT width and WRAP_CONTENT height, which are the zero defaults
        // in DWIMEUtil.setup.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT to ViewGroup.LayoutParams.WRAP_CONTENT,
            ime.flutterView.layoutParams.let { it.width to it.height })

        assertEquals(listOf(true), keyboard.call("closeKeyboard"))
        // The same calls answer false on the activity's engine, whose handler was built with the
        // activity rather than the keyboard.
        assertEquals(listOf(false), main.call("closeKeyboard"))
        assertEquals(listOf(false), main.call("textInput", "abc"))
    }

    @Test
    fun deviceAndWindow() {
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals(listOf(true), main.call("isDevMode"))
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertEquals(listOf(false), main.call("isDevMode"))

        // Masks only the keep-screen-on bit, so the value is either that flag or 0.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        // Both wakelock calls answer null and change only the window flag.
        assertEquals(listOf(null), main.call("enableWakelock"))
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        assertEquals(listOf(null), main.call("disableWakelock"))
        assertEquals(0, flags())

        val apk = File.createTempFile("other", ".apk").apply { writeBytes(ByteArray(1234)) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other"; sourceDir = apk.path }
        })
        // The answer is the byte length of the package's APK at sourceDir, as a Long: a 1234-byte
        // file gives 1234L.
        assertEquals(listOf(1234L), main.call("getMemorySize", "com.example.other"))

        assertEquals(listOf(true), main.call("keyboardGotoAppPage"))
        val link = nextStarted()
        assertEquals("butnoice://com.example.camera/main", link.dataString)
        // The link is resolved against the manifest to prove it leads back to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        assertEquals(listOf(true), main.call("backToDesktop"))
        // The task is moved behind other tasks; the activity is not finished.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun adConversion() {
        assertEquals(listOf(true), main.call("initBDConvert"))
        // Answers false when sent from the keyboard's engine.
        assertEquals(listOf(false), startKeyboard().flutterEngine.dartExecutor.binaryMessenger.call("initBDConvert"))
    }
}
