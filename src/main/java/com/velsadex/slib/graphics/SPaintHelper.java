/*
 * Recolors a bitmap's shape by filling it with a chosen color, masked by the source's alpha, and
 * can paint a second bitmap behind the result. The resource-id overloads load drawables and pass
 * them to the drawable forms. The bitmap-returning form binds the internal canvas to a new bitmap
 * and calls the canvas form, which does all the drawing. Calls share the paint, canvas and rects
 * held in fields, so each call sets the paint state it needs and clears the xfermode at the end.
 */
package com.velsadex.slib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class SPaintHelper {
    static final boolean DEBUG = false;
    private static final String TAG = "SPaintHelper";

    private final Context mContext;
    private final Paint mPaint;
    private final Canvas mCanvas;
    private final Rect mRectA;
    private final Rect mRectB;
    private final PorterDuffXfermode mPorterDuffXfermodeDstIn;
    private final PorterDuffXfermode mPorterDuffXfermodeDstOver;

    public SPaintHelper(Context context) {
        mContext = context;
        mPaint = new Paint();
        mCanvas = new Canvas();
        mRectA = new Rect();
        mRectB = new Rect();
        mPorterDuffXfermodeDstIn = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mPorterDuffXfermodeDstOver = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    }

    public Bitmap replaceColor(int srcId, int replaceColor, int srcOverId) {
        // An id of 0 or less gives null, while a non-positive srcOverId only means there is no
        // backing bitmap; both resources must be bitmap drawables or the cast fails.
        if ((mContext == null) || (srcId <= 0)) {
            return null;
        }
        return replaceColor((BitmapDrawable) ContextCompat.getDrawable(mContext, srcId), replaceColor,
                             (srcOverId <= 0) ? null : (BitmapDrawable) ContextCompat.getDrawable(mContext, srcOverId));
    }

    public Bitmap replaceColor(BitmapDrawable srcBitmapDrawable, int replaceColor, BitmapDrawable srcOverBitmapDrawable) {
        if (srcBitmapDrawable == null) {
            return null;
        }
        int w = srcBitmapDrawable.getBitmap().getWidth();
        int h = srcBitmapDrawable.getBitmap().getHeight();
        // The result is the same size as the source and uses ARGB_8888, so it keeps alpha.
        Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(newBitmap);
        replaceColor(mCanvas, srcBitmapDrawable, replaceColor, srcOverBitmapDrawable);
        mCanvas.save();
        mCanvas.restore();
        return newBitmap;
    }

    public void replaceColor(Canvas canvas, int srcId, int replaceColor, int srcOverId) {
        if ((mContext == null) || (srcId <= 0)) {
            return;
        }
        replaceColor(canvas, (BitmapDrawable) ContextCompat.getDrawable(mContext, srcId), replaceColor,
                (srcOverId <= 0) ? null : (BitmapDrawable) ContextCompat.getDrawable(mContext, srcOverId));
    }

    public void replaceColor(Canvas canvas, BitmapDrawable srcBitmapDrawable, int replaceColor, BitmapDrawable srcOverBitmapDrawable) {
        if ((canvas == null) || (srcBitmapDrawable == null)) {
            return;
        }
        Bitmap srcBitmap = srcBitmapDrawable.getBitmap();
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();

        // The offscreen w×h layer keeps the blend modes away from what is already on the canvas
        // until restoreToCount composites the layer.
        int saved = SCanvas.saveLayer(canvas, 0, 0, w, h, null);
        mPaint.setFilterBitmap(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(replaceColor);
        canvas.drawRect(0, 0, w, h, mPaint);

        // DST_IN keeps the fill only where the source is opaque and scales it by the source's
        // alpha, so a half-transparent pixel keeps half of replaceColor's alpha.
        mPaint.setXfermode(mPorterDuffXfermodeDstIn);
        canvas.drawBitmap(Bitmap.createBitmap(srcBitmap), 0, 0, mPaint);

        if (srcOverBitmapDrawable != null) {
            Bitmap srcOverBitmap = srcOverBitmapDrawable.getBitmap();
            // DST_OVER puts the second bitmap behind the tinted shape, stretched from its own size
            // to w×h.
            mPaint.setXfermode(mPorterDuffXfermodeDstOver);
            mRectA.set(0, 0, srcOverBitmap.getWidth(), srcOverBitmap.getHeight());
            mRectB.set(0, 0, w, h);
            canvas.drawBitmap(srcOverBitmap, mRectA, mRectB, mPaint);
        }

        // Cleared so that later draws with the shared paint are not blended.
        mPaint.setXfermode(null);
        canvas.restoreToCount(saved);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, System.currentTimeMillis() + ": " + msg);
        }
    }
}
