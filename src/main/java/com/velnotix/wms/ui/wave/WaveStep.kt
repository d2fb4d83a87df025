/*
 * Stages of the wave flow, declared in order from selection to completion.
 */
package com.velnotix.wms.ui.wave

enum class WaveStep {
    SELECT,

    CREATE,

    PICKING,

    DONE,
}
