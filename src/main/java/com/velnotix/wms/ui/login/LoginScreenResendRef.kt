/*
 * Wraps a LoginViewModel as a no-argument function whose call runs resendVerification on it.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::resendVerification
private class LoginScreenResendRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, LoginViewModel::class.java, "resendVerification", "resendVerification()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Casts the stored receiver back to the view model before calling.
     */
    override fun invoke() {
        (this.receiver as LoginViewModel).resendVerification()
    }
}
