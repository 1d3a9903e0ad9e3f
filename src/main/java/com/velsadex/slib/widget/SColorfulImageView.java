/*
 * Shows a bitmap that SPaintHelper.replaceColor builds from a foreground drawable id, a color and
 * a background drawable id. The bitmap is rebuilt whenever setup or setColor changes one of those
 * inputs. All three inputs start from XML attributes. The side-panel methods are passed straight
 * to a Helper bound to this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SPaintHelper;

public class SColorfulImageView extends AppCompatImageView implements SSidePanelInterface {
    private static final boolean DEBUG = false;
    private static final String TAG = "SColorfulImageView";

    /**
     * Drawable resource ids are 0 when the XML attribute is absent, and they are passed to
     * replaceColor as they are.
     */
    private int mSrcResIdFg;
    private int mColor;
    private int mSrcResIdBg;

    private SPaintHelper mSPaintHelper;

    Helper helper = new Helper(this);

    public SColorfulImageView(@NonNull Context context) {
        this(context, null, 0);
    }

    public SColorfulImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SColorfulImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes must be read before init, because init builds the first bitmap from the
        // fields they fill.
        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying event) {
        helper.setOnPanelEffectPlaying(event);
    }

    private void initStyleable(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        int color;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.SColorfulImageView, defStyleAttr, 0);

        mSrcResIdFg = typedArray.getResourceId(R.styleable.SColorfulImageView_srcForeground, 0);
        // Falls back to light gray when no color attribute is given.
        color = typedArray.getColor(R.styleable.SColorfulImageView_color, Color.LTGRAY);
        mSrcResIdBg = typedArray.getResourceId(R.styleable.SColorfulImageView_srcBackground, 0);

        typedArray.recycle();

        mColor = color;
    }

    private void init() {
        mSPaintHelper = new SPaintHelper(getContext());
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    private static void log(String msg) {
    }

    /**
     * Replaces both drawable ids together and keeps the current color; mSPaintHelper already
     * exists because every constructor runs init.
     */
    public void setup(int resId_fg, int resId_bg) {
        mSrcResIdFg = resId_fg;
        mSrcResIdBg = resId_bg;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Rebuilds with the stored ids, and the color persists, so a later setup call draws with it
     * too.
     */
    public void setColor(int color) {
        mColor = color;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }
}
