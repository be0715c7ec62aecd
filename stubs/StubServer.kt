/*
 * Stand-in for WA Backup's own server, which can't be had here: a small working replacement on this
 * machine's loopback (mockwebserver3), run in-process by the tests and the start. It keeps accounts
 * (tokens, recovery codes, profile, link state, protection settings), the queue of pending items
 * with their media, acknowledgements, and /ws notices. Two outside parties are plain stand-ins:
 * the messaging account's side (pair, breakLink and incoming are called by the tests and the start,
 * as the phone and incoming traffic would) and billing, which never confirms a payment.
 */
package bf.lebinaire.wabackup.stub

import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Dispatcher() {
    class Item(val id: Long, val meta: JSONObject, val media: ByteArray?)

    class Account(val phone: String, val name: String, var token: String, val recovery: String) {
        var link = "none"
        var pairing = ""
        val queue = ArrayList<Item>()
        val sockets = ArrayList<WebSocket>()
        val protection = JSONObject("""{"calls_block_all":false,"calls_block_unknown":false,"calls_block_groups":false,
            "calls_block_video":false,"night":{"on":false,"from":"22:00","to":"07:00"},"auto_block":{"on":true,"calls":3,"hours":1},
            "allowed_numbers":[],"blocked_numbers":[]}""")
    }

    val accounts = ArrayList<Account>()
    /** Payments by reference: billing never confirms one by itself. */
    val payments = LinkedHashMap<String, JSONObject>()
    private var nextId = 1L
    private val server = MockWebServer().also { it.dispatcher = this }

    fun start(): StubServer {
        server.start()
        System.setProperty("wab.base", server.url("/").toString().trimEnd('/'))
        return this
    }

    override fun close() = server.close()

    fun account(phone: String) = synchronized(this) { accounts.first { it.phone == phone } }

    /** The phone enters the pairing code: the account becomes linked. */
    fun pair(phone: String) = synchronized(this) { account(phone).also { it.link = "linked" }.notice("state") }

    /** The messaging side drops the companion session. */
    fun breakLink(phone: String) = synchronized(this) { account(phone).also { it.link = "broken" }.notice("state") }

    /** An item arrives for the account (meta as the app reads it); has_media is set with bytes. */
    fun incoming(phone: String, meta: JSONObject, media: ByteArray? = null) = synchronized(this) {
        if (media != null) meta.put("has_media", true)
        account(phone).also { it.queue.add(Item(nextId++, meta, media)) }.notice("new")
    }

    private fun Account.notice(t: String) {
        val text = JSONObject().put("t", t).put("pending", queue.size).toString()
        sockets.forEach { it.send(text) }
    }

    private fun profile(a: Account): JSONObject {
        val paid = payments.values.lastOrNull { it.optString("token") == a.token && it.optString("state") == "confirmed" }
        return JSONObject().put("name", a.name).put("phone", a.phone).put("link", a.link).put("paid", paid != null)
            .put("ussd", "*144*4*6#").put("protection", a.protection)
            .put("receipt", paid?.let { JSONObject(it.toString()).apply { remove("token") } })
    }

    private fun json(code: Int, j: JSONObject) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(j.toString()).build()

    private fun error(code: Int, text: String) = json(code, JSONObject().put("error", text))

    private fun code(n: Int) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.url
        val body = request.body?.utf8()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        val route = request.method + " " + url.encodedPath
        when (route) {
            "POST /api/register" -> {
                val name = body.optString("name").trim(); val phone = body.optString("phone")
                if (name.isEmpty() || phone.isEmpty()) return error(400, "Le nom et le numéro sont obligatoires")
                if (accounts.any { it.phone == phone }) return error(409, "Ce numéro a déjà un compte")
                val a = Account(phone, name, UUID.randomUUID().toString(), code(4) + "-" + code(4) + "-" + code(4))
                accounts.add(a)
                return json(200, JSONObject().put("token", a.token).put("user", JSONObject().put("name", name))
                    .put("recovery_code", a.recovery))
            }
            "POST /api/recover" -> {
                val a = accounts.firstOrNull { it.phone == body.optString("phone") && it.recovery == body.optString("code") }
                    ?: return error(403, "Numéro ou code de récupération invalide")
                a.token = UUID.randomUUID().toString()
                return json(200, JSONObject().put("token", a.token).put("user", JSONObject().put("name", a.name)))
            }
        }
        val a = accounts.firstOrNull { request.headers["Authorization"] == "Bearer " + it.token }
            ?: return error(401, "Session expirée")
        when {
            route == "GET /api/me" -> json(200, profile(a))
            route == "DELETE /api/account" -> { accounts.remove(a); json(200, JSONObject().put("ok", true)) }
            route == "POST /api/link/start" -> {
                if (body.optString("phone").isEmpty()) return error(400, "Indiquez le numéro à lier")
                a.link = "pending"; a.pairing = code(4) + "-" + code(4)
                json(200, JSONObject().put("ok", true).put("code", a.pairing))
            }
            route == "GET /api/link/status" -> json(200, JSONObject().put("state", a.link))
            route == "POST /api/link/repair" -> {
                if (a.link == "broken") a.link = "linked"
                json(200, JSONObject().put("ok", a.link == "linked").put("state", a.link))
            }
            route == "POST /api/link/logout" -> { a.link = "none"; json(200, JSONObject().put("ok", true)) }
            route == "POST /api/protection" -> {
                body.keys().forEach { a.protection.put(it, body.get(it)) }
                json(200, JSONObject().put("ok", true).put("protection", a.protection))
            }
            route == "GET /api/pending" -> {
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 60
                val items = JSONArray()
                a.queue.take(limit).forEach { items.put(JSONObject().put("id", it.id).put("meta", it.meta)) }
                json(200, JSONObject().put("items", items))
            }
            route == "POST /api/ack" -> {
                val ids = body.optJSONArray("ids") ?: JSONArray()
                val acked = (0 until ids.length()).map { ids.getLong(it) }.toSet()
                a.queue.removeAll { it.id in acked }
                json(200, JSONObject().put("left", a.queue.size))
            }
            route.startsWith("GET /api/media/") -> {
                val item = a.queue.firstOrNull { it.id.toString() == url.pathSegments.last() && it.media != null }
                    ?: return error(404, "Média introuvable")
                MockResponse.Builder().code(200).body(Buffer().write(item.media!!)).build()
            }
            route == "GET /ws" -> MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
                    a.sockets.add(webSocket)
                    webSocket.send(JSONObject().put("t", "hello").put("pending", a.queue.size).toString()); Unit
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StubServer) {
                    a.sockets.remove(webSocket); webSocket.close(1000, null); Unit
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    synchronized(this@StubServer) { a.sockets.remove(webSocket); Unit }
            }).build()
            route == "POST /api/pay/start" -> {
                if (body.optString("phone").isEmpty()) return error(400, "Indiquez le numéro Mobile Money")
                if (body.optString("otp").isEmpty()) return error(400, "Saisissez le code OTP reçu par USSD")
                val ref = "PAY-" + code(8)
                payments[ref] = JSONObject().put("ref", ref).put("token", a.token).put("months", body.optInt("months"))
                    .put("phone", body.optString("phone")).put("amount", 1000 * body.optInt("months")).put("state", "pending")
                json(200, JSONObject().put("ok", true).put("state", "pending").put("ref", ref))
            }
            route == "GET /api/pay/status" -> {
                val p = payments[url.queryParameter("ref")]?.takeIf { it.optString("token") == a.token }
                    ?: return error(404, "Paiement inconnu")
                json(200, JSONObject().put("state", p.optString("state")))
            }
            else -> error(404, "Introuvable : $route")
        }
    }
}
