// Stand-in for the dependency-injection library's Provider.
package inject

fun interface ValueProvider {
    fun get(): Any?
}
