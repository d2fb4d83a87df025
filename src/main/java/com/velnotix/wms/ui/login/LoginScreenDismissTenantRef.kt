/*
 * Wraps a LoginViewModel as a no-argument function whose call runs dismissTenantSelection on it.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::dismissTenantSelection
private class LoginScreenDismissTenantRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, LoginViewModel::class.java, "dismissTenantSelection", "dismissTenantSelection()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The base class keeps the receiver untyped, so it is cast back to LoginViewModel before the
     * call.
     */
    override fun invoke() {
        (this.receiver as LoginViewModel).dismissTenantSelection()
    }
}
