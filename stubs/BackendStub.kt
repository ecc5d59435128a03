// Stand-in for the app's backend, which can't be had here: an HTTP server on a loopback port that answers the
// three pages RegisterActivity calls (currency, sign-up, login) and keeps the accounts that sign up in memory.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class BackendStub(val currencyId: String, val currencyName: String) {

    private class Account(val userId: String, val password: String, val bankAcc: String, val email: String)

    private val accounts = HashMap<String, Account>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // the address for the system property backend.url
    val url get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val form = fields(exchange.requestBody.readBytes().decodeToString())
            val reply = synchronized(accounts) { answer(fields(exchange.requestURI.rawQuery)["page"], form) }
            val body = Gson().toJson(reply).toByteArray()
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(page: String?, form: Map<String, String>): Map<String, Any>? {
        val username = form["username"].orEmpty()
        val password = form["password"].orEmpty()
        return when (page) {
            "get_bankacc_submitter" -> mapOf("code" to "1", "data" to listOf(mapOf("currency" to currencyId)))
            "signup_submitter" -> {
                val bankAcc = form["bankacc"].orEmpty()
                val email = form["email"].orEmpty()
                val refusal = when {
                    !username.matches(Regex("[A-Za-z0-9]+")) -> "-1"
                    username in accounts -> "-4"
                    accounts.values.any { it.bankAcc == bankAcc } -> "-5"
                    email.isNotEmpty() && accounts.values.any { it.email == email } -> "-11"
                    else -> null
                }
                if (refusal == null) accounts[username] = Account("${accounts.size + 1}", password, bankAcc, email)
                mapOf("code" to if (refusal == null) "1" else "0", "msg" to (refusal ?: ""))
            }
            "login_submitter" -> {
                val account = accounts[username]?.takeIf { it.password == password }
                if (account == null) mapOf("code" to "0", "msg" to "-2")
                else mapOf("code" to "1", "msg" to "", "data" to mapOf(
                    "user_id" to account.userId, "useracc" to username, "password" to account.password,
                    "session_id" to UUID.randomUUID().toString(), "currency_name" to currencyName
                ))
            }
            else -> null
        }
    }

    private fun fields(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        val (name, value) = it.split("=", limit = 2)
        URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}
