/*
 * Drives a label-printing screen: a barcode from either scanner source triggers an article lookup
 * over the WaWi API, and the found article can be printed as a shelf label. Printer settings
 * (transport kind, host/port, Bluetooth MAC, USB IDs, copies) are read from SharedPreferences when
 * the state is created and written back on every setter. All state lives in one MutableStateFlow
 * that each method replaces through update. Printing snapshots the current state, builds a
 * ZPL-encoded LabelDocument and sends it over a transport created freshly for that job.
 */
package com.velnotix.wms.ui.label

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velnotix.wms.data.ScannerKeyEventCollector
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import de.velnotix.shared.printing.BarcodeKind
import de.velnotix.shared.printing.BluetoothLabelTransport
import de.velnotix.shared.printing.LabelBlock
import de.velnotix.shared.printing.LabelDocument
import de.velnotix.shared.printing.LabelSize
import de.velnotix.shared.printing.LabelTransport
import de.velnotix.shared.printing.NetworkLabelTransport
import de.velnotix.shared.printing.TransportLabelPrinter
import de.velnotix.shared.printing.UsbLabelTransport
import de.velnotix.shared.printing.ZplLabelEncoder
import de.velnotix.shared.scanner.BarcodeScanner
import de.velnotix.shared.scanner.ScanResult
import de.velnotix.shared.wawi.MdeArticleLookup
import de.velnotix.shared.wawi.WaWiApiService
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

/**
 * Hilt injects the application context, so the system services and transports never hold an
 * Activity.
 */
@HiltViewModel
class LabelPrintViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val scanner: BarcodeScanner,
    private val scannerKeys: ScannerKeyEventCollector,
    private val api: WaWiApiService,
) : ViewModel() {

    /**
     * Must stay declared above _uiState, because Kotlin runs property initializers in textual
     * order and the _uiState initializer reads prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Incremented per scan so that only the newest lookup may write its result; scanning A (seq 1)
     * then B (seq 2) makes A's late reply see 1 != 2 and drop it.
     */
    private var lookupSeq = 0

    private val _uiState = MutableStateFlow(
        LabelPrintUiState(
            transport = runCatching {
                // runCatching makes a stored name that is no longer a PrinterTransport constant
                // fall back to NETWORK instead of throwing from valueOf.
                PrinterTransport.valueOf(prefs.getString(KEY_TRANSPORT, null) ?: "NETWORK")
            }.getOrDefault(PrinterTransport.NETWORK),
            printerHost = prefs.getString(KEY_HOST, "") ?: "",
            printerPort = prefs.getInt(KEY_PORT, 9100),
            btMac = prefs.getString(KEY_BT_MAC, "") ?: "",
            btName = prefs.getString(KEY_BT_NAME, "") ?: "",
            usbVendorId = prefs.getInt(KEY_USB_VID, 0),
            usbProductId = prefs.getInt(KEY_USB_PID, 0),
            usbName = prefs.getString(KEY_USB_NAME, "") ?: "",
            copies = prefs.getInt(KEY_COPIES, 1).coerceAtLeast(1),
        )
    )
    /**
     * Read-only view for the UI; all writes go through _uiState.update.
     */
    val uiState: StateFlow<LabelPrintUiState> = _uiState.asStateFlow()

    /**
     * Both collectors live as long as viewModelScope; non-Success scan results are ignored.
     */
    init {
        // Hardware-Scanner plus Keyboard-Scanner ins selbe Ziel.
        scanner.scanResults
            .onEach { (it as? ScanResult.Success)?.let { s -> onBarcodeScanned(s.barcode) } }
            .launchIn(viewModelScope)
        scannerKeys.scans.onEach { onBarcodeScanned(it) }.launchIn(viewModelScope)
        // Fills both device lists at start so the pickers have entries whatever transport was
        // restored.
        refreshBtDevices()
        refreshUsbDevices()
    }

    fun setTransport(transport: PrinterTransport) {
        _uiState.update { it.copy(transport = transport, message = null) }
        // apply() writes asynchronously; the in-memory state is updated first, so the UI does not
        // wait on disk.
        prefs.edit().putString(KEY_TRANSPORT, transport.name).apply()
        // Switching to a transport re-reads its device list, picking up devices paired or plugged
        // in since startup.
        if (transport == PrinterTransport.BLUETOOTH) refreshBtDevices()
        if (transport == PrinterTransport.USB) refreshUsbDevices()
    }

    fun setPrinterHost(host: String) {
        // Each edit is persisted immediately, so the value is reloaded by the _uiState initializer
        // after a restart.
        _uiState.update { it.copy(printerHost = host) }
        prefs.edit().putString(KEY_HOST, host).apply()
    }

    fun setPrinterPort(port: Int) {
        _uiState.update { it.copy(printerPort = port) }
        prefs.edit().putInt(KEY_PORT, port).apply()
    }

    fun selectBtDevice(device: BtPrinterDevice) {
        // The name is stored alongside the MAC so the selection can be shown without re-querying
        // bonded devices.
        _uiState.update { it.copy(btMac = device.mac, btName = device.name, message = null) }
        prefs.edit()
            .putString(KEY_BT_MAC, device.mac)
            .putString(KEY_BT_NAME, device.name)
            .apply()
    }

    fun selectUsbDevice(device: UsbPrinterDevice) {
        _uiState.update {
            it.copy(usbVendorId = device.vendorId, usbProductId = device.productId, usbName = device.name, message = null)
        }
        prefs.edit()
            .putInt(KEY_USB_VID, device.vendorId)
            .putInt(KEY_USB_PID, device.productId)
            .putString(KEY_USB_NAME, device.name)
            .apply()
    }

    fun setCopies(copies: Int) {
        // Clamps input, e.g. 0 becomes 1 and 120 becomes 50, before it reaches state or prefs.
        val safe = copies.coerceIn(1, 50)
        _uiState.update { it.copy(copies = safe) }
        prefs.edit().putInt(KEY_COPIES, safe).apply()
    }

    @SuppressLint("MissingPermission")
    fun refreshBtDevices() {
        try {
            // Without Bluetooth hardware the manager or adapter is null and the list ends up empty
            // rather than failing.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            val devices = adapter?.bondedDevices
                ?.map { BtPrinterDevice(name = it.name ?: it.address, mac = it.address) }
                ?.sortedBy { it.name.lowercase() }
                ?: emptyList()
            _uiState.update { it.copy(bondedBtDevices = devices) }
        } catch (e: SecurityException) {
            // Missing Bluetooth permission empties the list and shows an error instead of
            // crashing.
            _uiState.update { it.copy(bondedBtDevices = emptyList(), message = "Bluetooth-Berechtigung fehlt", messageIsError = true) }
        }
    }

    fun refreshUsbDevices() {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        val devices = manager?.deviceList?.values
            ?.map { device ->
                UsbPrinterDevice(
                    name = device.productName?.ifBlank { null } ?: "USB-Gerät ${device.vendorId}:${device.productId}",
                    vendorId = device.vendorId,
                    productId = device.productId,
                )
            }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()
        _uiState.update { it.copy(usbDevices = devices) }
    }

    fun onBarcodeScanned(barcode: String) {
        val code = barcode.trim()
        if (code.isEmpty()) return
        // Clears the previous article at once so a stale article cannot be printed while the new
        // lookup runs.
        _uiState.update { it.copy(scannedBarcode = code, article = null, loading = true, message = null) }
        val seq = ++lookupSeq
        viewModelScope.launch {
            try {
                val response = api.mdeLookupArticleByBarcode(code)
                // Checked after the suspending call, because a newer scan may have started while
                // this request was in flight.
                if (seq != lookupSeq) return@launch
                val body = response.body()
                if (response.isSuccessful && body != null && body.success && body.article != null) {
                    _uiState.update { it.copy(loading = false, article = body.article, message = null) }
                } else {
                    // Prefers the server's error text; a null body gives e.g. "Lookup: HTTP 404",
                    // and a 200 reply with success false and no error gives "Lookup: HTTP 200".
                    val err = body?.error ?: "HTTP ${response.code()}"
                    _uiState.update { it.copy(loading = false, article = null, message = "Lookup: $err", messageIsError = true) }
                }
            } catch (e: Exception) {
                // Failed stale requests are dropped too, so an old network error cannot overwrite
                // a newer result.
                if (seq != lookupSeq) return@launch
                _uiState.update {
                    it.copy(loading = false, article = null, message = "Netzwerkfehler: ${e.message ?: "unbekannt"}", messageIsError = true)
                }
            }
        }
    }

    fun clearScan() {
        // Unlike a new scan, this also resets messageIsError.
        _uiState.update { it.copy(scannedBarcode = "", article = null, message = null, messageIsError = false) }
    }

    fun printLabel() {
        // One snapshot is used for the whole job, so later setting changes do not affect a print
        // already started.
        val state = _uiState.value
        // Without a looked-up article there is nothing to print and no message is shown.
        val article = state.article ?: return
        if (!state.printerConfigured) {
            _uiState.update { it.copy(message = "Drucker nicht eingerichtet", messageIsError = true) }
            return
        }
        if (state.printing) return
        val document = buildDocument(article, state.copies)
        val transport: LabelTransport = when (state.transport) {
            PrinterTransport.NETWORK ->
                NetworkLabelTransport(host = state.printerHost, port = state.printerPort)
            PrinterTransport.BLUETOOTH ->
                BluetoothLabelTransport(context = context, macAddress = state.btMac)
            PrinterTransport.USB ->
                UsbLabelTransport(context = context, vendorId = state.usbVendorId, productId = state.usbProductId)
        }
        val printer = TransportLabelPrinter(encoder = ZplLabelEncoder(), transport = transport)
        _uiState.update { it.copy(printing = true, message = null) }
        viewModelScope.launch {
            // The print call runs on the IO dispatcher, keeping transport I/O off the main thread;
            // its Result carries any failure.
            val result = withContext(Dispatchers.IO) { printer.print(document) }
            _uiState.update { s ->
                s.copy(
                    printing = false,
                    message = result.exceptionOrNull()?.let { "Drucker: ${it.message ?: "unbekannt"}" } ?: "Etikett gedruckt (${state.copies}×)",
                    messageIsError = result.isFailure,
                )
            }
        }
    }

    private fun buildDocument(article: MdeArticleLookup, copies: Int): LabelDocument {
        // Blocks are emitted top to bottom; name, article number, price and barcode are each
        // omitted when absent, while the spacer is always added.
        val blocks = mutableListOf<LabelBlock>()
        article.name?.takeIf { it.isNotBlank() }?.let {
            blocks += LabelBlock.Text(value = it, fontSize = 18, bold = true)
        }
        article.articleNumber?.takeIf { it.isNotBlank() }?.let {
            blocks += LabelBlock.Text(value = "Art.-Nr.: $it", fontSize = 12)
        }
        article.price?.let {
            // String.format uses the default locale, so 4.5 prints as "€ 4,50" under a German
            // locale and "€ 4.50" under an English one.
            blocks += LabelBlock.Text(value = "€ %.2f".format(it), fontSize = 20, bold = true)
        }
        blocks += LabelBlock.Spacer(mm = 2)
        // A non-null ean takes precedence over barcode.
        val barcodeValue = article.ean ?: article.barcode
        if (!barcodeValue.isNullOrBlank()) {
            blocks += LabelBlock.Barcode(data = barcodeValue, type = guessBarcodeKind(barcodeValue))
        }
        return LabelDocument(size = LabelSize.SHELF_STANDARD, blocks = blocks, copies = copies)
    }

    /** EAN-13 (13 Ziffern) / EAN-8 (8 Ziffern) / sonst CODE128. */
    private fun guessBarcodeKind(value: String): BarcodeKind = when {
        // "4006381333931" has 13 digits and maps to EAN13, whereas a 12-digit code or one with
        // letters falls through to CODE128.
        value.length == 13 && value.all { it.isDigit() } -> BarcodeKind.EAN13
        value.length == 8 && value.all { it.isDigit() } -> BarcodeKind.EAN8
        else -> BarcodeKind.CODE128
    }

    /**
     * These keys address persisted settings; renaming one makes existing installs lose that stored
     * value.
     */
    companion object {
        private const val PREFS_NAME = "label_printer_prefs"
        private const val KEY_TRANSPORT = "printer_transport"
        private const val KEY_HOST = "printer_host"
        private const val KEY_PORT = "printer_port"
        private const val KEY_BT_MAC = "printer_bt_mac"
        private const val KEY_BT_NAME = "printer_bt_name"
        private const val KEY_USB_VID = "printer_usb_vid"
        private const val KEY_USB_PID = "printer_usb_pid"
        private const val KEY_USB_NAME = "printer_usb_name"
        private const val KEY_COPIES = "printer_copies"
    }
}
