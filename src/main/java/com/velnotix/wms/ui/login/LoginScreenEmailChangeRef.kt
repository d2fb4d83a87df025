/*
 * Wraps a LoginViewModel as a one-argument function that hands each email string to onEmailChange.
 * The arity and JVM signature given to the base class describe that method.
 */
package com.velnotix.wms.ui.login

// Bound reference to LoginViewModel::onEmailChange
private class LoginScreenEmailChangeRef(
    viewModel: LoginViewModel
) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, LoginViewModel::class.java, "onEmailChange", "onEmailChange(Ljava/lang/String;)V", 0), kotlin.jvm.functions.Function1<String, Any?> {
    /**
     * Casts the stored receiver back before forwarding the email.
     */
    override fun invoke(email: String) {
        (this.receiver as LoginViewModel).onEmailChange(email)
    }
}
