/*
 * Declares static JNI entry points into the pagescanner native library, plus the page-split
 * constants; the library loads when the class is first initialized. Operations repeat per input
 * form: a file path pair, a Bitmap, a source and destination long address, or one address
 * processed in place. Frames are given as a byte[] with width and height. The class itself holds
 * no state. Init and release calls bracket the native work, and results come back as int return
 * values and through caller-supplied int[] arrays.
 */
package com.pelrofen.nativelib;

import android.graphics.Bitmap;

import com.pelrofen.utils.NativeLibLoader;

public class PageScanner {
    /**
     * 单页书籍
     */
    public static final int PAGE_SPLIT_SINGLE = 0;

    /**
     * 双页书籍
     */
    public static final int PAGE_SPLIT_DOUBLE = 1;

    /**
     * 自动检测
     */
    public static final int PAGE_SPLIT_AUTO = 2;

	static {
        // Only calls to the native methods trigger this load; reading the PAGE_SPLIT_*
        // compile-time constants does not.
        NativeLibLoader.loadLibrary("pagescanner");
	}

	public  static native String GetVersion();

	/**
	 * The four forms differ only in where the image comes from and goes: file to file, a Bitmap, a
	 * source address with a separate mask address, or one address overwritten in place. In each
	 * form, type is passed through as given.
	 */
	public static native int ContourMaskFile(String srcImage, String dstImage, int type);
	public static native int ContourMaskBitmap(Bitmap srcBitmap, int type);
	public static native int ContourMaskPtr(long addr_src, long addr_mask, int type);
	public static native int ContourMaskPtrInplace(long addr, int type);

	/**
	 * These take the same type int as the ContourMask calls.
	 */
	public static native int initContourMask(int type);
	public static native int releaseContourMask(int type);

    /**
     * The point and parameter counts are passed separately from the arrays, so Java does not tie
     * them to the array lengths. outPoints is allocated by the caller.
     */
    public static native int SplineFitAdjustCurves(int[] srcPoints, int pointCount, int[] adjustParams, int adjustParamCount, int[] outPoints);
    public static native int DewarpImagePosPtr(long matAddrSrc, int[] rect, long matAddrDst, boolean useTouch);
    public static native int DewarpImagePosPtrInplace(long matAddrSrc, int[] rect, boolean useTouch);
    public static native int DewarpImagePos(Bitmap bmp, int[] rect, boolean bUseTouch);
    public static native int DewarpImagePosFile(String path, int[] rect, String outPutPath, boolean useTouch);

    public static native int DewarpImgP(long matAddrSrc, int[] rect, long matAddrDst, int iWidth, int iHeight, boolean bUseTouch, boolean bCurveEdge, boolean tableDewarp);

    /**
     * Two generations share each input form: the first takes a type and adjustTurnned, and the
     * second takes a rotation and bDewarpSplit.
     */
    public static native int CropDewarpImagePos(Bitmap bitmap, int[] rect, int type, boolean adjustTurnned);
    public static native int CropDewarpImagePosFile(String path, int[] rect, String dstPath, int type, boolean adjustTurnned);
    public static native int CropDewarpImagePosPtr(long matAddrSrc, int[] rect, long matAddrDst, int type, boolean adjustTurnned);
    public static native int CropDewarpImagePosPtrInplace(long matAddrSrc, int[] rect, int type, boolean adjustTurnned);

    public static native int CropDewarpImagePos2(Bitmap bitmap, int[] rect, int rotation, boolean bDewarpSplit);
    public static native int CropDewarpImagePosFile2(String path, int[] rect, String dstPath, int rotation, boolean bDewarpSplit);
    public static native int CropDewarpImagePosPtr2(long matAddrSrc, int[] rect, long matAddrDst, int rotation, boolean bDewarpSplit);
    public static native int CropDewarpImagePosPtrInplace2(long matAddrSrc, int[] rect, int rotation, boolean bDewarpSplit);

    /**
     * Each init has a matching release that takes the same int, and the Old pair follows the same
     * pattern.
     */
    public static native int initCropDewarp(int linkSize);
    public static native int initCropDewarpOld(int linkSize);
    public static native int releaseCropDewarp(int linkSize);
    public static native int releaseCropDewarpOld(int linkSize);

    public static native int InitDetectFrameBorder(int linkSize);
    public static native int InitDetectCurveBorder(int linkSize);
    public static native int InitBookTurnPage(int maxLinkSize);
    public static native int InitDetectFrameTurnPage(int maxLinkSize);
    /**
     * The frame arrives as raw bytes with its width and height. pageSplitType is a plain int, so
     * nothing here limits it to PAGE_SPLIT_SINGLE, PAGE_SPLIT_DOUBLE or PAGE_SPLIT_AUTO (0, 1, 2).
     */
    public static native int DetectTurnPage(byte[] data, int width, int height, int pageSplitType, int[] rect, int[] turnResult);
    public static native int ReleaseBookTurnPage(int linkSize);

    public static native int CurveCropDewarpImagePos(Bitmap bitmap, int[] rect, int rotation, boolean adjustTurnned, int pageSplitType, int[] curves);
    public static native int CurveCropDewarpImagePosFile(String path, int[] rect, String dstPath, int rotation, boolean adjustTurnned, int pageSplitType, int[] curves);
    public static native int CurveCropDewarpImagePosPtr(long matAddrSrc, int[] rect, long matAddrDst, int rotation, boolean adjustTurnned, int pageSplitType, int[] curves);
    public static native int CurveCropDewarpImagePosPtrInplace(long matAddrSrc, int[] rect, int rotation, boolean adjustTurnned, int pageSplitType, int[] curves);

    public static native int CurveCropDewarpImagePos2(Bitmap bitmap, int[] rect, int rotation, int pageSplitType, boolean bDewarpSplit);
    public static native int CurveCropDewarpImagePosFile2(String path, int[] rect, String dstPath, int rotation, int pageSplitType, boolean bDewarpSplit);
    public static native int CurveCropDewarpImagePosPtr2(long matAddrSrc, int[] rect, long matAddrDst, int rotation, int pageSplitType, boolean bDewarpSplit);
    public static native int CurveCropDewarpImagePosPtrInplace2(long matAddrSrc, int[] rect, int rotation, int pageSplitType, boolean bDewarpSplit);

    /**
     * rotation and pageSplitType are both ints, and their order varies. Here and in
     * findCandidateCurves rotation comes first, while DetectBorder, DetectBorderYUV and
     * DetectCurveBorderYUV put pageSplitType first, so swapping them still compiles.
     */
    public static native int DetectCurveBorder(long matAddrSrc, int[] splitCurves, int splitCurvesCount, int[] frameCurves,
                                               int frameCurvesCount, int[] outResult, int rotation, int pageSplitType);
    public static native int DetectBorder(long matAddrSrc, int[] outResult, int pageSplitType, int rotation);
    public static native int DetectBorderYUV(byte[] data, int width, int height, int[] outResult, int pageSplitType, int rotation);
    public static native int findCandidateCurves(long matAddrSrc, int[] outResult, int rotation, int pageSplitType, int debug);
    public static native int findCandidateLines(long matAddrSrc, int[] lineParams, int[] outResult);

    /**
     * ReleaseDrawCropDewarpProcess takes no argument, so nothing on the Java side ties it to a
     * particular init call. The New variants form a separate init and release pair.
     */
    public static native int InitDrawCropDewarpProcess(Bitmap bitmap, int[] dewarpParams);
    public static native int ReleaseDrawCropDewarpProcess();

    /**
     * Here dewarpSplit is an int, whereas the CropDewarp methods ending in 2 take a boolean
     * bDewarpSplit.
     */
    public static native int DrawCropDewarpProcessImagePos(Bitmap bitmap, int[] dewarpParams, int[] curves, int type, int rotation,
                                                           int dewarpSplit);
    public static native int DrawDewarpProcessImagePos(Bitmap bitmap, int[] dewarpParams, int[] curves, int type, int rotation);

    public static native int initDetectBorder(int borderMaxLinkSize);
    public static native int releaseDetectBorder(int borderMaxLinkSize);

    /**
     * This pair is keyed by modelType. The get calls take a rotation and a float threshold, while
     * the rotate calls take only a rotation.
     */
    public static native int initDocDirection(int modelType);
    public static native void releaseDocDirection(int modelType);
    public static native int getDocDirectionPtr(long matAddrSrc, int rotation, float threshold);
    public static native int getDocDirectionPath(String path, int rotationValue, float threshold);
    public static native int getDocDirectionBitmap(Bitmap bitmap, int rotationValue, float threshold);

    public static native int rotateDirectionPtr(long matAddrSrc, int rotationValue);
    public static native int rotateDirectionPath(String path, int rotationValue);

    /**
     * The New and New2 variants take an int in the same position, linkMaxSize versus dewarpSplit.
     * Calling the wrong one compiles and hands the value over under the other meaning.
     */
    public static native int DewarpImgFileNew(String filePath, String outputPath, int linkMaxSize);
    public static native int DewarpImgFileNew2(String filePath, String outputPath, int dewarpSplit);

    public static native int DewarpImgPtrNew(long matAddrSrc, long matAddrDst, int linkMaxSize);
    public static native int DewarpImgPtrNew2(long matAddrSrc, long matAddrDst, int dewarpSplit);

    public static native int DewarpImgPtrInplaceNew(long imgPtr, int linkMaxSize);
    public static native int DewarpImgPtrInplaceNew2(long imgPtr, int dewarpSplit);
    public static native int DewarpImgBitmapNew(Bitmap bitmap, int linkMaxSize);
    public static native int DewarpImgBitmapNew2(Bitmap bitmap, int dewarpSplit);

    /**
     * outPoints receives the result and is allocated by the caller.
     */
    public static native int ScanImgP(long matAddrSrc, int[] outPoints, int pageSplitType);

    public static native int ScanImgPNew(long matAddrSrc, int[] outPoints, int pageSplitType);

    public static native int DrawDewarpProcessImagePosNew(Bitmap bitmap, int[] dewarpParams, int[] curves, int type, int rotation, float lineWidth);
    public static native int DrawCropDewarpProcessImagePosNew(Bitmap bitmap, int[] dewarpParams, int[] curves, int type, int rotation, float lineWidth);

    public static native int InitDrawCropDewarpProcessNew(Bitmap bitmap, int[] dewarpParams);

    public static native int ReleaseDrawCropDewarpProcessNew();

    public static native int InitDrawDewarpFrames(Bitmap bitmap, int dewarpSplit);
    public static native int ReleaseDewarpFrames();
    public static native int DrawDewarpFrames(Bitmap bitmap, int rotation, int dewarpSplit);

    public static native int DrawDewarpProcessImagePosNewCurve(Bitmap bitmap, int[] curves, int[] corner_points, int[] cameraSize, int type,
            int rotation, int dewarpSplit, float lineWidth);

    /**
     * Java has no by-reference ints, so the computed width and height come back through outWidth
     * and outHeight.
     */
    public static native int GetDewarpImageWH(int[] outWidth, int[] outHeight, int[] inputPoints, boolean dewarpSplit);

    public static native int DetectCurveBorderYUV(byte[] data, int width, int height, int[] splitCurves, int splitCurvesCount,
                                                  int[] frameCurves, int frameCurvesCount, int[] outResult, int pageSplitType, int rotation);
    /**
     * rectLength is passed alongside rect rather than read from its length.
     */
    public static native int DetectFrameBorder(byte[] data, int width, int height, int[] rect, int rectLength, int faceOnDoc);

    public static native int OverlayMaskBitmap(Bitmap bitmap, int alpha);
    public static native int OverlayMaskYUV(byte[] data, int width, int height, Bitmap maskBitmap, int alpha);

    public static native int adjustCurveRect(int[] curves, int curveCount, int dewarpSplitType, int[] outResult, double borderAreaRatio);
    public static native int detectBorderMode(int[] outPoints, int[] lines, int rotation, int detectSource, int pageSplitType);
    /**
     * Unlike detectBorderMode, this puts detectSource first and pageSplitType before rotation, and
     * it adds a float IoU threshold and a type.
     */
    public static native int detectBorderModeIoU(int detectSource, int[] outPoints, int[] lines, int pageSplitType, int rotation, float needIoU, int type);

    /**
     * These take no arguments and surround adjustRect, which returns its results through
     * resultPoints and adjustFlag.
     */
    public static native int initResource4Lines();
    public static native int adjustRect(int[] inPoints, int[] inLines, int[] additionLines, int dewarpSplit, int[] resultPoints,
                                        int[] adjustFlag);
    public static native int destroyResource4Lines();
}
