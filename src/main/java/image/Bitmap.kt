package image

/** A picture in memory: its pixels, width and height. */
typealias Bitmap = PixelBuffer
