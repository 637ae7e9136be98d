// Stand-in: the Kotlin standard library calls the sources make under short names, each handed on
// to the real function named beside it.
package unnamed

object hn1 {
    fun aj(a: String?, b: String?) = a.equals(b, ignoreCase = true)
    fun aq(s: CharSequence) = s.isBlank()
    fun at(s: String) = s.lowercase()
    fun ba(s: String, old: String, new: String) = s.replace(old, new)
    fun bc(s: CharSequence, delimiters: Array<String>) = s.split(*delimiters)
    fun bf(s: String, prefix: String, ignoreCase: Boolean) = s.startsWith(prefix, ignoreCase)
    fun bo(s: CharSequence) = s.trim()
    fun bp(s: String, c: Char) = s.trimEnd(c)
}

object nn1 {
    fun aa(s: String) = s.toIntOrNull()
    fun ab(s: String) = s.toLongOrNull()
}

object xh {
    /** An ArrayList capacity: the size of a Collection, else 10. */
    fun p(iterable: Iterable<*>) = if (iterable is Collection<*>) iterable.size else 10
}

object ze {
    val O0 = Charsets.UTF_8
}
