// Stand-in for the uni-app runtime: set membership as scripts write it.
package io.dcloud.uts

fun <T> Set<T>.has(element: T): Boolean = contains(element)
