/*
 * A session group holding an optional map of session entries.
 */
package app.group

import app.collection.EntryMap

class SessionGroup(@JvmField val entries: EntryMap?)
