/*
 * Sorts products by ascending price; compareValues places null before non-null.
 */
package id.aldetec.app

import kotlin.comparisons.compareValues

internal class ProductPriceComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.price, b.price)
}
