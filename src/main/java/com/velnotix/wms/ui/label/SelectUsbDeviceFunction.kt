/*
 * Wraps a LabelPrintViewModel as a one-argument function that hands a chosen UsbPrinterDevice to
 * selectUsbDevice.
 */
package com.velnotix.wms.ui.label

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectUsbDeviceFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, LabelPrintViewModel::class.java, "selectUsbDevice", "selectUsbDevice(Lcom/velnotix/wms/ui/label/UsbPrinterDevice;)V", 0), (UsbPrinterDevice) -> Any? {
    /**
     * The device object is passed as given, without copying or checks here.
     */
    override fun invoke(device: UsbPrinterDevice){
        (receiver as LabelPrintViewModel).selectUsbDevice(device)
    }

}
