/*
 * Wraps a skia Image as a bitmap, and builds one from packed ARGB ints by splitting each int into
 * BGRA bytes for an unpremultiplied raster.
 */
package android.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Bitmap para desktop que envolve uma `Image` do skia.
 */
class Bitmap(
    val image: Image
) {
    enum class Config { ARGB_8888 }

    val width: Int get() = image.width
    val height: Int get() = image.height
    /**
     * Counts four bytes per pixel, so a 10×10 bitmap gives 400.
     */
    val byteCount: Int get() = width * height * 4

    companion object {
        @JvmStatic
        fun createBitmap(colors: IntArray, width: Int, height: Int, config: Config): Bitmap {
            val bytes = ByteArray(colors.size * 4)
            for (i in colors.indices) {
                val c = colors[i]
                // Takes the lowest byte first, so 0x80FF0000 becomes the bytes 00, 00, FF, 80,
                // which is blue, green, red and alpha in the BGRA_8888 order.
                bytes[i * 4] = (c and 0xFF).toByte()
                bytes[i * 4 + 1] = ((c shr 8) and 0xFF).toByte()
                bytes[i * 4 + 2] = ((c shr 16) and 0xFF).toByte()
                bytes[i * 4 + 3] = (c ushr 24).toByte()
            }
            val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
            return Bitmap(Image.makeRaster(info, bytes, width * 4))
        }
    }
}
