/*
 * Serves the art as read-only PNG files for content URIs shaped by Art's chUri, groupUri and
 * brandUri; query, insert, update and delete do nothing. openFile turns the URI path into a cache
 * file name under cacheDir/art and draws the image only when that file is missing or empty. The
 * first path segment chooses a channel tile by index, a group tile by name, or the brand tile for
 * anything else. Channel tiles whose logo is not yet cached are served without being stored.
 */
package uz.bunkajon.tv

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** Rasmlarni diskka generatsiya qilib ParcelFileDescriptor sifatida beradi. */
class ArtProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val ctx = context ?: return null
        val seg = uri.pathSegments
        if (seg.isEmpty()) return null
        val dir = File(ctx.cacheDir, "art").apply { mkdirs() }
        // Each segment is stripped of characters outside \w, dot and hyphen before joining with
        // "_", so "ch/5/1a2b.png" becomes "ch_5_1a2b.png". Java's \w is ASCII-only here, so
        // non-Latin group names lose their letters, and the hash segment keeps names distinct.
        val name = seg.joinToString("_") { it.replace(Regex("[^\\w.-]"), "") }.take(120)
        val out = File(dir, name)
        if (!out.exists() || out.length() == 0L) {
            var keep = true
            val bmp: Bitmap = when (seg[0]) {
                "ch" -> {
                    // The list is loaded on demand because the provider can be called before
                    // anything else has filled it.
                    if (Bunka.channels.isEmpty()) Bunka.load(ctx)
                    // A missing or non-numeric index becomes -1, and getOrNull then returns null,
                    // so no file is produced.
                    val ch = Bunka.channels.getOrNull(seg.getOrNull(1)?.toIntOrNull() ?: -1) ?: return null
                    // A logo that can't be fetched now leaves the tile uncached, so a later request draws it.
                    Art.channelTile(ctx, ch).also { keep = ch.logo.isEmpty() || Art.logo(ctx, ch.logo, false) != null }
                }
                "g" -> Art.groupTile(seg.getOrNull(1).orEmpty())
                else -> Art.brand()
            }
            // Writing to a temp file of this thread and renaming means the final name never holds a
            // half-written PNG.
            val tmp = File(dir, "$name.${Thread.currentThread().id}.tmp")
            tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The descriptor stays readable after the temp file is deleted, so the image is served
            // once without being cached.
            if (!keep) return ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY).also { tmp.delete() }
            tmp.renameTo(out)
        }
        // The mode argument is not consulted, and every file is opened read-only.
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
