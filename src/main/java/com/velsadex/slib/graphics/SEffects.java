/*
 * Draws watermarks straight into a bitmap the caller supplies, either as shadowed text on a
 * translucent band along the bottom or as a scaled image in the lower-left corner. Both overloads
 * return without drawing when the bitmap is null, immutable or too small.
 */
package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.velsadex.slib.utils.SScreen;

public class SEffects {
    static final boolean DEBUG = false;
    private static final String TAG = "SEffects";

    public static void printWaterMark(Bitmap bitmap, String text) {
        // The bitmap must be larger than 200×88 px so the 88 px band and the text fit; a 1080×1920
        // bitmap gets a band from y 1832 to 1920.
        if ((bitmap == null) || !bitmap.isMutable() || (bitmap.getWidth() <= 200) || (bitmap.getHeight() <= 88)) {
            return;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(0x33000000);
        canvas.drawRect(0, bitmap.getHeight() - 88, bitmap.getWidth(), bitmap.getHeight(), paint);
        paint.setTextSize(48);
        // The baseline sits 20 px above the bottom edge, and the gray copy drawn first at +2,+2
        // shows as a shadow under the white text.
        float textBasePoint = bitmap.getHeight() - 20;
        paint.setColor(Color.GRAY);
        canvas.drawText(text, 32, textBasePoint + 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, 30, textBasePoint, paint);
        canvas.save();
    }

    public static void printWaterMark(Bitmap bitmap, Bitmap waterMark) {
        if ((bitmap == null) || !bitmap.isMutable() || (waterMark == null)) {
            return;
        }
        // Both sides are converted with SScreen.pxToDp, and the bitmap must be larger than each by
        // more than the 20 px margin.
        float waterMarkWidth = SScreen.pxToDp(waterMark.getWidth());
        float waterMarkHeight = SScreen.pxToDp(waterMark.getHeight());

        if ((bitmap.getWidth() <= waterMarkWidth + 20) || (bitmap.getHeight() <= waterMarkHeight + 20)) {
            return;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(bitmap);
        Rect rectSrc = new Rect(0, 0, waterMark.getWidth(), waterMark.getHeight());
        float destY = bitmap.getHeight() - waterMarkHeight - 20;
        // The image goes 20 px in from the left and bottom edges, and its float coordinates are
        // truncated to whole pixels.
        Rect rectDest = new Rect(20, (int)destY, 20 + (int)waterMarkWidth, (int)(destY + waterMarkHeight));
        canvas.drawBitmap(waterMark, rectSrc, rectDest, paint);
        canvas.save();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
