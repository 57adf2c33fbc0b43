/*
 * Singleton implementing NativeImage with native methods only. Decoding from memory, reading basic
 * info, resizing, Gaussian blur, channel copy, alpha blending, inversion and transparent-color
 * keying all run in native code on byte arrays the caller passes in, with sizes and positions
 * carried in int arrays. The native library must be loaded before any of them is called.
 */
package rs.lib.android;

import nativeapi.NativeImage;

public final class RsAndroidNativeImage implements NativeImage {
    public static final RsAndroidNativeImage instance = new RsAndroidNativeImage();

    @Override
    public native void blend(byte[] dstAlpha, byte[] srcAlpha, int[] pos, int destWidth);

    @Override
    public native void copyChannel(byte[] dst, byte[] src, int bytesPerPixel, int dstOffset, int srcOffset);

    @Override
    public native void gaussianBlur(byte[] data, int[] size, int bytesPerPix, int radius);

    @Override
    public native boolean getBasicInfo(byte[] bytes, int[] arrayOfInt);

    @Override
    public native void invert(byte[] data);

    @Override
    public native byte[] loadFromMemory(byte[] bytes, int resultType, int[] data);

    @Override
    public native byte[] resize(byte[] data, int[] size, int bytesPerPixel, int newWidth, int newHeight, boolean antialias);

    @Override
    public native void setTransparentColor(byte[] bytes, int bytesPerPixel, long color);

    private RsAndroidNativeImage() {
    }
}
