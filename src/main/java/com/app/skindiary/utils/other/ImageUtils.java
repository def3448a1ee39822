package com.app.skindiary.utils.other;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for the camera, the photo thumbnails and the guide pages.
 */
public class ImageUtils {

    /**
     * Decodes encoded image bytes (e.g. a JPEG) starting at offset; null when data is empty or not
     * an image.
     */
    public static Bitmap getBitmap(byte[] data, int offset) {
        if (data == null || data.length <= offset) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, offset, data.length - offset);
    }

    /**
     * A copy of src scaled to newWidth x newHeight (each at least 1 pixel).
     */
    public static Bitmap compressByScale(Bitmap src, int newWidth, int newHeight) {
        if (src == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(src, Math.max(1, newWidth), Math.max(1, newHeight), true);
    }

    /**
     * Decodes a raster resource (png/jpg, not XML) through its raw stream, at its stored size.
     */
    public static Bitmap decodeBitmapFromStream(int resId, Context context) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            return BitmapFactory.decodeStream(is);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Draws watermark onto a mutable copy of src. Position and size are ratios of src's size:
     * left = xRatio * width, top = yRatio * height, and the watermark is scaled to
     * wRatio * width x hRatio * height. alpha is the paint alpha, 0 (invisible) to 255 (opaque).
     * With recycle true, src is recycled afterwards.
     */
    public static Bitmap addImageWatermarkWithScale(Bitmap src, Bitmap watermark, float xRatio, double yRatio,
                                                    float wRatio, float hRatio, int alpha, boolean recycle) {
        if (src == null) {
            return null;
        }
        Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap ret = src.copy(config, true);
        if (watermark != null) {
            int width = src.getWidth();
            int height = src.getHeight();
            int wmWidth = Math.max(1, (int) (finite(wRatio) * width));
            int wmHeight = Math.max(1, (int) (finite(hRatio) * height));
            Bitmap scaled = Bitmap.createScaledBitmap(watermark, wmWidth, wmHeight, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setAlpha(Math.max(0, Math.min(255, alpha)));
            Canvas canvas = new Canvas(ret);
            canvas.drawBitmap(scaled, (float) (finite(xRatio) * width), (float) (finite(yRatio) * height), paint);
            if (scaled != watermark) {
                scaled.recycle();
            }
        }
        if (recycle && !src.isRecycled() && ret != src) {
            src.recycle();
        }
        return ret;
    }

    /**
     * Encodes the bitmap in the given format at full quality; null for a null bitmap.
     */
    public static byte[] bitmap2Bytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Decodes a resource sampled down by a power of two so that it stays at least
     * reqWidth x reqHeight, to save memory.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * NaN or infinite ratios (a view not laid out yet) count as 0.
     */
    private static double finite(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? 0 : v;
    }
}
