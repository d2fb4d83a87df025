/*
 * Wraps a LabelPrintViewModel as a one-argument function that hands a chosen BtPrinterDevice to
 * selectBtDevice.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectBtDeviceFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "selectBtDevice", "selectBtDevice(Lcom/velnotix/wms/ui/label/BtPrinterDevice;)V", 0), (BtPrinterDevice) -> Any? {
    /**
     * The device object is passed as given, with its name and mac unchanged.
     */
    override fun invoke(device: BtPrinterDevice){
        (receiver as LabelPrintViewModel).selectBtDevice(device)
    }

}
