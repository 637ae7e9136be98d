// Stand-in: the OkHttp calls the sources make under short names, each handed on to the real
// OkHttp 4 member named beside it.
package unnamed

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** OkHttpClient.Builder. */
class m51 {
    internal val builder = OkHttpClient.Builder()

    fun O0(seconds: Long) = apply { builder.connectTimeout(seconds, TimeUnit.SECONDS) }
    fun l1(seconds: Long) = apply { builder.readTimeout(seconds, TimeUnit.SECONDS) }
}

/** The OkHttpClient that a builder builds. */
class n51(builder: m51) {
    private val client = builder.builder.build()

    fun O0(request: Request) = Call(client.newCall(request))

    class Call(private val call: okhttp3.Call) {
        fun O0O() = Response(call.execute())
    }

    class Response(private val response: okhttp3.Response) : java.io.Closeable {
        val Il = response.code
        val I1I = response.body?.let(::Body)

        fun lIlI() = response.isSuccessful
        override fun close() = response.close()
    }

    class Body(private val body: okhttp3.ResponseBody) {
        fun oO0() = body.string()
        fun l1l1() = Source(body.source())
    }

    class Source(private val source: okio.BufferedSource) {
        fun s5() = source.inputStream()
    }
}

/** Request.Builder. */
class pw0 {
    private val builder = Request.Builder()

    fun iI1(url: String) = apply { builder.url(url) }
    fun OO0() = apply { builder.get() }
    fun l1l() = builder.build()
}
