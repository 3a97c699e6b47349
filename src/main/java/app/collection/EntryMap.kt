/*
 * A hash map from any key to the session entry stored under it.
 */
package app.collection

import app.session.SessionEntry

class EntryMap : HashMap<Any, SessionEntry>()
