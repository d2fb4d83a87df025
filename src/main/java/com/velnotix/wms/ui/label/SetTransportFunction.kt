/*
 * Wraps a LabelPrintViewModel as a one-argument function that forwards a PrinterTransport choice
 * to setTransport.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetTransportFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "setTransport", "setTransport(Lcom/velnotix/wms/ui/label/PrinterTransport;)V", 0), (PrinterTransport) -> Any? {
    /**
     * The receiver is cast on each call, so a wrong receiver fails only when the function is
     * invoked.
     */
    override fun invoke(transport: PrinterTransport){
        (receiver as LabelPrintViewModel).setTransport(transport)
    }

}
