/*
 * Wraps a LoginViewModel as a no-argument function whose call triggers its forgotPassword.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::forgotPassword
private class LoginScreenForgotPasswordRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, LoginViewModel::class.java, "forgotPassword", "forgotPassword()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Casts the untyped stored receiver back to the view model before calling.
     */
    override fun invoke() {
        (this.receiver as LoginViewModel).forgotPassword()
    }
}
