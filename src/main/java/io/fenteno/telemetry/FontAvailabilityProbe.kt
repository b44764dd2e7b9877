package io.fenteno.telemetry

import android.content.Context
import io.fenteno.common.FontHelper

// Probes the fonts an app declares it uses against what the host APK actually
// ships, and renders a one line report: "Configured fonts: PainterScript in
// assets, LoveLetter in resources as love_letter, Foo missing (assets hold
// [Bar, Baz])". Purely diagnostic.
internal object FontAvailabilityProbe {
    // summary: "name in <where>" or "name missing" per font, in the order
    // declared; missing: the fonts found nowhere.
    internal data class Report(val summary: String, val missing: List<String>)

    fun inspect(context: Context, fontNames: List<String>): Report {
        /**
         * Listed once up front and reused both for the per-name fallback check and for the
         * trailing summary.
         */
        val bundledAssetNames = FontHelper.allFontsInAssets(folder = "", context = context)
        val missing = mutableListOf<String>()
        val parts = fontNames.map { name ->
            val assetFile = FontHelper.findFontInAssets(folder = "", name, context)
            val resource = FontHelper.findFontInResources(name, context)
            // An exact asset file wins over a name-only asset match, which wins over a resource; a
            // font is missing only when all three fail.
            if (assetFile != null) {
                "$name in $assetFile"
            } else if (bundledAssetNames.contains(name)) {
                "$name in assets"
            } else if (resource != null) {
                "$name in resources as $resource"
            } else {
                missing += name
                "$name missing"
            }
        }
        /**
         * Example: for fonts [A, B] with only A in assets, summary ends "A in assets, B missing
         * (assets hold [...])" and missing is [B].
         */
        return Report(
            summary = "Configured fonts: ${parts.joinToString(", ")} " +
                "(assets hold ${bundledAssetNames})",
            missing = missing
        )
    }
}
