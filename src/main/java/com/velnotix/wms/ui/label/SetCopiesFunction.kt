/*
 * Wraps a LabelPrintViewModel as a one-argument function that forwards a copy count to setCopies.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SetCopiesFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "setCopies", "setCopies(I)V", 0), (Int) -> Any? {
    /**
     * Any Int, including zero or a negative value, is passed on unchanged.
     */
    override fun invoke(copies: Int) {
        (receiver as LabelPrintViewModel).setCopies(copies)
    }

}
