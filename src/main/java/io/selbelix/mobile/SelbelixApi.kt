/*
 * Makes JSON calls to the registry API over HTTPS, authenticating either with a stored bearer
 * token or with a cookie session plus a CSRF token. connection builds each request and picks its
 * headers, and request sends it, saves response cookies, parses the JSON and turns any failure
 * into ApiError. login needs anonymousSession to run first so that a CSRF token exists. It then
 * saves the returned token and drops the cookie session.
 */
package io.selbelix.mobile

import android.content.Context
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class SelbelixApi(context: Context) {
    private val store = TokenStore(context)
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    /**
     * Set by anonymousSession and sent only on requests that carry no bearer token.
     */
    private var csrf = ""
    var circleId: Long? = null
    var preview = false
    private val demo = PreviewApi()
    /**
     * Preview mode counts as a session even when no token is stored.
     */
    fun hasSession(): Boolean = preview || store.read() != null
    /**
     * Leaves preview as it is; logout resets preview itself.
     */
    fun clear() { store.clear(); cookies.cookieStore.removeAll(); csrf = ""; circleId = null }

    private fun connection(path: String, authenticated: Boolean): HttpsURLConnection {
        val url = URL("https://registry.example/api/v1/$path")
        // Only HTTPS requests to the API host are allowed
        require(url.protocol == "https" && url.host == "registry.example" && url.path.startsWith("/api/v1/"))
        return (url.openConnection() as HttpsURLConnection).apply {
            // A 3xx response is not followed, so request turns it into an ApiError.
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            circleId?.let { setRequestProperty("X-Selbelix-Circle", it.toString()) }
            // Unauthenticated calls skip the token even when one is stored.
            val token = if (authenticated) store.read() else null
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            else {
                // Without a token, fall back to the cookie session and its CSRF token
                setRequestProperty("X-CSRF-Token", csrf)
                // CookieManager.get returns the Cookie headers that apply to this URI.
                cookies.get(url.toURI(), emptyMap()).forEach { (key, values) ->
                    setRequestProperty(key, values.joinToString("; ")) }
            }
        }
    }

    fun request(path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val connection = connection(path, authenticated)
        try {
            // There are only two methods: a body makes the request a POST, otherwise it is a GET.
            connection.requestMethod = if (body == null) "GET" else "POST"
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // The null key holds the status line, so it is dropped before the cookies are stored.
            cookies.put(connection.url.toURI(), connection.headerFields.filterKeys { it != null })
            val text = (if (code in 200..299)
                connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = try { JSONObject(text) } catch (e: Exception) {
                throw ApiError(code, "El servicio no está disponible. Intenta más tarde.") }
            // A 2xx response still fails when its JSON has "ok": false; a missing ok counts as
            // success.
            if (code !in 200..299 || !json.optBoolean("ok", true)) {
                // A 401 on a token call wipes the session, so hasSession then returns false unless
                // preview is on.
                if (code == 401 && authenticated) clear()
                throw ApiError(code, json.optString("error", "No pudimos completar la solicitud."))
            }
            return json
        } finally { connection.disconnect() }
    }

    fun anonymousSession() { csrf = request("session", authenticated = false).getString("csrf") }

    fun login(user: String, password: String) {
        anonymousSession()
        store.save(request("login", JSONObject()
            .put("login", user).put("password", password).put("client", "mobile"), false).getString("token"))
        cookies.cookieStore.removeAll()
    }

    fun image(path: String): ByteArray {
        // A relative path such as "/api/v1/image?id=3" resolves against the API host, and a URL on
        // any other host fails the check.
        val url = URL(URL("https://registry.example"), path)
        require(url.host == "registry.example" && url.protocol == "https" && url.path in listOf(
            "/api/v1/image", "/api/v1/participant-photo", "/api/v1/image-option-preview", "/api/v1/safety-report-image"))
        // "/api/v1/image?id=3" becomes "image?id=3", which connection prefixes again and sends
        // with the token.
        val connection = connection(url.path.removePrefix("/api/v1/") + "?" + url.query, true)
        try { if (connection.responseCode != 200) throw ApiError(connection.responseCode, "Imagen no disponible")
            return connection.inputStream.use { it.readBytes() }
        } finally { connection.disconnect() }
    }

    /**
     * The finally block resets local state even when the logout call throws.
     */
    fun logout() { try { request("logout", JSONObject(), false) } finally { preview = false; clear() } }
}
