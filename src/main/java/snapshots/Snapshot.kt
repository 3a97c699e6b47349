/*
 * Lets code refer to docs.DocSnapshot by the shorter name Snapshot.
 */
package snapshots

typealias Snapshot = docs.DocSnapshot
