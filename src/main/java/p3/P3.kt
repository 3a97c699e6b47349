package p3

import s3.Document

fun interface DocumentFilter {
    fun matches(document: Document): Any?
}

/** The documents of a query at one moment, and whether they came from the cache. */
class ViewSnapshot(@JvmField val documents: List<Document>, @JvmField val fromCache: Boolean)
