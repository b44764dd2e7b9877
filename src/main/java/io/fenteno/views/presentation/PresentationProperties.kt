package io.fenteno.views.presentation

import io.fenteno.models.Presentation

/**
 * The presentation being shown and what the user has selected in it: the plan, the presentation
 * (of a select_presentation choice) and the options chosen for each select, by select id. The
 * component views of one presentation share one instance.
 */
data class PresentationProperties(
    val presentation: Presentation,
    var selectedPlanId: String? = presentation.defaultPlanVendorId,
    var selectedPresentationId: String? = presentation.defaultPresentationVendorId,
    val selectedOptions: MutableMap<String, List<String>> = presentation.selects.orEmpty()
        .mapNotNull { select -> select.id?.let { id -> select.default?.let { id to it } } }
        .toMap(mutableMapOf()),
)
