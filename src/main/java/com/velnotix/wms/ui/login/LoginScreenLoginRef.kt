/*
 * Wraps a LoginViewModel as a no-argument function whose call runs login on it.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::login
private class LoginScreenLoginRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, LoginViewModel::class.java, "login", "login()V", 0), kotlin.jvm.functions.Function0<Any?> {
    /**
     * The receiver cast restores the bound view model.
     */
    override fun invoke() {
        (this.receiver as LoginViewModel).login()
    }
}
