/*
 * Queries a font provider for emoji font data. The executor must be set before load is called.
 * load stores the callback and hands a task to that executor. retrieveFontInfo looks up one font
 * row, and cleanUp drops the callback.
 */
package app.emoji

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import app.dispatch.TaskRunner
import app.fonts.FontInfo
import app.loader.LoaderCallback
import java.util.concurrent.Executor

/** Loads emoji font metadata from the font provider at [authority], on [executor]. */
class FontMetadataLoader(@JvmField val context: Context, private val authority: String, private val query: String) {
    @JvmField
    val lock = Any()

    @JvmField
    var executor: Executor? = null

    @JvmField
    var callback: LoaderCallback? = null

    fun load(callback: LoaderCallback) {
        synchronized(lock) {
            this.callback = callback
            // The executor is read under the lock, but the task is executed outside it, so the
            // lock isn't held while work is queued.
            executor!!
        }.execute(TaskRunner(this, 6))
    }

    /** Asks the provider for the font; no match gives result code 1. */
    fun retrieveFontInfo(): FontInfo {
        val base = Uri.parse("content://$authority")
        context.contentResolver.query(base, arrayOf("file_id", "result_code"), "query = ?", arrayOf(query), null).use { c ->
            checkNotNull(c) { "Font provider $authority is not available" }
            // No row means no match.
            if (!c.moveToFirst()) return FontInfo(Uri.EMPTY, 1)
            return FontInfo(ContentUris.withAppendedId(Uri.withAppendedPath(base, "file"), c.getLong(0)), c.getInt(1))
        }
    }

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
