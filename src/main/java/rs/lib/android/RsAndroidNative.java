/*
 * Singleton bridge to the native rslibMp library. It declares native entry points for flag
 * simulation, vertex updates, texture-load notification and GL buffer uploads. It returns the
 * image and Spine native singletons through the NativeBridge getters. The native methods can run
 * only after loadLibrary has succeeded; before that, calling them throws UnsatisfiedLinkError.
 */
package rs.lib.android;

import core.Logger;
import platform.NativeBridge;

public final class RsAndroidNative implements NativeBridge {
    public static final RsAndroidNative instance = new RsAndroidNative();

    @Override
    public native void flagSimulate(float scale, float [] point, float [] pin1, float [] pin2, float [] velocity, float [] force, float [] flagPoint, int [] index);

    @Override
    public native void flagUpdateVertices(float strain, float nz, float[] texture0, float[] texture1, short[] triangles);

    public native void onTextureLoad(int width, int height, int textureId, int colorDepth);

    @Override
    public RsAndroidNativeImage getImage() {
        return image;
    }

    @Override
    public RsAndroidNativeSpine getSpine() {
        return spine;
    }

    /**
     * A missing or unloadable library is logged and reported as false instead of thrown, so
     * callers must check the result.
     */
    public final boolean loadLibrary() {
        boolean ok;
        try {
            System.loadLibrary("rslibMp");
            ok = true;
        } catch (UnsatisfiedLinkError ex) {
            Logger.error("rslibMp: " + ex.getMessage());
            ok = false;
        }
        return ok;
    }

    public final native void glBufferDataF(int target, long offset, float[] data, int n);
    public final native void glBufferDataS(int target, long offset, short[] data, int n);

    private RsAndroidNative() {
    }

    private static final  RsAndroidNativeImage image = RsAndroidNativeImage.instance;
    private static final RsAndroidNativeSpine spine = RsAndroidNativeSpine.instance;
}
