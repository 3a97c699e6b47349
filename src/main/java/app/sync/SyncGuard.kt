package app.sync

/** A store that can run work under its exclusive guard. */
interface SyncGuard
