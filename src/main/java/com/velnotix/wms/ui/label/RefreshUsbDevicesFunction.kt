/*
 * Wraps a LabelPrintViewModel as a zero-argument function that forwards to refreshUsbDevices.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class RefreshUsbDevicesFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, LabelPrintViewModel::class.java, "refreshUsbDevices", "refreshUsbDevices()V", 0), () -> Any? {
    /**
     * The call returns Unit, which fits the Any? result type.
     */
    override fun invoke(){
        (receiver as LabelPrintViewModel).refreshUsbDevices()
    }

}
