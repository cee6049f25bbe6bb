/*
 * Thin helpers over the analyzer. detect returns the corner result or null, and
 * documentSkewCorrect corrects the frame from the given corners and writes it to a JPEG file. A
 * static Callback slot passes a string result back to whoever set it. Both helpers read only key 0
 * of the returned array and treat any nonzero code as failure, returning null.
 */
package com.zy.doc_correct;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.SparseArray;

import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzer;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionCoordinateInput;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionResult;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewDetectResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DocumentCorrect {

    /**
     * Set by DocCorrectModule.detect; being a single static slot, the most recent assignment wins.
     */
    public static Callback callback;
    public static MLDocumentSkewDetectResult detect(MLFrame frame, MLDocumentSkewCorrectionAnalyzer analyzer){
        SparseArray<MLDocumentSkewDetectResult> array = analyzer.analyseFrame(frame);
        // Code 0 means corners were found; the analyzer's failure codes 1 and 3 become null here.
        if (array != null && array.get(0).getResultCode() == 0){
            return array.get(0);
        }else{
            return null;
        }
    }

    public static File documentSkewCorrect(Context context, MLDocumentSkewCorrectionAnalyzer analyzer, MLFrame frame, MLDocumentSkewCorrectionCoordinateInput coordinateInput){
        SparseArray<MLDocumentSkewCorrectionResult> array = analyzer.syncDocumentSkewCorrect(frame,coordinateInput);
        // Correction failure codes 2 and 3 become null, and so does a failed save.
        if (array != null && array.get(0).getResultCode() == 0){
            return saveBitmapFile(context, array.get(0).getCorrected());
        }else{
            return null;
        }
    }

    /**
     * 保存方法
     */
    public static File saveBitmapFile(Context context,Bitmap bitmap){
        // Saved under the app-specific external Pictures directory, named by
        // System.currentTimeMillis() with a .jpg suffix.
        String savePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg";
        File file=new File(savePath);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            // Quality 100 gives the largest JPEG. On IOException the trace is printed and null is
            // returned, with try-with-resources closing the stream either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public interface Callback{
        void onSuccess(String data);
    }

}
