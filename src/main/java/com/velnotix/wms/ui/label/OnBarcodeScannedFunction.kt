/*
 * Wraps a LabelPrintViewModel as a one-argument function that passes a scanned barcode string to
 * onBarcodeScanned.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnBarcodeScannedFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "onBarcodeScanned", "onBarcodeScanned(Ljava/lang/String;)V", 0), (String) -> Any? {
    /**
     * The barcode is passed on unchanged.
     */
    override fun invoke(barcode: String){
        (receiver as LabelPrintViewModel).onBarcodeScanned(barcode)
    }

}
