// Stand-in for the dependency-injection library's Factory contract.
package factory

interface Factory {
    fun get(): Any
}
