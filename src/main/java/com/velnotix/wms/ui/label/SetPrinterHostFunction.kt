/*
 * Wraps a LabelPrintViewModel as a one-argument function that forwards a host string to
 * setPrinterHost.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetPrinterHostFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "setPrinterHost", "setPrinterHost(Ljava/lang/String;)V", 0), (String) -> Any? {
    /**
     * The string is passed on unchanged, with no trimming or parsing.
     */
    override fun invoke(host: String){
        (receiver as LabelPrintViewModel).setPrinterHost(host)
    }

}
