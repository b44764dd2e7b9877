package io.fenteno.common

import io.fenteno.ext.FentenoUserAttribute

/**
 * Resolves the tags of a presentation text: its `{{ user.xxx }}` tokens are rendered with the user's
 * attributes (see [PersonalizedTokenHelper]). Plan tags ([PLYPlanTags]) need the store's price of
 * the plan; they are left as written.
 */
internal object PlanTagHelper {

    suspend fun parse(text: String): String {
        // Text without `{{` holds no tag and is returned without reading the user's attributes.
        if (!text.contains("{{")) return text
        return PersonalizedTokenHelper.parse(text, mapOf("user" to FentenoUserAttribute.getAll()))
    }
}
