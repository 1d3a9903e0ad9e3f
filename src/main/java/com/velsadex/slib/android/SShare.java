/*
 * Opens the system share chooser for text, or for a drawable saved as an image, and renders a view
 * into a bitmap. Static methods do the work; an instance only remembers a context for sharing
 * text.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.annotation.DrawableRes;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.platform.SImageManager;

public class SShare {
    private static final boolean DEBUG = false;
    private static final String TAG = "SShare";

    private final Context mContext;

    /**
     * Both strings carry the placeholder XXX, which is replaced by the app name. A null context
     * does nothing.
     */
    public static void shareApp(Context context, int appNameStrId) {
        if (context == null) {
            return;
        }
        String appName = context.getString(appNameStrId);
        SShare.share(context,
                context.getString(R.string.slib_share_app_title).replace("XXX", appName),
                context.getString(R.string.slib_share_app_content).replace("XXX", appName));
    }

    /**
     * Sends plain text with ACTION_SEND inside a chooser titled dialogTitle; context must not be
     * null.
     */
    public static void share(Context context, String dialogTitle, String shareContent) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,shareContent);
        shareIntent.setType("text/plain");

        context.startActivity(Intent.createChooser(shareIntent, dialogTitle));
    }

    /**
     * Returns null when an argument is null or the view has no size yet, as before layout.
     * Otherwise it renders at the view's current width and height. activity is only checked for
     * null.
     */
    public static Bitmap saveShareViewAsBitmap(SActivityBase activity, View sourceView) {
        if (activity == null || sourceView == null || sourceView.getWidth() <= 0 || sourceView.getHeight() <= 0) {
            return null;
        }

        return SCanvas.convertViewToBitmap(sourceView, sourceView.getWidth(), sourceView.getHeight());
    }

    /**
     * Saves the drawable as a share image, then offers it to the chooser; a failed save shows no
     * chooser.
     */
    public static void shareImage(SActivityBase activity, String dialogTitle, @DrawableRes int drawableRes) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableRes);
        SImageManager.getInstance().saveShareImage(activity, bitmap, uri -> {
            if (uri != null) {
                Intent iShare = new Intent();
                iShare.setAction(Intent.ACTION_SEND);
                iShare.putExtra(Intent.EXTRA_STREAM, uri);
                iShare.setType("image/*");
                activity.startActivity(Intent.createChooser(iShare, dialogTitle));
            }
        });
    }

    public SShare(Context context) {
        mContext = context;
    }

    /**
     * activity is accepted but not stored, so this works like the one-argument constructor.
     */
    public SShare(Context context, SActivityBase activity) {
        mContext = context;
    }

    public void share(String dialogTitle, String shareContent) {
        share(mContext, dialogTitle, shareContent);
    }

    private static void log(String msg) {
        if (DEBUG) {
            SLog.d(TAG, msg);
        }
    }
}
