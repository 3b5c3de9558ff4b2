/*
 * Wraps the shop's JSON HTTP API for the customer app, sending every request under HOST through
 * one OkHttp client. An interceptor adds the stored session id as a vvw_session cookie, and each
 * POST saves any new vvw_session cookie from its response into the same SessionStore, so a session
 * set by login or register rides along on later calls. POST helpers return a user-facing message
 * and record success in lastPostOk, while GET helpers return the parsed JSON body.
 */
package com.meldavia.shop

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ShopClient(private val store: SessionStore) {
    /**
     * Redirects are not followed, so a 3xx reaches postJson as a non-successful response; each
     * call is capped at 20 seconds overall.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val sid = store.sid()
            // The sid is read per request, so one saved by remember applies to the next call; with
            // none stored the request goes out unchanged.
            chain.proceed(
                if (sid.isEmpty()) chain.request()
                else chain.request().newBuilder().header("Cookie", "vvw_session=$sid").build(),
            )
        }
        .build()

    /** Whether the latest postJson call succeeded; a call that throws leaves it false. */
    @Volatile var lastPostOk = false
        private set

    fun register(name: String, email: String, phone: String, password: String): String =
        postJson(
            path = "/api/app/register",
            payload = JSONObject()
                .put("name", name)
                .put("email", email)
                .put("phone", phone)
                .put("password", password)
                .put("app_kind", "customer"),
            success = "Account created. Biometric unlock is ready.",
        )

    fun login(email: String, password: String): String =
        postJson(
            path = "/api/app/login",
            payload = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("app_kind", "customer"),
            success = "Signed in to Customer Portal.",
        )

    fun profile(): ShopProfile {
        val json = getJson("/api/me")
        return ShopProfile(json.optString("email"), json.optString("role"))
    }

    fun portalSnapshot(): JSONObject = getJson("/api/app/portal")

    fun savePreferences(
        name: String,
        phone: String,
        address: String,
        emailBills: Boolean,
        emailNews: Boolean,
        smsOk: Boolean,
    ): String =
        postJson(
            "/api/app/portal/preferences",
            JSONObject()
                .put("name", name)
                .put("phone", phone)
                .put("address", address)
                .put("email_bills", emailBills)
                .put("email_news", emailNews)
                .put("sms_ok", smsOk),
            "Preferences saved.",
        )

    fun requestQuoteChange(quoteId: Int, message: String): String =
        postJson(
            "/api/app/portal/quote-change",
            JSONObject().put("quote_id", quoteId).put("message", message),
            "Change request sent to shop.",
        )

    fun submitQuoteRequest(details: String, smsOptIn: Boolean): String =
        postJson(
            "/api/app/portal/quote-request",
            JSONObject().put("details", details).put("sms", smsOptIn),
            "Quote request submitted.",
        )

    /**
     * Failures are swallowed and the response is closed unread, so logout returns even when the
     * server is unreachable.
     */
    fun logout(sid: String) {
        val body = "".toRequestBody(JSON)
        val request = Request.Builder().url("$HOST/logout").header("Cookie", "vvw_session=$sid").post(body).build()
        runCatching { http.newCall(request).execute().close() }
    }

    /**
     * No status check is made: an empty or non-JSON body becomes an empty object, so profile then
     * gets empty strings.
     */
    private fun getJson(path: String): JSONObject {
        val request = Request.Builder().url(HOST + path).get().build()
        return http.newCall(request).execute().use { response ->
            parseObject(response.body?.string().orEmpty())
        }
    }

    private fun postJson(path: String, payload: JSONObject, success: String): String {
        lastPostOk = false
        val body = payload.toString().toRequestBody(JSON)
        val request = Request.Builder().url(HOST + path).post(body).build()
        return http.newCall(request).execute().use { response ->
            remember(response)
            // The session cookie is stored before the body is read, so even a failed response can
            // replace the sid.
            resolveMessage(response.isSuccessful, parseObject(response.body?.string().orEmpty()).optString("error"), success)
                .also { lastPostOk = it == success }
        }
    }

    private fun parseObject(raw: String): JSONObject {
        if (raw.isEmpty()) return JSONObject()
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }

    /**
     * Success needs both a 2xx status and no error field; e.g. 200 with error "Bad" gives "Bad",
     * and 500 with no error gives the generic text.
     */
    private fun resolveMessage(ok: Boolean, err: String, success: String): String =
        if (ok && err.isEmpty()) success else err.ifEmpty { "The shop could not complete that request." }

    private fun remember(response: Response) {
        // Only the first Set-Cookie header starting with vvw_session= counts; e.g.
        // "vvw_session=ab12; Path=/" yields "ab12", and an empty value leaves the stored sid
        // alone.
        val cookie = response.headers("Set-Cookie").firstOrNull { it.startsWith("vvw_session=") } ?: return
        val sid = cookie.substringAfter("vvw_session=").substringBefore(";")
        if (sid.isNotEmpty()) store.save(sid)
    }

    companion object {
        const val HOST = "https://shop.example"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
