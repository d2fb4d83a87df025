/*
 * Wraps a LabelPrintViewModel as a one-argument function that forwards a port number to
 * setPrinterPort.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetPrinterPortFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "setPrinterPort", "setPrinterPort(I)V", 0), (Int) -> Any? {
    /**
     * Any Int is passed on unchanged, with no range limit here.
     */
    override fun invoke(port: Int){
        (receiver as LabelPrintViewModel).setPrinterPort(port)
    }

}
