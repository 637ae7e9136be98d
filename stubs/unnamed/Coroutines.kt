// Stand-in: the kotlinx.coroutines calls the sources make under short names, each handed on to the
// real declaration named beside it.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

typealias ww = CoroutineScope

/** The read-only StateFlow a class publishes. */
typealias um1 = StateFlow<*>

object qv0 {
    fun x(a: Int, b: Int) = a until b
    fun O0() = SupervisorJob()
}

object t10 {
    val l1 = Dispatchers.IO
}

object d71 {
    fun O0(context: CoroutineContext) = CoroutineScope(context)
}

object xx {
    suspend fun <T> l(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = withContext(context, block)
    fun O0Ol(c: Char) = c.isWhitespace()
}

/** A MutableStateFlow; I1I(null, v) and l1l(v) set its value. */
class gl0<T>(initial: T) {
    val flow = MutableStateFlow(initial)
    val value: T get() = flow.value

    fun I1I(expect: Nothing?, update: T) {
        flow.value = update
    }

    fun l1l(update: T) {
        flow.value = update
    }

    companion object {
        fun <T> O0(initial: T) = gl0(initial)
    }
}

fun <T> fa1(state: gl0<T>): StateFlow<T> = state.flow.asStateFlow()
