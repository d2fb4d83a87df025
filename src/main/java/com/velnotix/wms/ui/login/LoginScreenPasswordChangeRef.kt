/*
 * Wraps a LoginViewModel as a one-argument function that passes each password string unchanged to
 * onPasswordChange.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::onPasswordChange
private class LoginScreenPasswordChangeRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, LoginViewModel::class.java, "onPasswordChange", "onPasswordChange(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<String, Any?> {
    /**
     * The base class keeps the receiver untyped, so it is cast back first.
     */
    override fun invoke(password: String) {
        (this.receiver as LoginViewModel).onPasswordChange(password)
    }
}
