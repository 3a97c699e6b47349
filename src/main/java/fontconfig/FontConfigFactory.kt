package fontconfig

import android.content.Context
import app.emoji.FontMetadataLoader

class FontConfig(@JvmField val loader: FontMetadataLoader)

object FontConfigFactory {
    private const val AUTHORITY = "com.google.android.gms.fonts"

    /** The emoji font configuration of the system font provider, or null when there is none. */
    @JvmStatic
    fun create(context: Context): FontConfig? {
        // With no provider for this authority there is nothing to load fonts from, so no
        // configuration is made.
        context.packageManager.resolveContentProvider(AUTHORITY, 0) ?: return null
        return FontConfig(FontMetadataLoader(context, AUTHORITY, "Noto Color Emoji Compat"))
    }
}
