// Stand-in for Huawei ML Kit's input frame (served by no registry here): a bitmap and its size.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

public class MLFrame {
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }

    /** Nothing to convert: the frame holds its bitmap already. */
    public void initialize() {
    }

    /** The frame to analyse; a bitmap frame is already that. */
    public MLFrame getFrame(boolean needBitmap, boolean needByteBuffer) {
        return this;
    }

    public Bitmap getPreviewBitmap() {
        return bitmap;
    }

    public Bitmap readBitmap() {
        return bitmap;
    }

    public Property acquireProperty() {
        return bitmap == null ? new Property(0, 0) : new Property(bitmap.getWidth(), bitmap.getHeight());
    }

    public static class Property {
        private final int width;
        private final int height;

        Property(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
