/*
 * Holds an optional map of session entries.
 */
package app.tracking

import app.collection.EntryMap

class SessionTracker(@JvmField val entries: EntryMap?)
