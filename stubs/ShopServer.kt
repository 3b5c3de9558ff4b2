// Stand-in for the Northgate Metalworks shop server, which can't be had here: a small HTTPS server,
// in memory, with accounts, vvw_session cookies, /api/me and each customer's portal snapshot,
// changed by the app's portal posts. Customers' invoices, orders, receipts and messages come from
// the seed file it is started with.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ShopServer(seed: File) {
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val seed = JSONObject(seed.readText())
    private val accounts = mutableMapOf<String, JSONObject>()
    /** Session id to the email of its account; the run's own thread reads it too. */
    val sessions: MutableMap<String, String> = ConcurrentHashMap()
    private var nextQuoteId = 1

    init {
        val customers = this.seed.getJSONArray("customers")
        for (i in 0 until customers.length()) {
            val account = customers.getJSONObject(i)
            accounts[account.getString("email")] = account
            val quotes = account.getJSONArray("quotes")
            for (j in 0 until quotes.length()) nextQuoteId = maxOf(nextQuoteId, quotes.getJSONObject(j).getInt("id") + 1)
        }
    }

    /**
     * Serves on 127.0.0.1:[port] with a certificate of its own for [host], and has this JVM trust it.
     */
    fun start(host: String = "shop.example", port: Int = 443): HttpsServer {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(host).build()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(host, cert.certificate) }
        val file = File.createTempFile("shop-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        server.createContext("/") { exchange -> try { reply(exchange) } finally { exchange.close() } }
        server.start()
        return server
    }

    private fun reply(exchange: HttpExchange) {
        val (status, body) = try {
            200 to handle(exchange)
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange): JSONObject {
        val route = exchange.requestMethod + " " + exchange.requestURI.path
        val raw = exchange.requestBody.readBytes().decodeToString()
        val body = if (raw.isBlank()) JSONObject() else JSONObject(raw)
        val sid = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(";").map { it.trim() }
            .firstOrNull { it.startsWith("vvw_session=") }?.substringAfter("=").orEmpty()
        when (route) {
            "POST /api/app/register" -> {
                val email = body.optString("email").trim().lowercase()
                val password = body.optString("password")
                if (email.isEmpty() || password.isEmpty()) throw HttpError(400, "Email and password are required.")
                if (email in accounts) throw HttpError(409, "An account with that email already exists.")
                accounts[email] = JSONObject().put("email", email).put("password", password)
                    .put("customer", JSONObject().put("name", body.optString("name")).put("phone", body.optString("phone")))
                return signIn(exchange, email)
            }
            "POST /api/app/login" -> {
                val email = body.optString("email").trim().lowercase()
                if (accounts[email]?.optString("password") != body.optString("password")) {
                    throw HttpError(401, "Wrong email or password.")
                }
                return signIn(exchange, email)
            }
            "POST /logout" -> {
                sessions.remove(sid)
                exchange.responseHeaders.add("Set-Cookie", "vvw_session=; Path=/; Max-Age=0")
                return JSONObject().put("ok", true)
            }
        }
        val account = accounts[sessions[sid]] ?: throw HttpError(401, "Please sign in.")
        val customer = account.getJSONObject("customer")
        val quotes = list(account, "quotes")
        when (route) {
            "GET /api/me" -> return JSONObject().put("email", account.getString("email")).put("role", "customer")
            "GET /api/app/portal" -> {
                val snapshot = JSONObject().put("ok", true).put("customer", customer)
                    .put("settings", JSONObject().put("welcome", seed.optString("welcome")))
                for (key in listOf("invoices", "quotes", "orders", "receipts", "messages")) snapshot.put(key, list(account, key))
                return snapshot
            }
            "POST /api/app/portal/preferences" -> {
                for (key in listOf("name", "phone", "address")) customer.put(key, body.optString(key).trim())
                for (key in listOf("email_bills", "email_news", "sms_ok")) customer.put(key, body.optBoolean(key))
            }
            "POST /api/app/portal/quote-change" -> {
                val message = body.optString("message").trim()
                if (message.isEmpty()) throw HttpError(400, "Describe the change you want.")
                val quote = (0 until quotes.length()).map { quotes.getJSONObject(it) }
                    .firstOrNull { it.getInt("id") == body.optInt("quote_id") } ?: throw HttpError(404, "No such quote.")
                if (!quote.optBoolean("can_request_change")) throw HttpError(409, "This quote can't be changed.")
                quote.put("status", "change requested")
                    .put("notes", (quote.optString("notes") + "\nChange requested: " + message).trim())
            }
            "POST /api/app/portal/quote-request" -> {
                val details = body.optString("details").trim()
                if (details.isEmpty()) throw HttpError(400, "Describe your project first.")
                val id = nextQuoteId++
                quotes.put(
                    JSONObject().put("id", id).put("number", "Q-%04d".format(id)).put("revision", 0)
                        .put("status", "requested").put("notes", details).put("sms_updates", body.optBoolean("sms"))
                        .put("total_cents", 0).put("deposit_cents", 0).put("lines", JSONArray()),
                )
            }
            else -> throw HttpError(404, "Not found.")
        }
        return JSONObject().put("ok", true)
    }

    private fun signIn(exchange: HttpExchange, email: String): JSONObject {
        val sid = UUID.randomUUID().toString()
        sessions[sid] = email
        exchange.responseHeaders.add("Set-Cookie", "vvw_session=$sid; Path=/; Secure; HttpOnly")
        return JSONObject().put("ok", true)
    }

    /** The account's list under [key], made empty on first use. */
    private fun list(account: JSONObject, key: String): JSONArray =
        account.optJSONArray(key) ?: JSONArray().also { account.put(key, it) }
}
