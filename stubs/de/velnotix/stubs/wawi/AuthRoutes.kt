/* WaWi stand-in: login, Google token login, refresh, forgot password, resend verification, Google auth status. */
package de.velnotix.stubs.wawi

object AuthRoutes : Routes {
    private const val EXPIRES_IN = 3600L

    override fun register(server: WaWiStubServer) {
        server.route("POST", "public/auth/login") { c ->
            val user = c.state.users.firstOrNull { it.email.equals(c.str("email")?.trim(), ignoreCase = true) }
            if (user == null || user.password != c.str("password")) reply(401, "success" to false, "code" to "invalid_credentials")
            else signIn(c, user, checkVerified = true)
        }
        server.route("POST", "public/auth/google/token") { c ->
            val token = c.str("idToken")
            // The ID token is only compared as a plain string with a value stored on a user, with
            // no check of signature, audience or expiry. A Google ID token is a signed JWT that is
            // normally verified before it is trusted.
            val user = c.state.users.firstOrNull { token != null && it.googleIdToken == token }
            if (user == null) reply(401, "success" to false, "error" to "Google-Anmeldung ungültig", "code" to "invalid_google_token")
            else signIn(c, user, checkVerified = false)
        }
        server.route("GET", "public/auth/google/status") { c ->
            Reply(200, mapOf("enabled" to (c.state.googleClientId != null), "clientId" to c.state.googleClientId))
        }
        server.route("POST", "public/auth/refresh") { c ->
            val old = c.state.sessions.values.firstOrNull { it.refreshToken.isNotEmpty() && it.refreshToken == c.str("refreshToken") }
            if (old == null) reply(401, "success" to false, "error" to "Refresh-Token ungültig", "code" to "invalid_refresh_token")
            else {
                // The refresh token stays the same (the app keeps its stored one); the old access token ends.
                c.state.sessions.remove(old.accessToken)
                val s = Session(c.state.token(), old.refreshToken, old.userId, old.tenantId, System.currentTimeMillis() + EXPIRES_IN * 1000)
                c.state.sessions[s.accessToken] = s
                ok("accessToken" to s.accessToken, "refreshToken" to s.refreshToken, "expiresIn" to EXPIRES_IN, "message" to null)
            }
        }
        server.route("POST", "public/auth/forgot-password") { c ->
            // Same answer whether the address is known or not; a known one gets a reset record.
            val user = c.state.users.firstOrNull { it.email.equals(c.str("email")?.trim(), ignoreCase = true) }
            // No mail is sent: a known address only leaves a passwordReset record in the state,
            // although the reply says that a link was sent.
            if (user != null) c.state.records += Record(c.state.newId("pwreset"), user.tenantIds.firstOrNull() ?: "", "passwordReset", c.state.now(),
                com.google.gson.JsonObject().apply { addProperty("userId", user.id) })
            ok("message" to "Falls ein Konto mit dieser E-Mail-Adresse besteht, wurde ein Link zum Zurücksetzen gesendet.")
        }
        server.route("POST", "public/auth/resend-verification") { c ->
            val user = c.state.users.firstOrNull { it.email.equals(c.str("email")?.trim(), ignoreCase = true) }
            when {
                user == null || user.password != c.str("password") -> reply(401, "success" to false, "error" to "Ungültige Zugangsdaten")
                user.isEmailVerified -> ok("message" to "Die E-Mail-Adresse ist bereits bestätigt.")
                else -> {
                    c.state.records += Record(c.state.newId("verify"), user.tenantIds.firstOrNull() ?: "", "verificationMail", c.state.now(),
                        com.google.gson.JsonObject().apply { addProperty("userId", user.id) })
                    ok("message" to "Bestätigungs-E-Mail wurde erneut gesendet.")
                }
            }
        }
    }

    /** Tenant choice, verification and activity checks, then a new session with tokens. */
    private fun signIn(c: Call, user: User, checkVerified: Boolean): Reply {
        if (!user.isActive) return reply(403, "success" to false, "error" to "Konto ist deaktiviert", "code" to "account_disabled")
        if (checkVerified && !user.isEmailVerified)
            return reply(403, "success" to false, "error" to "Bitte bestätige zuerst deine E-Mail-Adresse.", "code" to "email_not_verified")
        val wanted = c.str("tenantId")
        val tenantId = when {
            wanted != null -> wanted.takeIf { it in user.tenantIds }
                ?: return reply(403, "success" to false, "error" to "Kein Zugriff auf diesen Mandanten", "code" to "tenant_forbidden")
            user.tenantIds.size == 1 -> user.tenantIds[0]
            user.tenantIds.isEmpty() -> return reply(403, "success" to false, "error" to "Kein Mandant zugeordnet", "code" to "no_tenant")
            else -> return fail("Bitte Mandant wählen", "code" to "tenant_selection_required",
                "tenants" to user.tenantIds.map { t -> mapOf("tenantId" to t, "companyName" to c.state.tenant(t)?.companyName, "userId" to user.id) })
        }
        val s = Session(c.state.token(), c.state.token(), user.id, tenantId, System.currentTimeMillis() + EXPIRES_IN * 1000)
        c.state.sessions[s.accessToken] = s
        return ok(
            "accessToken" to s.accessToken, "refreshToken" to s.refreshToken, "expiresIn" to EXPIRES_IN,
            "user" to userJson(c.state, user, tenantId), "licenses" to emptyList<Any>(), "message" to null, "error" to null,
            "code" to null, "tenants" to null,
        )
    }

    /** WaWiUser as the app reads it, every field sent. */
    fun userJson(state: StubState, user: User, tenantId: String) = linkedMapOf(
        "id" to user.id, "email" to user.email, "displayName" to user.displayName, "firstName" to user.firstName,
        "lastName" to user.lastName, "companyName" to state.tenant(tenantId)?.companyName, "phone" to null, "tenantId" to tenantId,
        "stripeCustomerId" to null, "isActive" to user.isActive, "isEmailVerified" to user.isEmailVerified,
        "preferredLanguage" to "de", "timezone" to "Europe/Berlin", "lastLoginAt" to state.now(), "createdAt" to null,
    )
}
