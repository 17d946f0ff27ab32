// Stand-in for the dependency-injection library's Provider.
package inject

interface ValueProvider {
    fun get(): Any?
}
