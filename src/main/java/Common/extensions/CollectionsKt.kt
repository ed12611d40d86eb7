/*
 * Generic helpers over iterables, lists and arrays that search, compare, pair, permute, join and
 * filter elements, each standing alone with no shared state.
 */
package common.extensions

inline fun <C, T> Iterable<C>.mapFirstOrNull(transform: (C) -> T?): T? {
    // The return inside the inlined lambda leaves mapFirstOrNull itself, so elements after the
    // first non-null result are never transformed.
    forEach { transform(it)?.let { mapped -> return mapped } }
    return null
}


inline fun <T, R : Comparable<R>> Iterable<T>.allEqualBy(selector: (T) -> R): Boolean {
    val iterator = iterator()
    // An empty collection throws rather than counting as all equal.
    if (!iterator.hasNext()) throw UnsupportedOperationException("Empty collection.")
    val equalValue = selector(iterator.next())
    while (iterator.hasNext()) if (equalValue != selector(iterator.next())) return false
    return true
}


fun <T, K> Iterable<T>.cartesianProduct(other: Iterable<K>) = flatMap { a ->
    other.map {
        Pair(a, it)
    }
}


// Heap's algorithm; every yielded list is the same mutable instance.
fun <V> List<V>.permutations(): Sequence<List<V>> {

    fun <V> MutableList<V>.swap(a: Int, b: Int) {
        val tmp = this[a]
        this[a] = this[b]
        this[b] = tmp
    }

    val list = toMutableList()
    return sequence {

        val n = list.size
        val indexes = Array(n) { 0 }

        yield(list)

        var i = 0
        while (i < n)
            // indexes[i] counts swaps done at level i; odd i swaps at its counter, even i swaps at
            // 0, so n = 3 yields 6 orderings.
            if (indexes[i] < i) {
                if (i % 2 == 1) list.swap(indexes[i], i) else list.swap(0, i)
                yield(list)
                indexes[i]++
                i = 0
            } else indexes[i++] = 0

    }

}


/**
 * E.g. ["a","b","c","d"].squash(1, 3) gives ["a","b c","d"].
 */
fun List<String>.squash(fromIndex: Int, toIndexExclusive: Int, separator: String = " ") =
    (subList(0, fromIndex) +
            subList(fromIndex, toIndexExclusive).joinToString(separator) +
            subList(toIndexExclusive, size)).toList()


/**
 * A safe cast turns non-matching elements into null, so the result is the first T or null.
 */
inline fun <reified T> Iterable<*>.firstOfType() = mapFirstOrNull { it as? T }


inline fun <reified T> MutableList<*>.removeAllOfType() = removeAll { it is T }


inline fun <T> MutableList<T>.addIfAbsent(el: T) = if (contains(el)) false else add(el)


fun <T> Iterable<T>.without(x: T) = filter { it != x }


fun <T> Array<T>.without(x: T) = filter { it != x }


inline fun <reified T> listOf(size: Int, noinline init: (Int) -> T) = Array(size, init).asList()


/**
 * Each element pairs only with later ones, so [1,2,3] gives (1,2), (1,3), (2,3).
 */
fun <T> Iterable<T>.allPairs(): Iterable<Pair<T, T>> = mapIndexed { i, a ->
    drop(i + 1).map { b -> a to b }
}.flatten()
