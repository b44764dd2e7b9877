package io.fenteno.telemetry

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

// Classifies where the host app is installed, runs, or is debuggable.
// Layered heuristics, defensive: caught Throwable -> unknown.
object BuildEnvironmentDetector {
    /**
     * Any throw from the platform calls below, including errors, yields unknown instead of
     * reaching the caller.
     */
    fun detect(context: Context): BuildEnvironment = try {
        resolve(context)
    } catch (_: Throwable) {
        BuildEnvironment.unknown
    }

    private val KNOWN_STORES: Set<String> = setOf(
        "com.android.vending",                  // Google Play
        "com.amazon.venezia",                   // Amazon Appstore
        "com.huawei.appmarket",                 // Huawei AppGallery
        "com.sec.android.app.samsungapps",      // Samsung Galaxy Store
        "com.google.android.feedback",
    )

    /**
     * Order matters: an emulator build that is also debuggable reports emulator, and a debuggable
     * store install reports localDev, because earlier layers return first.
     */
    private fun resolve(context: Context): BuildEnvironment {
        // Layer 1 - emulator sniff on platform build artifacts.
        if (isEmulator()) return BuildEnvironment.emulator

        // Layer 2 - debuggable flag baked into ApplicationInfo.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return BuildEnvironment.localDev
        }

        // Layer 3 - installer package name.
        val installer = installerPackageName(context)
        // A null installer, as for adb or file installs, falls through to sideloaded; every listed
        // store maps to play, not only Google Play.
        if (installer != null && installer in KNOWN_STORES) return BuildEnvironment.play

        return BuildEnvironment.sideloaded
    }

    private fun installerPackageName(context: Context): String? {
        val pm = context.packageManager
        val pkg = context.packageName
        // getInstallSourceInfo exists from API 30; older releases use the deprecated call, which
        // is suppressed here.
        return if (Build.VERSION.SDK_INT >= 30) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg)
        }
    }

    private fun isEmulator(): Boolean {
        // Empty strings stand in for null so the contains checks cannot throw.
        val fp = Build.FINGERPRINT ?: ""
        val product = Build.PRODUCT ?: ""
        // The "generic" and "unknown" checks are case-sensitive, the others ignore case; any
        // single match classifies the device as an emulator.
        return fp.contains("generic") ||
            fp.contains("unknown") ||
            fp.contains("emulator", ignoreCase = true) ||
            fp.contains("sdk_gphone", ignoreCase = true) ||
            fp.contains("vbox", ignoreCase = true) ||
            fp.contains("genymotion", ignoreCase = true) ||
            product.contains("sdk")
    }
}
