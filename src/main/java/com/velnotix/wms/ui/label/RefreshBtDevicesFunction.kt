/*
 * Wraps a LabelPrintViewModel as a zero-argument function that forwards to refreshBtDevices.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class  RefreshBtDevicesFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, LabelPrintViewModel::class.java, "refreshBtDevices", "refreshBtDevices()V", 0), () -> Any? {
    /**
     * The call returns Unit, which fits the Any? result type.
     */
    override fun invoke(){
        (receiver as LabelPrintViewModel).refreshBtDevices()
    }

}
