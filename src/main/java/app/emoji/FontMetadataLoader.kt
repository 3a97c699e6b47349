package app.emoji

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import app.fonts.FontInfo
import app.loader.LoaderCallback
import app.metadata.MetadataReader
import app.repo.MetadataRepo
import app.typeface.TypefaceHelper
import app.util.Utils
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
        synchronized(lock) { this.callback = callback }
        executor!!.execute {
            try {
                val font = retrieveFontInfo()
                if (font.resultCode != 0) throw RuntimeException("fetchFonts result is not OK. (${font.resultCode})")
                val typeface = TypefaceHelper.impl.createFromFontInfo(context, arrayOf(font), 0)
                val buffer = Utils.mapFile(context, font.uri)
                if (buffer == null || typeface == null) throw RuntimeException("Unable to open file.")
                val repo = MetadataRepo(typeface, MetadataReader.readMetadata(buffer))
                synchronized(lock) { this.callback }?.onLoaded(repo)
            } catch (t: Throwable) {
                synchronized(lock) { this.callback }?.onFailed(t)
            }
            cleanUp()
        }
    }

    /** Asks the provider for the font; no match gives result code 1. */
    fun retrieveFontInfo(): FontInfo {
        val base = Uri.parse("content://$authority")
        context.contentResolver.query(base, arrayOf("file_id", "result_code"), "query = ?", arrayOf(query), null).use { c ->
            checkNotNull(c) { "Font provider $authority is not available" }
            if (!c.moveToFirst()) return FontInfo(Uri.EMPTY, 1)
            return FontInfo(ContentUris.withAppendedId(Uri.withAppendedPath(base, "file"), c.getLong(0)), c.getInt(1))
        }
    }

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
