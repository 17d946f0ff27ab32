// Stand-in for the collections library's collectionSizeOrDefault.
package d6

object n_2 {
    fun f(iterable: Iterable<*>): Int = if (iterable is Collection<*>) iterable.size else 10
}
