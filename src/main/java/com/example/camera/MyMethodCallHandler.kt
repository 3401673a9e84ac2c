/*
 * Routes Flutter method-channel calls by name to Android actions and replies through the given
 * result. Most branches reply synchronously; requestPermission replies later, from its
 * PermissionActivity callback. Many branches read or write the FlutterSharedPreferences file under
 * the shared_preferences plugin's "flutter." key prefix, so both the Dart side and this class see
 * the same values. Other branches open system settings screens, check permission state, drive the
 * bound input connection, change screen brightness, vibrate or play the keyboard click. The only
 * state kept between calls is the lazily built SoundPool and its loaded sound id.
 */
package com.example.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.core.app.NotificationManagerCompat
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * The context decides which branches work: casts to MainActivity or Activity throw
 * ClassCastException for other contexts, while the InputMethodService checks fall back to a false
 * reply.
 */
class MyMethodCallHandler(private val context: Context, private val binaryMessenger: BinaryMessenger) :
    MethodChannel.MethodCallHandler {

    /**
     * Built on the first playKeyboardSound call and reused by every later call, so the sound file
     * is loaded only once.
     */
    private var soundPool : SoundPool? = null

    /**
     * Id returned by SoundPool.load for the click sound; it stays 0 until that first load is
     * requested, and both the load-complete listener and later direct plays use it.
     */
    private var soundId: Int  = 0

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFlavor" -> {
                // Fixed string; no build or resource lookup is involved.
                result.success("wencui")
            }
            "requestPermission" -> {
                // The reply is deferred until PermissionActivity invokes the callback, and the
                // granted flag is passed through unchanged.
                PermissionActivity.request(context) { granted ->
                    result.success(granted)
                }
            }
            "showInputMethodPicker" -> {
               (context as MainActivity).showInputMethodPicker(result)
            }
            "getDefaultInputMethod" -> {
                // The setting holds the default IME as a "package/class" component string.
                val identifier = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
                )
                // For example "com.a.b/.Ime" becomes "com.a.b"; a null or empty setting replies
                // null instead of splitting.
                result.success(if (identifier.isNullOrEmpty()) null else identifier.split("/")[0])
            }
            "checkAccessibilityStatus" -> {
                val accessibilityManager =
                    context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

                // Null when no accessibility service is enabled, in which case enabled stays
                // false.
                val enabledServicesSetting = Settings.Secure.getString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
                )
                var enabled = false
                val packageName = context.packageName
                if (enabledServicesSetting != null) {
                    // Entries are "package/class" joined by ':'; only this package's own count.
                    enabled = enabledServicesSetting.split(':').any { it.substringBefore('/') == packageName }
                }

                // For example "com.a/.Svc:com.b/.X" with package com.a yields true, because the
                // first entry's package matches.
                result.success(enabled)
            }
            "openAccessibilitySettings" -> {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                context.startActivity(intent)

                // 打开设置步骤提示
                val hintIntent = Intent(this.context, AccessibilitySelectActivity::class.java)
                context.startActivity(hintIntent)
                result.success(true)
            }
            "checkInputMethodPermission" -> {
                val packageName = context.packageName
                // True when at least one enabled input method belongs to this app's package,
                // whether or not it is the current default.
                val enabled = (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .enabledInputMethodList.map { it.packageName }.filter { it == packageName }.isNotEmpty()
                result.success(enabled)
            }
            "openInputMethodSetting" -> {
                val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                context.startActivity(intent)

                // 打开设置步骤提示
                val hintIntent = Intent(this.context, InputMethodSelectActivity::class.java)
                context.startActivity(hintIntent)
                result.success(true)
            }
            "openManageAppAllFilesSetting" -> {
                // The "package:" data URI opens this app's own all-files-access page instead of
                // the general list.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.setData(Uri.parse("package:" + context.packageName))
                context.startActivity(intent)
                result.success(true)
            }
            "checkPowerSaving" -> {
                // May open the write-settings screen as a side effect; replies true only when
                // WRITE_SETTINGS is already granted.
                if (isFixScreenEnabled(context)) {
                    result.success(true)
                    return
                }
                result.success(false)
            }
            "powerSaving" -> {
                // Either asks for WRITE_SETTINGS or lowers brightness; the reply is true in both
                // cases.
                fixScreen()
                result.success(true)
            }
            "imeSetup" -> {
                // Arguments are read as Any and safe-cast, so a missing or non-Int value falls
                // back to the default (9 for type, 0 for width and height) instead of throwing.
                val type = (call.argument<Any>("type") as? Int) ?: 9
                val width = (call.argument<Any>("width") as? Int) ?: 0
                val height = (call.argument<Any>("height") as? Int) ?: 0
                DWIMEUtil.setup(context, type, width, height)
                result.success(true)
            }
            "checkCleanNotification" -> {
                // When not enabled, opens the listener settings and replies false, so the Dart
                // side has to check again after the user returns.
                if(isNotificationListenerEnabled(context)) {
                    result.success(true)
                    return
                }
                openNotificationListenSettings()
                result.success(false)
            }
            "cleanNotification" -> {
                NotificationService.clear()
                result.success(true)
            }
            "getUserInfo" -> {
                    // Reads the string Dart stored under user_model_key; an absent key replies an
                    // empty string.
                    val sharedPref = this.context.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    )
                    val data = sharedPref.getString("flutter.user_model_key", "")
                    result.success(data ?: "")
            }
            "getData" -> {
                // Both arguments are required; if either is missing the reply is null.
                val key = call.argument("sync_key") as String?
                val type = call.argument("sync_type") as String?
                if (key != null && type != null) {
                    val sharedPref =
                        context.getSharedPreferences(
                            "FlutterSharedPreferences",
                            Context.MODE_PRIVATE
                        )
                    if (type == "int") {
                        // The shared_preferences plugin stores Dart ints as Long, hence getLong;
                        // -1 means the key is absent.
                        val data = sharedPref.getLong("flutter.$key", -1)
                        result.success(data)
                    } else if (type == "String") {
                        val data = sharedPref.getString("flutter.$key", "")
                        result.success(data)
                    } else {
                        // Any sync_type other than "int" or "String" replies null.
                        result.success(null)
                    }
                } else {
                    result.success(null)
                }
            }
            "clearKeyboardGotoPage" -> {
                val editor = context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                ).edit()
                // apply writes asynchronously, so success is sent before the change reaches disk.
                editor.remove("flutter.keyboard_goto_page")
                editor.apply()
                result.success(true)
            }
            "removeData" -> {
                val editor = context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                ).edit()
                // The arguments must be a String (the cast binds before the concatenation), giving
                // for example "flutter.token" for "token".
                editor.remove("flutter." + call.arguments as String)
                editor.apply()
                result.success(true)
            }
            "clearData" -> {
                val editor = context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                ).edit()
                // Removes every entry in the FlutterSharedPreferences file, including all values
                // the Dart side wrote.
                editor.clear()
                editor.apply()
                result.success(true)
            }
            "getKeyboardType" -> {
                    val sharedPref = this.context.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    )
                    // "classic" is the reply whenever no keyboard type has been stored.
                    val data = sharedPref.getString("flutter.keyboard_type", "classic")
                    result.success(data ?: "classic")
            }
            "getKeyboardGotoPage" -> {
                val sharedPref = this.context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
                )
                val data = sharedPref.getString("flutter.keyboard_goto_page", "")
                result.success(data ?: "")
            }
            "initBDConvert" -> {
                try {
                    val config = BDConvertConfig()
                    config.setEnableLog(true)
                    // The Activity cast throws for a non-Activity context, and the catch below
                    // turns that into a false reply.
                    BDConvert.init(this.context.getApplicationContext(), config, this.context as Activity)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            "getKeyboardActionType" -> {
                // imeOptions is an Int?; with no editor info, toString on null yields the string
                // "null" rather than a null reply.
                result.success(FlutterInputIME.mInputEditorInfo?.imeOptions.toString());
            }
            "keyboardGotoAppPage" -> {
                val intent = Intent()
                // NEW_TASK lets the launch work from a non-Activity context such as the IME
                // service.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // A custom-scheme URI with this package as host and /main as path, resolved by
                // whichever activity declares that scheme.
                intent.setData(Uri.parse("butnoice://" + context.packageName + "/main"))
                intent.setAction(Intent.ACTION_VIEW)
                context.startActivity(intent)
                result.success(true)
            }
            "playKeyboardSound" -> {
                // One volume is used for both the left and right channels; SoundPool expects
                // values from 0.0 to 1.0.
                val volume = (call.argument("volume") as Double?) ?: 0.5
                // Playing before loading finishes does not work, so the first call plays from the
                // load-complete listener and later calls play directly.
                if (soundPool == null) {
                    val attrs: AudioAttributes = AudioAttributes.Builder() //设置播放类型：音乐 - 音频 - Usage-音频属性
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val mBuilder: SoundPool.Builder = SoundPool.Builder()
                        // With one stream, at most one click plays at a time on this path.
                        mBuilder.setMaxStreams(1) //传入音频数量
                            .setAudioAttributes(attrs) //设置音频播放类型
                        soundPool = mBuilder.build() //关键，生成对象
                    } else soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
                    soundId =
                        soundPool!!.load(context, R.raw.kb_sound, 1) //加载音频文件

                    // The listener keeps the volume of the first call; its soundPool parameter
                    // shadows the field and is the same pool.
                    soundPool!!.setOnLoadCompleteListener { soundPool, sampleId, status -> //加载完成后播放音效
                        soundPool.play(soundId, volume.toFloat(), volume.toFloat(), 1, 0, 1f)
                    }
                } else {
                    soundPool!!.play(soundId, volume.toFloat(), volume.toFloat(), 1, 0, 1f)
                }
                result.success(true)
            }
            "isDevMode" -> {
                // The global setting defaults to 0 when absent, which reads as not in developer
                // mode.
                result.success(isDeviceInDeveloperMode(context))
            }
            "vibrate" -> {
                // The "strength" argument is a duration in milliseconds, 50 by default.
                val duration = (call.argument("strength") as Int?)?.toLong() ?: 50L
                val vibrator =
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Amplitude 1 is the lowest nonzero value on the 1 to 255 scale; before API 26
                // only the duration can be given.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            duration,
                            1
                        )
                    )
                } else {
                    vibrator.vibrate(duration)
                }
                result.success(true)
            }
            "backToDesktop" -> {
                // For a non-Activity context nothing moves, yet the reply is still true.
                if (context is Activity) {
                    context.moveTaskToBack(true)
                }
                result.success(true)
            }
            "enableWakelock" -> {
                (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.success(null)
            }
            "disableWakelock" -> {
                (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                result.success(null)
            }
            "closeKeyboard" -> {
                val service = context as? InputMethodService
                if (service != null) {
                    // Flag 0 passes no hide options.
                    service.requestHideSelf(0)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "getMemorySize" -> {
                // The arguments are the package name to look up.
                val packageName = call.arguments as String
                val pi = try {
                    context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    null
                }
                // Length in bytes of the package's installed APK file; -1 when the package is
                // unknown or any step of the chain is null.
                val fileLength  = pi?.applicationInfo?.sourceDir?.let { File(it).length() } ?: -1L
                result.success(fileLength)
            }
            "textInput" -> {
                if (context is InputMethodService) {
                    // Null when no editor is bound to the keyboard.
                    val ic = context.getCurrentInputConnection()
                    val text = call.arguments.toString()
                    // newCursorPosition 1 puts the cursor after the committed text.
                    ic?.commitText(text, 1)
                    // Reports whether a connection existed, not whether the commit succeeded.
                    result.success(ic != null)
                } else {
                    result.success(false)
                }
            }
            "sendConvertReportEvent" -> {
                result.success(null)
            }
            "keyInput" -> {
                val inputConnection: InputConnection? =
                    if (context is InputMethodService) {
                        context.getCurrentInputConnection()
                    } else {
                        null
                    }
                // Null arguments become the string "null".
                val command = call.arguments.toString()
                // A null connection is passed on when the context is not an input method service.
                result.success(DWIMEUtil.keyInput(command, inputConnection))
            }
            "imeInit" -> {
                DWIMEUtil.init(context)
                result.success(true)
            }
            "checkUpdate" -> {
                initJosAppsClient(context)
                checkUpdate(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun initJosAppsClient(context: Context) {
        return
    }

    private fun checkUpdate(context: Context){
        return
    }

    private fun isNotificationListenerEnabled(context: Context): Boolean {
        val packageNames = NotificationManagerCompat.getEnabledListenerPackages(context)
        // True only if this app's package is among the enabled notification-listener packages.
        return packageNames.contains(context.packageName)
    }

    private fun openNotificationListenSettings() {
        // The constant exists only from API 22; older versions use the literal action string.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        } else {
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        }
        context.startActivity(intent)
    }

    private fun isDeviceInDeveloperMode(context: Context): Boolean {
        // Any nonzero value counts as enabled.
        return Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0
        ) != 0
    }

    private fun isFixScreenEnabled(context: Context): Boolean{
        if (!Settings.System.canWrite(context)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Checked right after starting the screen, so this reports the state from before the user
        // acts.
        return Settings.System.canWrite(context)
    }

    private fun fixScreen() {
        // Before API 23, WRITE_SETTINGS is granted at install, so brightness is written directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // Manual mode is set first because in automatic mode the system overrides the
                // brightness value.
                Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                // Brightness is on a 0 to 255 scale, so 15 is near the dim end.
                Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 15);
            }
        } else {
            // On this older path the brightness mode is left unchanged and only the level is
            // written.
            Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 15);
        }
    }
}
