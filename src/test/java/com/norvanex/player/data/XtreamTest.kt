/*
 * Base for the client tests. Each test instance gets a MockWebServer under JUnit's rule, answered
 * through this class's dispatch, and a client initialised against it on first use. Tests register
 * replies by action, may hook onRequest, and read actions to see which requests arrived and in
 * what order.
 */
package com.norvanex.player.data

import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Rule

/**
 * A MockWebServer that answers each player_api action (and "xmltv.php") with the reply the test
 * set, 404 for the rest, and 401 unless the client's credentials are user / pass.
 */
abstract class XtreamTest : Dispatcher() {
    @get:Rule
    val server = MockWebServer().also { it.dispatcher = this }

    /**
     * Its credentials match the check in dispatch. LiveTest re-initialises it with a wrong
     * password to get a 401.
     */
    val client by lazy { XtreamClient().apply { initialize(server.url("/").toString(), "user", "pass") } }

    /** The actions asked for, in order; the server appends from several threads at once. */
    val actions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Keyed by action. Setting a reply again for the same action replaces it, which tests use to
     * change an answer partway through.
     */
    private val replies = mutableMapOf<String, MockResponse>()
    /** Runs on the server's thread as each request comes in, with its action. */
    var onRequest: (String) -> Unit = {}

    fun reply(action: String, body: String, code: Int = 200) {
        replies[action] = MockResponse().setResponseCode(code).setBody(body)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // Credentials are checked first, so a rejected request is never recorded in actions.
        if (url.queryParameter("username") != "user" || url.queryParameter("password") != "pass") {
            return MockResponse().setResponseCode(401)
        }
        // Requests without an action query, such as xmltv.php, are keyed by their path without the
        // leading slash.
        val action = url.queryParameter("action") ?: url.encodedPath.removePrefix("/")
        actions += action
        // The hook runs before the reply is returned, so a sleep inside it keeps the request in
        // flight.
        onRequest(action)
        return replies[action] ?: MockResponse().setResponseCode(404)
    }
}
