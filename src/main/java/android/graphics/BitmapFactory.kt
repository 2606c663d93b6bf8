/*
 * Decodes encoded image bytes with skia, can report the image size through Options, and returns
 * null instead of throwing on any failure.
 */
package android.graphics

import org.jetbrains.skia.Image

/**
 * Fábrica que decodifica bytes de imagem em Bitmap via skia.
 */
object BitmapFactory {
    class Options {
        @JvmField var inJustDecodeBounds: Boolean = false
        @JvmField var inSampleSize: Int = 1
        @JvmField var outWidth: Int = 0
        @JvmField var outHeight: Int = 0
    }

    @JvmStatic
    fun decodeByteArray(data: ByteArray, offset: Int, length: Int): Bitmap? = decodeByteArray(data, offset, length, null)

    @JvmStatic
    fun decodeByteArray(data: ByteArray, offset: Int, length: Int, opts: Options?): Bitmap? = runCatching {
        // Copies only when a sub-range is asked for; an offset or length outside the array throws
        // inside runCatching and yields null.
        val img = Image.makeFromEncoded(
            if (offset == 0 && length == data.size) data
            else data.copyOfRange(offset, offset + length)
        )
        if (opts != null) {
            opts.outWidth = img.width
            opts.outHeight = img.height
        }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
        // returned.
        if (opts?.inJustDecodeBounds == true) null else Bitmap(img)
    }.getOrNull()
}
