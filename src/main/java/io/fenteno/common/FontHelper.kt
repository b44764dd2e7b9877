package io.fenteno.common

import android.content.Context

/**
 * Looks up the fonts the host app ships: files in its assets, or `font` resources (`res/font`).
 * Lookups never throw; an unreadable asset folder counts as empty.
 */
internal object FontHelper {
    /**
     * Extensions are compared lowercase, so `Font.TTF` counts; a file without a dot has no
     * extension and is left out.
     */
    private val FONT_EXTENSIONS = listOf("ttf", "otf")

    /**
     * An unreadable folder or a null listing gives an empty list.
     */
    private fun assetFiles(folder: String, context: Context): List<String> =
        runCatching { context.assets.list(folder)?.toList() }.getOrNull().orEmpty()

    /** Names, without extension, of the font files in the assets [folder] ("" is the assets root). */
    fun allFontsInAssets(folder: String, context: Context): List<String> =
        assetFiles(folder, context)
            .filter { it.substringAfterLast('.', "").lowercase() in FONT_EXTENSIONS }
            .map { it.substringBeforeLast('.') }

    /**
     * Path of the asset file for [name] in [folder]: the file named exactly [name], else
     * `name.ttf` or `name.otf`; null when none exists.
     */
    fun findFontInAssets(folder: String, name: String, context: Context): String? {
        val files = assetFiles(folder, context)
        // The exact name is tried first, so a name that already ends in `.ttf` is found as is.
        val file = (listOf(name) + FONT_EXTENSIONS.map { "$name.$it" }).firstOrNull { it in files } ?: return null
        return if (folder.isEmpty()) "assets/$file" else "assets/$folder/$file"
    }

    /**
     * Name of the `font` resource for [name], or null: resource names are lowercase snake case,
     * so `LoveLetter` is looked up as `love_letter`, then as `loveletter`.
     */
    fun findFontInResources(name: String, context: Context): String? {
        // `LoveLetter` gives `Love_Letter`, then `love_letter`; other characters, such as the
        // space in `Open Sans`, become underscores. getIdentifier returns 0 when no resource
        // matches.
        val snake = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        return listOf(snake, name)
            .map { it.lowercase().replace(Regex("[^a-z0-9_]"), "_") }
            .distinct()
            .firstOrNull { context.resources.getIdentifier(it, "font", context.packageName) != 0 }
    }
}
