package io.fenteno.common

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/**
 * "TV" on a television (UI mode television), "TABLET" when the smallest width is at least 600dp,
 * else "PHONE".
 */
internal val Context.deviceType: String
    get() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // TV is checked first, since a television can also have a smallest width of 600dp or more.
        // Without a UiModeManager the width decides.
        return when {
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> "TV"
            resources.configuration.smallestScreenWidthDp >= 600 -> "TABLET"
            else -> "PHONE"
        }
    }
