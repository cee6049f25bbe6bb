/*
 * Declares static JNI entry points into the magicenhancer native library, plus int constants for
 * shadow types. The static initializer loads the library when the class is first initialized. Most
 * operations come in three input forms: a file path, a long native image address, or a Bitmap.
 * Several operations have init and release methods that take the same int as the calls between
 * them.
 */
package com.pelrofen.nativelib;

import android.graphics.Bitmap;

import com.pelrofen.utils.NativeLibLoader;

public class MagicEnhancer {

    /**
     * Several names share one value (1, 2 and 3 each appear twice), so the native side gets the
     * same int for each pair and cannot tell them apart. Because these are compile-time constants,
     * reading them inlines the value and does not run the static initializer.
     */
    public static final int SHADOW_TYPE_DEFAULT = 1;
    public static final int SHADOW_TYPE_DESHADOW = 1;
    public static final int SHADOW_TYPE_COLOR = 2;
    public static final int SHADOW_TYPE_PAGE_BACKGROUND = 2;
    public static final int SHADOW_TYPE_MAGIC = 3;
    public static final int SHADOW_TYPE_COMPLEX_BACKGROUND_REMOVE = 3;
    public static final int SHADOW_TYPE_COMPLEX_BACKGROUND_ADJUST = 4;
    public static final int SHADOW_TYPE_STRONG_REMOVE_SHADOW = 5;

	static {
        // This runs once per class loader. If loading fails, the UnsatisfiedLinkError propagates
        // and the class is left unusable, so later uses throw NoClassDefFoundError.
        NativeLibLoader.loadLibrary("magicenhancer");
	}

    public static native int ImageSilverBulletFile(String inputImageFile, String outputImageFile, int color_base_flag, int jpegQuality, int color_base_value);
    public static native int ImageSilverBulletPtr(long matAddr, int color_base_flag, int jpegQuality, int color_base_value);
    public static native int ImageSilverBulletBitmap(Bitmap bitmap, int color_base_flag, int jpegQuality, int color_base_value);

	public static native String GetVersion();

	public  native static int MoireMaskExtractFile(String imagePath, String maskPath, int size);
	public  native static int MoireMaskExtractBitmap(Bitmap bitmap, int size);

	public static native int initMoireMaskExtract(int linkMaxSize);
	public static native int releaseMoireMaskExtract(int linkMaxSize);

	public static native int deshadowFile(String srcImage, String dstImage, int linkMaxSize);
	public static native int deshadowFile2(String src, String dst, int colorLevel, int linkMaxSize);
    public static native int deshadowFileNew(String src, String dst, int colorLevel, int linkMaxSize);

	public static native int deshadowImagePtr(long src, int linkMaxSize);
	public static native int deshadowImagePtr2(long src, int colorLevel, int linkMaxSize);
    public static native int deshadowImagePtrNew(long src, int colorLevel, int linkMaxSize);

    public static native int classifyShadowTypeImagePtr(long src);

	public static native int deshadowBitmap(Bitmap bitmap, int linkMaxSize);
	public static native int deshadowBitmap2(Bitmap bitmap, int colorLevel, int linkMaxSize);
    public static native int deshadowBitmapNew(Bitmap bitmap, int colorLevel, int linkMaxSize);

    public static native int classifyShadowTypeBitmap(Bitmap bitmap);

	/**
	 * The Model2 pair is keyed by colorLevel and the New pair by linkMaxSize, and each release
	 * takes the same parameter as its init.
	 */
	public static native int initDeshadowModel2(int colorLevel, boolean useGpu, boolean useHalfMode);
    public static native int initDeshadowModelNew(int linkMaxSize);

    public static native void releaseDeshadowModel2(int colorLevel);
    public static native void releaseDeshadowModelNew(int linkMaxSize);

    public static native int initFingerDetect(int linkMaxSize);
    public static native int releaseFingerDetect(int linkMaxSize);

    /**
     * Results come back through the caller-allocated int[] arrays, and count is passed separately
     * rather than read from their lengths. The Old variants differ only in lacking the fingerSizes
     * array.
     */
    public static native int fingerDetectBitmap(Bitmap bitmap, int[] fingerPointXs, int[] fingerPointYs, int[] fingerSizes, int count);
    public static native int fingerDetectPath(String path, int[] fingerPointXs, int[] fingerPointYs, int[] fingerSizes, int count);
    public static native int fingerDetectPtr(long mat_addr_src, int[] fingerPointXs, int[] fingerPointYs, int[] fingerSizes, int count);

    public static native int fingerDetectBitmapOld(Bitmap bitmap, int[] fingerPointXs, int[] fingerPointYs, int count);
    public static native int fingerDetectPathOld(String path, int[] fingerPointXs, int[] fingerPointYs, int count);
    public static native int fingerDetectPtrOld(long mat_addr_src, int[] fingerPointXs, int[] fingerPointYs, int count);
}
