// Stand-in: the Kotlin standard library calls the sources make under short names, each handed on
// to the real function named beside it.
package unnamed

object hn1 {
    fun ac(s: CharSequence, other: CharSequence, ignoreCase: Boolean) = s.contains(other, ignoreCase)
    fun aj(a: String?, b: String?) = a.equals(b, ignoreCase = true)
    fun aq(s: CharSequence) = s.isBlank()
    fun at(s: String) = s.lowercase()
    fun ba(s: String, old: String, new: String) = s.replace(old, new)
    fun bc(s: CharSequence, delimiters: Array<String>) = s.split(*delimiters)
    fun bf(s: String, prefix: String, ignoreCase: Boolean) = s.startsWith(prefix, ignoreCase)
    fun bl(n: Int, s: String) = s.take(n)
    fun bo(s: CharSequence) = s.trim()
    fun bp(s: String, c: Char) = s.trimEnd(c)
}

object nn1 {
    fun aa(s: String) = s.toIntOrNull()
    fun ab(s: String) = s.toLongOrNull()
}

object ci1 {
    fun <T> x(iterator: Iterator<T>) = iterator.asSequence()
    fun <T> ad(sequence: Sequence<T>, n: Int) = sequence.take(n)
    fun <T> ae(sequence: Sequence<T>) = sequence.toList()
}

object xh {
    /** An ArrayList capacity: the size of a Collection, else 10. */
    fun p(iterable: Iterable<*>) = if (iterable is Collection<*>) iterable.size else 10
}

object ze {
    val O0 = Charsets.UTF_8
}
