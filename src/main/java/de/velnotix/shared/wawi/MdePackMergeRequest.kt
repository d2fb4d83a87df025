package de.velnotix.shared.wawi

/** Merge into the package at [targetIndex]. */
data class MdePackMergeRequest(val targetIndex: Int)
