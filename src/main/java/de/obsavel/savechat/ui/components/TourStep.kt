package de.obsavel.savechat.ui.components

/** One step of the guided tour. */
data class TourStep(
    val title: String,
    val body: String,
    val target: String? = null,
    val icon: Int? = null,
    val show: () -> Unit = {}
)
