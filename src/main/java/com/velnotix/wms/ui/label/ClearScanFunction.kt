/*
 * Wraps a LabelPrintViewModel as a zero-argument function that forwards to clearScan.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearScanFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, LabelPrintViewModel::class.java, "clearScan", "clearScan()V", 0), () -> Any? {
    /**
     * Any receiver other than a LabelPrintViewModel fails with ClassCastException.
     */
    override fun invoke() {
        (receiver as LabelPrintViewModel).clearScan()
    }

}
