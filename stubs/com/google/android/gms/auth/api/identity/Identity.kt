/*
 * Stand-in for Google sign-in (Play services' Identity / AuthorizationClient), a service that
 * can't run here. It grants what is asked: authorize() succeeds with an access token it issues
 * for the requested scopes, and with a server auth code only when offline access was requested. As
 * Play services does, it keeps handing out the same token until clearToken() drops it. It never
 * needs a consent screen, so no result carries a resolution.
 */
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient()
}

class AuthorizationRequest private constructor(
    val requestedScopes: List<Scope>,
    val offlineAccessClientId: String?,
    val forceCodeForRefreshToken: Boolean,
) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()
        private var clientId: String? = null
        private var force = false

        fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }

        fun requestOfflineAccess(serverClientId: String, forceCodeForRefreshToken: Boolean): Builder = apply {
            clientId = serverClientId
            force = forceCodeForRefreshToken
        }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes, clientId, force)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class ClearTokenRequest private constructor(val token: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setToken(token: String): Builder = apply { this.token = token }

        fun build(): ClearTokenRequest = ClearTokenRequest(token)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class AuthorizationResult(
    val accessToken: String?,
    val serverAuthCode: String?,
    val grantedScopes: List<String>,
    val pendingIntent: PendingIntent? = null,
) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class AuthorizationClient internal constructor() {
    /** The access tokens handed out, by requested scopes. */
    private val tokens = mutableMapOf<List<String>, String>()

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val source = TaskCompletionSource<AuthorizationResult>()
        // An empty scope list fails the task here; the real request builder already throws in
        // build().
        if (request.requestedScopes.isEmpty()) {
            source.setException(ApiException(Status(STATUS_DEVELOPER_ERROR)))
        } else {
            source.setResult(
                AuthorizationResult(
                    accessToken = synchronized(tokens) {
                        tokens.getOrPut(request.requestedScopes.map { it.scopeUri }) { "standin-access-" + UUID.randomUUID() }
                    },
                    serverAuthCode = request.offlineAccessClientId?.let { "standin-code-" + UUID.randomUUID() },
                    grantedScopes = request.requestedScopes.map { it.scopeUri },
                )
            )
        }
        return source.task
    }

    fun clearToken(request: ClearTokenRequest): Task<Void?> {
        synchronized(tokens) { tokens.values.remove(request.token) }
        return TaskCompletionSource<Void?>().apply { setResult(null) }.task
    }

    /** Reads a result that a consent screen returned; a missing one is a cancelled sign-in. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult {
        val token = data?.getStringExtra(EXTRA_ACCESS_TOKEN) ?: throw ApiException(Status(STATUS_CANCELED))
        return AuthorizationResult(token, data.getStringExtra(EXTRA_SERVER_AUTH_CODE), emptyList())
    }

    companion object {
        const val EXTRA_ACCESS_TOKEN = "access_token"
        const val EXTRA_SERVER_AUTH_CODE = "server_auth_code"
        private const val STATUS_DEVELOPER_ERROR = 10
        private const val STATUS_CANCELED = 16
    }
}
