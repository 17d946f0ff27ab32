// Stand-in for the injection library's Provider.
package b6

fun interface a_2 {
    fun get(): Any?
}
