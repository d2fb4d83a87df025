package com.velnotix.wms

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The plain Application: WmsApplication needs the DI graph, the resources and the manifest do not.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppResourcesTest {
    @Test
    fun appResourcesResolveThroughCommittedR() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // aapt's table answers the ids of the committed R class.
        assertEquals("VelnoTix WMS", app.getString(R.string.app_name))
        assertEquals("Wartend: 3", app.getString(R.string.bisprint_relay_pending_count, 3))
        assertEquals(96, app.getDrawable(R.drawable.ic_velnotix_lager_logo)!!.intrinsicWidth)
        // Robolectric starts no manifest providers, so FirebaseInitProvider's call is made here: the options come
        // from the string resources, the component registrars from the merged manifest.
        assertEquals("velnotix-wms-placeholder", FirebaseApp.initializeApp(app)!!.options.projectId)
        assertNotNull(FirebaseMessaging.getInstance())
    }
}
