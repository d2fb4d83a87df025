/*
 * A stand-in for the device's credential provider (the system's credential manager service), which Robolectric has
 * only as a placeholder that never answers. It answers every request for a credential with "no credential", as a
 * handheld without a Google account does; it never hands out a credential or a token. install() sets it as the
 * system service that android.credentials.CredentialManager, and through it androidx.credentials, calls; it
 * replaces no app class.
 */
package de.velnotix.stubs.credentials

import android.content.Context
import android.credentials.GetCredentialException
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager

object NoCredentialProvider {

    /** Call before the app first fetches the credential service: the framework keeps the one it fetched. */
    fun install() {
        // The service's other calls (provider lists, settings) answer nothing.
        val service = Proxy.newProxyInstance(ICredentialManager::class.java.classLoader, arrayOf(ICredentialManager::class.java)) { _, method, args ->
            if (method.name == "executeGetCredential") {
                (args[1] as IGetCredentialCallback).onError(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential on this device")
            }
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as ICredentialManager
        ShadowServiceManager.addBinderService(Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, service)
    }
}
