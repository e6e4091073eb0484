/*
 * Writes a one-time diagnostic report to the Logger in three sections marked by banner lines:
 * device, render and app. logDeviceInfo is the only public entry point. It gathers values from
 * Android system services, Build constants, JVM system properties, /proc/cpuinfo and the current
 * OpenGL ES context. The private helpers supply the CPU description and the root check, and the
 * object keeps no state between calls.
 */
package rs.lib.mp.device

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.opengl.GLES20
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.WindowManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import app.text.MemoryFormatter
import rs.lib.mp.AppContext
import rs.lib.mp.Logger

object DeviceInfo {

    /**
     * The result depends only on whether starting the command throws. The process's output and
     * exit status are never read, so any successful launch gives true.
     */
    private fun tryExec(cmd: String): Boolean {
		var result = false
		try {
			Runtime.getRuntime().exec(cmd)
			result = true
		} catch (e: Exception) {}

		return result
	}

    /**
     * Scans /proc/cpuinfo line by line. For example, four "processor : n" lines plus "model name :
     * X" give "X (4 cores)". With no model or hardware line, the result begins with "unknown".
     */
    private fun readCpuInfo() : String {
        var model:String = "unknown"
        var processorCount = 0
        val file = File("/proc/cpuinfo")
        if (file.exists()) {
            file.forEachLine {
                val parts = it.split(":")
                // Lines whose value itself contains a colon split into more than two parts and are
                // skipped, as are lines with no colon.
                if (parts.size != 2) return@forEachLine
                // Spaces become underscores so that the "model name" key matches "model_name".
                val key = parts[0].trim().replace(" ", "_")
                if (key.startsWith("model_name")) {
                    model = parts[1].trim()
                } else if (key == "processor") {
                    ++processorCount
                } else if (key.lowercase(Locale.getDefault()).startsWith("hardware") && model == "unknown") {
                    model = parts[1].trim()
                }
            }
        }
        if (processorCount > 0) model = "$model ($processorCount cores)";
        return model
    }

    /**
     * Runs three checks in order and returns at the first hit: test-keys in the build tags, then a
     * Superuser.apk file, then whether launching "which su" succeeds.
     */
    private fun isRooted() : Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }
        try {
            if (File("/system/app/Superuser.apk").exists()) {
                return true
            }
        } catch (e1: Exception) {
        }

        return tryExec("/system/xbin/which su")
    }

    @JvmStatic
    fun logDeviceInfo() {
        val context = AppContext.context
        Logger.logInfo("========= Device info =========")

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val memoryInfo  = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val androidVersion = Build.VERSION.RELEASE
        val arch = System.getProperty("os.arch")
        val sdk = Build.VERSION.SDK_INT
        Logger.logInfo("Android $androidVersion $arch (sdk:$sdk)")

        Logger.logInfo("Kernel: ${System.getProperty("os.name")} ${System.getProperty("os.version")}")

        val isRooted = this.isRooted()
        Logger.logInfo("Rooted: ${if (isRooted) "yes" else "no"}")

        Logger.logInfo("Device: ${Build.MANUFACTURER} ${Build.MODEL}")

        Logger.logInfo("CPU: ${readCpuInfo()}")

        // The GL strings come from the OpenGL ES context current on the calling thread. Where they
        // come back null, the string template prints "null".
        Logger.logInfo("GPU: ${GLES20.glGetString(GLES20.GL_VENDOR)} ${GLES20.glGetString(GLES20.GL_RENDERER)}")

        Logger.logInfo("Display: ${windowManager.defaultDisplay.width}x${windowManager.defaultDisplay.height}")

        Logger.logInfo("RAM: ${MemoryFormatter.formatSize(memoryInfo.availMem)} / ${MemoryFormatter.formatSize(memoryInfo.totalMem)}")
        // Battery capacity and power-save mode are logged only on API 21 and above.
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val batterLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            Logger.logInfo("Battery: $batterLevel% Safe mode:${if (powerManager.isPowerSaveMode) "yes" else "no"}")
        }
        Logger.logInfo("========= Render info =========")

        val version = GLES20.glGetString(GLES20.GL_VERSION)
        Logger.logInfo("$version")

        val glslVersion = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)
        Logger.logInfo("$glslVersion")

        val openGLVersion = GLES20.glGetString(GLES20.GL_VERSION)

        // The extension checks run only when the version string contains "2.0". The `or` in the
        // next lines evaluates both contains calls.
        if (openGLVersion?.contains("2.0") == true) {
            // A null extension string becomes empty, so both lines then report "no".
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: ""
            Logger.logInfo("3D textures: ${if (extensions.contains("texture3D") or extensions.contains("texture_3D")) "yes" else "no"}")
            Logger.logInfo("Instancing: ${if (extensions.contains("EXT_draw_instanced")) "yes" else "no" }")
        }
        Logger.logInfo("============= App =============")
        val pm: PackageManager = context.getPackageManager()
        // get package info
        val pi: PackageInfo = pm.getPackageInfo(context.getPackageName(), 0)

        // The timestamp uses the device's default locale and time zone.
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
        Logger.logInfo("Version: ${pi.versionName}")
        Logger.logInfo("System time: $time")
        Logger.logInfo("===============================")
    }
}
