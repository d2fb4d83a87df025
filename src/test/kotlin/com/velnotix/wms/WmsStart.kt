package com.velnotix.wms

import android.graphics.Bitmap
import android.graphics.Canvas
import de.velnotix.stubs.credentials.NoCredentialProvider
import de.velnotix.stubs.keystore.FakeAndroidKeyStore
import de.velnotix.stubs.wawi.WaWiStubServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README: `mvn -B test -Dtest=WmsStart`): starts the WaWi stand-in on the app's default
 * address, creates the real WmsApplication and launches MainActivity under Robolectric, its host here, then
 * prints the texts the screen shows and saves a screenshot to target/wms-start.png. Not part of the test suite.
 */
@RunWith(AppTestRunner::class)
// A handheld's screen size.
@Config(application = WmsApplication::class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WmsStart {

    companion object {
        private lateinit var server: WaWiStubServer

        // Before the application is created: its token store opens the key store.
        @BeforeClass @JvmStatic fun startServer() {
            server = WaWiStubServer.start(18086)
            FakeAndroidKeyStore.install()
            NoCredentialProvider.install()
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = ComposeUi(activity)
        // Past the startup screen, once the screen has stopped changing (its first server answers are in).
        var shown = emptyList<String>()
        var since = System.currentTimeMillis()
        ui.waitUntil("a settled screen") {
            val now = ui.texts()
            if (now != shown) { shown = now; since = System.currentTimeMillis() }
            now.isNotEmpty() && "Northwind Lager" !in now && System.currentTimeMillis() - since > 2000
        }
        println("Screen shows:")
        ui.texts().filter { it.isNotBlank() }.forEach { println("  $it") }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/wms-start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
