/*
 * Tests the article info view model against a WaWi stub server started fresh for each test, so
 * every test sees unchanged seed data. setUp wires the app's network client by hand, logs in, and
 * stores tokens and user before building the view model from its generated factory. Tests drive it
 * through lookup, edit, upload and view-config calls. They then poll uiState until loading or
 * saving has settled, and compare both that state and the server's own article a1, read directly
 * from server.state.
 */
package com.velnotix.wms.ui.articleinfo

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.velnotix.wms.data.DeviceTokenStore
import com.velnotix.wms.data.ScannerKeyEventCollector
import com.velnotix.wms.data.SoundFeedback
import com.velnotix.wms.data.WarehouseRepository
import com.velnotix.wms.di.NetworkModule
import de.velnotix.shared.wawi.WaWiLoginRequest
import de.velnotix.shared.wawi.WaWiTokenManager
import de.velnotix.stubs.keystore.FakeAndroidKeyStore
import de.velnotix.stubs.wawi.WaWiStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The real view model from its committed factory with the app's own network client, against the stand-in (seed
// article a1 SAFT-001, EAN 4012345000011; a2 KAF-100 holds 4012345000042).
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArticleInfoViewModelTest {
    private lateinit var server: WaWiStubServer
    private lateinit var vm: ArticleInfoViewModel
    /**
     * Kept as a field so a test can submit a scan through it, as the scanner path would.
     */
    private val scanner = ScannerKeyEventCollector()
    /**
     * A getter, so each read looks a1 up again in the current server state and sees what saves
     * changed.
     */
    private val a1 get() = server.state.articles.first { it.id == "a1" }

    @Before
    fun setUp() {
        // Port 0 lets the server pick a free port. The chosen base URL goes into wawi.baseUrl and
        // the fake key store is installed before the token manager is created.
        server = WaWiStubServer.start(0)
        System.setProperty("wawi.baseUrl", server.baseUrl)
        FakeAndroidKeyStore.install()
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        val gson = NetworkModule.provideGson()
        val tokens = WaWiTokenManager(ctx, gson)
        val api = NetworkModule.provideWaWiApiService(
            NetworkModule.provideRetrofit(NetworkModule.provideOkHttpClient(tokens, DeviceTokenStore(ctx)), gson))
        val login = runBlocking { api.login(WaWiLoginRequest("lager@velnotix.test", "lager123", client = "mde")).body()!! }
        // The expiry passed here is fixed at 3600, not taken from the reply.
        tokens.saveTokens(login.accessToken!!, login.refreshToken!!, 3600)
        tokens.saveUser(login.user!!)
        vm = ArticleInfoViewModel_Factory.newInstance(ctx, api, WarehouseRepository(ctx, api), SoundFeedback(), scanner)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls for up to ten seconds, idling the main looper between checks so results posted from
     * network threads reach uiState. On timeout, check throws IllegalStateException carrying the
     * current state.
     */
    private fun await(what: String, cond: (ArticleInfoUiState) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond(vm.uiState.value)) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: ${vm.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun lookupA1() {
        vm.lookup("4012345000011")
        // Done only when loading has ended with an article, not merely when loading stops.
        await("article") { it.article != null && !it.loading }
    }

    private fun save(allowDuplicate: Boolean = false) {
        vm.saveEan(allowDuplicate)
        // Ends on any of three outcomes (editor closed, conflict shown or error shown), so each
        // caller asserts which one it got.
        await("save") { !it.eanSaving && (it.eanEditTarget == null || it.eanConflictMessage != null || it.errorMessage != null) }
    }

    @Test
    fun scannedEanShowsArticleDataAndStock() {
        // The scan is submitted to the collector, not through lookup, and must still load the
        // article.
        scanner.submitExternalScan("4012345000011")
        await("article") { it.article != null && !it.loading }
        val article = vm.uiState.value.article!!
        assertEquals("SAFT-001", article.identity?.sku)
        assertEquals(listOf("4012345000028"), article.additionalEans.map { it.ean })
        // The reported total must equal the server's own count for a1 in w1.
        assertEquals(server.state.stockOf("a1", "w1"), article.stock?.total)
    }

    @Test
    fun additionalEanAdded() {
        lookupA1()
        vm.startAddAdditionalEan()
        vm.onEanEditValueChange("4012345999991")
        vm.onEanLabelChange("Neues Etikett")
        save()
        // save() returns once the editor closes. The reload that follows is awaited separately,
        // and then the EAN, with its label, must also be on the server.
        await("reload") { s -> s.article!!.additionalEans.any { it.ean == "4012345999991" } }
        assertTrue(vm.uiState.value.infoMessage!!.startsWith("EAN hinzugefügt"))
        assertTrue(a1.additionalEans.any { it.ean == "4012345999991" && it.label == "Neues Etikett" })
    }

    @Test
    fun duplicateEanRefusedWithHolderThenSavedAnyway() {
        lookupA1()
        vm.startAddAdditionalEan()
        // This is KAF-100's standard EAN, so the first save stops with a conflict naming the
        // holder and stores nothing on a1.
        vm.onEanEditValueChange("4012345000042")
        save()
        assertEquals("EAN ist bereits die Standard-EAN von KAF-100 (Kaffee Crema ganze Bohne 1 kg).", vm.uiState.value.eanConflictMessage)
        assertFalse(a1.additionalEans.any { it.ean == "4012345000042" })
        // Saving again with allowDuplicate closes the editor and stores the EAN on a1 anyway.
        save(allowDuplicate = true)
        assertEquals(null, vm.uiState.value.eanEditTarget)
        assertTrue(a1.additionalEans.any { it.ean == "4012345000042" })
    }

    @Test
    fun packagingUnitAddedFromPreset() {
        // Presets are loaded before the lookup. Choosing Karton sets the unit's name and its
        // per-unit quantity of 12, which are saved with the new EAN.
        vm.loadPackagingPresets()
        await("presets") { it.packagingPresets.isNotEmpty() }
        lookupA1()
        vm.startAddPackagingUnit()
        vm.onPackagingPresetSelected(vm.uiState.value.packagingPresets.first { it.name == "Karton" })
        vm.onEanEditValueChange("4012345999992")
        save()
        val unit = a1.packagingUnits.single { it.ean == "4012345999992" }
        assertEquals("Karton" to 12.0, unit.name to unit.quantityPerUnit)
    }

    @Test
    fun imageUploadedAndMadePrimary() {
        lookupA1()
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // The camera's way: the picture lies in the cache file that the screen shares through the app's FileProvider.
        val authority = "${ctx.packageName}.fileprovider"
        // Robolectric must create the FileProvider so that getUriForFile works and the view model
        // can open the content URI. The file holds only a few bytes.
        Robolectric.buildContentProvider(FileProvider::class.java).create()
        val file = File(ctx.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) }
        vm.uploadImage(FileProvider.getUriForFile(ctx, authority, file))
        // a1 starts with the single image img-1, so two images with imageBusy off mean the upload
        // landed. The new image is not primary until setImagePrimary, after which it is the only
        // primary on the server.
        await("upload") { s -> s.article!!.safeImages.size == 2 && !s.imageBusy }
        val uploaded = a1.images.single { it.id != "img-1" }
        assertFalse(uploaded.isPrimary)
        vm.setImagePrimary(uploaded.id)
        await("primary") { s -> s.article!!.safeImages.single { it.isPrimary == true }.id == uploaded.id }
        assertEquals(listOf(uploaded.id), a1.images.filter { it.isPrimary }.map { it.id })
    }

    @Test
    fun sectionHiddenAndSavedToServer() {
        vm.openViewConfig()
        // Hiding PRICES and saving closes the config dialog. The server keeps the config on the
        // first tenant under the mde-article key, serialized here to check that the prices entry
        // is stored as not visible.
        vm.toggleSection(ArticleInfoSections.PRICES)
        vm.saveViewConfig()
        await("saved") { !it.showViewConfig }
        assertFalse(ArticleInfoSections.PRICES in vm.uiState.value.visibleSections)
        val saved = WaWiStubServer.GSON.toJson(server.state.tenants.first().viewConfigs["mde-article"])
        assertTrue(saved, saved.contains("{\"id\":\"prices\",\"visible\":false"))
    }

    @Test
    fun unknownCodeShowsNotFoundText() {
        // An unknown code must end in an error message quoting the code.
        vm.lookup("UNBEKANNT-42")
        await("error") { it.errorMessage != null }
        assertEquals("Kein Artikel zu \"UNBEKANNT-42\" gefunden", vm.uiState.value.errorMessage)
    }
}
