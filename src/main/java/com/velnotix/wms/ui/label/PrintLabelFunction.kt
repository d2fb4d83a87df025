/*
 * Wraps a LabelPrintViewModel as a zero-argument function that calls its printLabel.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class PrintLabelFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, LabelPrintViewModel::class.java, "printLabel", "printLabel()V", 0), () -> Any? {
    /**
     * The receiver is cast on each call, not when the object is built.
     */
    override fun invoke(){
        (receiver as LabelPrintViewModel).printLabel()
    }

}
