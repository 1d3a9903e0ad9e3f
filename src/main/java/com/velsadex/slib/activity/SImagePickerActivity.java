/*
 * Lets the user pick one or several images from the local gallery, delete images, and view or
 * rotate one image fullscreen, then returns the picked paths to the caller. A single mState field
 * drives the screen. Click handlers, the back key and the back-stack listener change it, and then
 * updateAllFrames redraws the title, the delete mask and the bottom info pad. update also drops
 * picks whose files no longer exist and reloads the grid asynchronously through SImageManager. The
 * pick lives in mSelImgFile when mSelMax is 1 and in the ordered mSelImgFileList otherwise, while
 * mDelImgFileList holds the images marked while mDelMode is on.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.list.SImagePickerListView;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SImagePickerActivity extends SActivityBase {
    private static final String TAG = "SImagePickerActivity";
    private static final boolean DEBUG = false;

    /**
     * mSelMax equal to this means single selection and anything larger means multi selection;
     * parseIntentExtra clamps lower values up to it.
     */
    public static final int SELECTION_SINGLE = 1;

    private static final String EXTRA_SELECTION_MAX = "EXTRA_SELECTION_MAX";
    private static final String EXTRA_CUR_SELECTED_ARRAY = "EXTRA_CUR_SELECTED_ARRAY";

    /**
     * Key under which selOk returns an ArrayList of image file paths with RESULT_CODE_OK.
     */
    public static final String EXTRA_RESULT_LIST = "EXTRA_RESULT_LIST";

    /**
     * Flow between states: IMG_PICK is the grid; DEL_PICK marks images after the delete button;
     * PK_DELETION confirms deleting the marked ones; FULLSCREEN is entered while the viewer
     * fragment is on the back stack; FS_DELETION confirms deleting the image shown fullscreen.
     */
    public enum State {
        IMG_PICK,
        DEL_PICK,
        PK_DELETION,
        FULLSCREEN,
        FS_DELETION,
    }

    private State mState;
    private SImgPkrViewFragment mFragment;
    /**
     * Last list delivered by loadLocImgFiles; a null delivery leaves it unchanged.
     */
    private final List<String> mImgFiles = new ArrayList<>();
    private int mSelMax = SELECTION_SINGLE;
    /**
     * Order matters: an entry's index plus one is the number getSelNum reports for it.
     */
    private final ArrayList<String> mSelImgFileList = new ArrayList<>();
    private final ArrayList<String> mDelImgFileList = new ArrayList<>();
    /**
     * In single mode this is the chosen file; in multi mode showImage sets it to the image being
     * viewed so the fullscreen toggle and rotate act on it. An empty string means none.
     */
    private String mSelImgFile = "";
    /**
     * Holds the single-mode pick while a fullscreen preview temporarily takes over mSelImgFile, so
     * onShowImgFragmentPopBack can restore it.
     */
    private String mSavedSelImg = "";
    /**
     * Guards showInfoPad and hideInfoPad so a repeated call does not restart an animation for a
     * pad already shown or hidden.
     */
    private boolean mInfoPadShowing = false;
    /**
     * True between beginDelPick and endDelPick; it switches list marking, the shown count and
     * updateSelList over to mDelImgFileList.
     */
    private boolean mDelMode;
    /**
     * The running slide animation, or null; it is cancelled before a new one starts and in
     * onDestroy.
     */
    private ObjectAnimator mAnim;

    /**
     * Only showImage adds back-stack entries, so a non-empty stack means an image is fullscreen.
     * When the stack empties, the grid state returns and the single-mode pick saved by showImage
     * is restored.
     */
    private final FragmentManager.OnBackStackChangedListener mBackStackChangedListener = () -> {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mState = State.FULLSCREEN;
            updateAllFrames();
        } else {
            mState = State.IMG_PICK;
            onShowImgFragmentPopBack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_ipa_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        setContentView(R.layout.slib_activity_image_picker);

        parseIntentExtra();
        mDelMode = false;
        mState = State.IMG_PICK;
        // Gallery preparation is asynchronous; its callback refreshes everything once it answers,
        // whether or not it succeeded.
        SImageManager.getInstance().prepareGallery(this, true, null, (isSuccess) -> {
            update();
        });

        // Giving the pad a listener makes it clickable, so taps on its empty areas are consumed
        // here instead of reaching views behind it.
        findViewById(R.id.slib_ipa_lay_info_pad).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_lay_info_pad clicked");
        });

        // Same for the mask shown during delete confirmation: it swallows taps while a confirm is
        // pending.
        findViewById(R.id.slib_ipa_v_del_mask).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_v_del_mask clicked");
        });

        findViewById(R.id.slib_ipa_sib_back).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_sib_back clicked");
            cancel();
        });

        findViewById(R.id.slib_ipa_lay_btn).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_lay_btn clicked");
            onTopBtnClick();
        });

        findViewById(R.id.slib_ipa_lay_del).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_lay_del clicked");
            onDelBtnClick();
        });

        findViewById(R.id.slib_ipa_stb_del_cancel).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_stb_del_cancel clicked");
            onDelCancelClick();
        });

        findViewById(R.id.slib_ipa_lay_sel_ok).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_lay_sel_ok clicked");
            onOkBtnClick();
        });

        findViewById(R.id.slib_ipa_lay_rotate).setOnClickListener((view) -> {
            if (DEBUG) log("slib_ipa_lay_rotate clicked");
            onRotateBtnClick();
        });

        // Removed again in onDestroy so the listener does not outlive the activity.
        getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);

        // Defaults the result to cancel so any exit other than selOk reports no selection.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onDestroy() {
        if (mAnim != null && mAnim.isRunning()) mAnim.cancel();
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) log("onResume");
        if (isOnResumeFinished) return;

        // Refreshes on return to the foreground, e.g. after the gallery opened by onTopBtnClick,
        // so existence filtering and the grid catch up with outside changes.
        update();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps one level out of the current state and is consumed; only in IMG_PICK does it
        // fall through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mState == State.FULLSCREEN) {
                // popBackStack is asynchronous, so the back-stack listener runs later as well;
                // setting IMG_PICK here lets update draw the grid frames at once.
                getSupportFragmentManager().popBackStack();
                mState = State.IMG_PICK;
                update();
                return true;
            }
            if (mState == State.DEL_PICK) {
                mState = State.IMG_PICK;
                endDelPick();
                update();
                return true;
            }
            if (mState == State.PK_DELETION) {
                mState = State.DEL_PICK;
                updateAllFrames();
                return true;
            }
            if (mState == State.FS_DELETION) {
                mState = State.FULLSCREEN;
                updateAllFrames();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cancel() {
        setResult(RESULT_CODE_CANCEL);
        finish();
    }

    /**
     * Launches the picker from an SActivityBase or an SDialogBase; for any other obj it returns
     * without launching and the callback is never used. A selectionMax of 0 or less omits the
     * extra so the picker defaults to single selection. curSelectedArray is a JSON string array of
     * paths.
     */
    public static void startActivityForResult(Object obj, int selectionMax, String curSelectedArray, SResultCallback callback) {
        Context context;
        if (obj instanceof SActivityBase) {
            context = (SActivityBase)obj;
        } else if (obj instanceof SDialogBase) {
            context = ((SDialogBase)obj).getContext();
        } else {
            return;
        }

        Intent intent = new Intent(context, SImagePickerActivity.class);
        if (selectionMax > 0) intent.putExtra(EXTRA_SELECTION_MAX, selectionMax);
        if (curSelectedArray != null) intent.putExtra(EXTRA_CUR_SELECTED_ARRAY, curSelectedArray);

        if (obj instanceof SActivityBase) {
            ((SActivityBase)obj).startActivityForResult(intent, callback);
        } else {
            ((SDialogBase)obj).startActivityForResult(intent, callback);
        }
    }

    /**
     * Resets the selection, then fills it from the extras. A missing list extra reads as "[]",
     * giving no preselection. For example, a max of 0 is clamped to 1, and with ["a","b"] single
     * mode keeps only "a", while multi mode adds both in order.
     */
    private void parseIntentExtra() {
        mSelImgFileList.clear();
        mSelImgFile = "";

        Bundle args = getIntent().getExtras();
        if (args != null) {
            mSelMax = args.getInt(EXTRA_SELECTION_MAX, SELECTION_SINGLE);
            if (mSelMax < SELECTION_SINGLE) mSelMax = SELECTION_SINGLE;

            String listString = args.getString(EXTRA_CUR_SELECTED_ARRAY, "[]");
            String[] selected = new Gson().fromJson(listString, String[].class);
            if (selected != null) {
                if (isSingleSel()) {
                    if (selected.length >= 1) mSelImgFile = selected[0];
                } else {
                    Collections.addAll(mSelImgFileList, selected);
                }
            }
        }
    }

    /**
     * Drops preselected or previously picked files that SImageManager no longer reports as
     * existing.
     */
    private void filterNotExisted() {
        // filter not exists
        if (!SImageManager.getInstance().imageExists(mSelImgFile)) mSelImgFile = "";
        // Walks backwards so removing index i does not shift the entries still to be checked.
        for (int i = mSelImgFileList.size() - 1; i >= 0; i--) {
            String file = mSelImgFileList.get(i);
            if (!SImageManager.getInstance().imageExists(file)) {
                mSelImgFileList.remove(i);
            }
        }
    }

    private boolean isSingleSel() {
        return mSelMax == SELECTION_SINGLE;
    }

    private boolean isMultiSel() {
        return mSelMax > SELECTION_SINGLE;
    }

    /**
     * Filtering comes first so the frames and counts drawn next match existing files; the list
     * reload finishes asynchronously afterwards.
     */
    private void update() {
        filterNotExisted();
        updateAllFrames();
        updateList();
    }

    private void updateAllFrames() {
        updateTitle();
        updateDelMask();
        updateInfoPad();
    }

    /**
     * Only the grid and delete-picking states are handled; in the fullscreen states the title
     * views keep whatever they showed before.
     */
    private void updateTitle() {
        final View backBtn = findViewById(R.id.slib_ipa_sib_back);
        final View delTitle = findViewById(R.id.slib_ipa_tv_del_title);
        final TextView btnText = findViewById(R.id.slib_ipa_tv_btn);
        switch (mState) {
            case IMG_PICK:
                backBtn.setVisibility(View.VISIBLE);
                delTitle.setVisibility(View.GONE);
                btnText.setText(getString(R.string.slib_img_pkr_add_from_photos));
                break;
            case DEL_PICK:
            case PK_DELETION:
                backBtn.setVisibility(View.GONE);
                delTitle.setVisibility(View.VISIBLE);
                btnText.setText(getString(R.string.slib_done));
                break;
        }
    }

    private void updateDelMask() {
        final View mask = findViewById(R.id.slib_ipa_v_del_mask);
        // The mask appears in both confirmation states, and its click listener blocks the screen
        // until confirm or cancel.
        if (mState == State.PK_DELETION || mState == State.FS_DELETION) {
            mask.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
        }
    }

    /**
     * Picks per-state resource ids and flags, then applies them to the pad views. A resource id of
     * 0 means that element is absent, e.g. an infoStrRes of 0 hides the info text.
     */
    private void updateInfoPad() {
        int infoRes = R.color.colorImgPkrInfoText;
        int infoStrRes = 0;
        int bgRes = 0;
        int strokeRes = 0;
        boolean hasDelBtn = false;
        int delIconRes = 0;
        int delStrRes = 0;
        boolean hasOkBtn = false;
        int okBgRes = R.drawable.xml_img_pkr_btn_bg;
        int selStrRes = 0;
        int okStrRes = 0;
        boolean hasSelView = false;
        int selBgRes = 0;
        int selIconRes = 0;
        boolean hasRotate = false;
        switch (mState) {
            case IMG_PICK:
                hasDelBtn = true;
                bgRes = R.color.colorImgPkrBottomBg;
                strokeRes = R.color.colorImgPkrBottomStroke;
                delIconRes = R.drawable.img_clean_up;
                // Single mode shows a text OK button; multi mode shows the OK icon plus the count
                // line.
                if (isSingleSel()) {
                    okStrRes = R.string.slib_img_pkr_sel_ok;
                } else {
                    hasOkBtn = true;
                    infoStrRes = R.string.slib_img_pkr_sel_info;
                }
                break;
            case DEL_PICK:
                bgRes = R.color.colorImgPkrBottomBg;
                strokeRes = R.color.colorImgPkrBottomStroke;
                // While nothing is marked the pad only prompts; the delete button appears once at
                // least one image is marked.
                if (mDelImgFileList.isEmpty()) {
                    infoStrRes = R.string.slib_select_photos_to_delete;
                } else {
                    infoStrRes = R.string.slib_img_pkr_sel_info;
                    hasDelBtn = true;
                    delIconRes = R.drawable.img_pkr_del;
                    delStrRes = R.string.slib_delete;
                }
                break;
            case PK_DELETION:
                hasOkBtn = true;
                okBgRes = 0;
                infoStrRes = R.string.slib_ask_confirm;
                selStrRes = R.string.slib_img_pkr_sel_info;
                infoRes = R.color.colorImgPkrDelMsgText;
                bgRes = R.color.colorImgPkrBotDelBg;
                strokeRes = R.color.colorImgPkrBotDelStroke;
                break;
            case FULLSCREEN:
                hasDelBtn = true;
                hasSelView = true;
                hasRotate = true;
                bgRes = R.color.colorImgPkrBottomBg;
                strokeRes = R.color.colorImgPkrBottomStroke;
                delIconRes = R.drawable.img_pkr_del;
                // Multi-mode example with list [a,b] and max 3: viewing b gives number 2 and the
                // checked icon; viewing c gives 0 and, since 2 < 3, the unselected icon. If the
                // list were full at 3, viewing c hides the toggle because no more can be added.
                if (isSingleSel()) {
                    okStrRes = R.string.slib_img_pkr_sel_ok;
                    hasSelView = false;
                } else {
                    int selNum = getSelNum(mSelImgFile);
                    if (selNum > 0) {
                        selBgRes = R.drawable.xml_img_pkr_sel_bg;
                        selIconRes = R.drawable.img_pkr_check;
                    } else {
                        if (mSelImgFileList.size() >= mSelMax) {
                            hasSelView = false;
                        } else {
                            selIconRes = R.drawable.xml_img_pkr_unsel;
                        }
                    }
                }
                break;
            case FS_DELETION:
                hasOkBtn = true;
                okBgRes = 0;
                bgRes = R.color.colorImgPkrBotDelBg;
                strokeRes = R.color.colorImgPkrBotDelStroke;
                infoStrRes = R.string.slib_ask_confirm;
                infoRes = R.color.colorImgPkrDelMsgText;
                break;
        }

        final View infoPad = findViewById(R.id.slib_ipa_lay_info_pad);
        final View line = findViewById(R.id.slib_ipa_v_info_pad_line);
        infoPad.setBackgroundColor(ContextCompat.getColor(this, bgRes));
        line.setBackgroundColor(ContextCompat.getColor(this, strokeRes));
        final ImageView delIconView = findViewById(R.id.slib_ipa_siv_del);
        final TextView delTextView = findViewById(R.id.slib_ipa_stb_del);
        if (hasDelBtn) {
            delIconView.setVisibility(View.VISIBLE);
            delIconView.setImageResource(delIconRes);
            delTextView.setVisibility(View.VISIBLE);
            delTextView.setText(delStrRes != 0 ? getString(delStrRes) : "");
        } else {
            delIconView.setVisibility(View.GONE);
            delTextView.setVisibility(View.GONE);
        }

        final View delCancelView = findViewById(R.id.slib_ipa_stb_del_cancel);
        // The cancel button shows only with an OK button and no delete button, which among these
        // states holds for PK_DELETION and FS_DELETION.
        if (hasDelBtn || !hasOkBtn) {
            delCancelView.setVisibility(View.GONE);
        } else {
            delCancelView.setVisibility(View.VISIBLE);
        }

        final View rotateView = findViewById(R.id.slib_ipa_lay_rotate);
        if (hasRotate) {
            rotateView.setVisibility(View.VISIBLE);
        } else {
            rotateView.setVisibility(View.GONE);
        }

        final TextView okTextView = findViewById(R.id.slib_ipa_stb_sel_ok);
        if (okStrRes == 0) {
            okTextView.setVisibility(View.GONE);
        } else {
            okTextView.setVisibility(View.VISIBLE);
            okTextView.setText(getString(okStrRes));
        }
        final ImageView okView = findViewById(R.id.slib_ipa_siv_sel_ok);
        okView.setBackgroundResource(okBgRes);
        if (hasOkBtn) {
            okView.setVisibility(View.VISIBLE);
        } else {
            okView.setVisibility(View.GONE);
        }

        final ImageView selImgView = findViewById(R.id.slib_ipa_siv_sel);
        if (hasSelView) {
            selImgView.setVisibility(View.VISIBLE);
            selImgView.setImageResource(selIconRes);
            selImgView.setBackgroundResource(selBgRes);
        } else {
            selImgView.setVisibility(View.GONE);
        }

        final TextView infoView = findViewById(R.id.slib_ipa_stv_info);
        final TextView selNumView = findViewById(R.id.slib_ipa_stv_sel_num);
        final int color = ContextCompat.getColor(this, infoRes);
        infoView.setTextColor(color);
        selNumView.setTextColor(color);
        // The count comes from the delete marks in delete mode, otherwise from the multi-selection
        // list.
        String selNum = mDelMode ? SText.getNumberString(mDelImgFileList.size()) : SText.getNumberString(mSelImgFileList.size());
        if (infoStrRes == 0) {
            infoView.setText("");
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            String str = getString(infoStrRes);
            // Every "X" in the resource text is replaced by the count, e.g. with 3 picked each X
            // becomes the number string for 3.
            str = str.replace("X", selNum);
            infoView.setText(str);
        }
        if (selStrRes == 0) {
            selNumView.setText("");
            selNumView.setVisibility(View.GONE);
        } else {
            selNumView.setVisibility(View.VISIBLE);
            String str = getString(selStrRes);
            str = str.replace("X", selNum);
            selNumView.setText(str);
        }

        // Single mode slides the pad away while nothing is chosen; in every other case it is
        // shown.
        if (isSingleSel() && mSelImgFile.isEmpty()) {
            hideInfoPad();
        } else {
            showInfoPad();
        }
    }

    private void updateList() {
        // Asynchronous reload; even when the loader returns null, the list view is rebuilt from
        // the previous mImgFiles.
        SImageManager.getInstance().loadLocImgFiles(SImagePickerActivity.this, (imgFiles) -> {
            if (imgFiles != null) {
                mImgFiles.clear();
                mImgFiles.addAll(imgFiles);
            }

            updateSlv();
        });
    }

    private void updateSlv() {
        final ArrayList<SListView.Item> list = new ArrayList<>();
        final ArrayList<Integer> selList = new ArrayList<>();
        for (int i = 0; i < mImgFiles.size(); i++) {
            final String file = mImgFiles.get(i);
            list.add(SImagePickerListView.newItem(file));
            // Marks an item from the delete list in delete mode, else from the single pick or the
            // multi list, so the view reflects the active selection.
            boolean needSel = mDelMode
                    ? mDelImgFileList.contains(file)
                    : (isSingleSel()
                    ? mSelImgFile.equals(file)
                    : mSelImgFileList.contains(file));
            if (needSel) selList.add(i);
        }
        // Four filler items go after all images, only when there are images; they follow every
        // image index, so the indices in selList stay valid.
        if (!list.isEmpty()) {
            list.add(SImagePickerListView.newBottomItem());
            list.add(SImagePickerListView.newBottomItem());
            list.add(SImagePickerListView.newBottomItem());
            list.add(SImagePickerListView.newBottomItem());
        }
        final SImagePickerListView slv = findViewById(R.id.slib_ipa_slv_list);
        slv.setDelMode(mDelMode);
        slv.setSelMax(mSelMax);
        slv.setItems(list);
        slv.setSelected(selList);
        // Callbacks are set again on every rebuild; an item click copies the view's selection back
        // into the fields before the pad is redrawn.
        slv.setImageClickCallback((imgView, file) -> {
            showImage(imgView, file);
        });
        slv.setItemClickCallback((view, item) -> {
            updateSelList();
            updateInfoPad();
        });
    }

    /**
     * During clicks the list view holds the selection; this copies it into the delete list, the
     * single pick (its first entry, or "" when empty) or the multi list, according to mode.
     */
    private void updateSelList() {
        SImagePickerListView slv = findViewById(R.id.slib_ipa_slv_list);
        List<String> list = slv.getSelImgFileList();
        if (mDelMode) {
            mDelImgFileList.clear();
            mDelImgFileList.addAll(list);
        } else {
            if (isSingleSel()) {
                if (list.isEmpty()) {
                    mSelImgFile = "";
                } else {
                    mSelImgFile = list.get(0);
                }
            } else {
                mSelImgFileList.clear();
                mSelImgFileList.addAll(list);
            }
        }
    }

    /**
     * Returns the 1-based position in the multi list, or 0 when absent; e.g. with [a,b], b gives
     * 2.
     */
    private int getSelNum(String file) {
        int index = mSelImgFileList.indexOf(file);
        if (index >= 0) {
            return index + 1;
        }
        return 0;
    }

    /**
     * In DEL_PICK the top button acts as Done and leaves delete mode; in every other state it
     * opens the gallery.
     */
    private void onTopBtnClick () {
        if (mState == State.DEL_PICK) {
            mState = State.IMG_PICK;
            endDelPick();
            update();
        } else {
            SImageManager.getInstance().goGallery(SImagePickerActivity.this);
        }
    }

    /**
     * Both begin and end clear the marks, so each delete session starts empty and leaving one
     * discards its marks.
     */
    private void beginDelPick() {
        mDelMode = true;
        mDelImgFileList.clear();
    }

    private void endDelPick() {
        mDelMode = false;
        mDelImgFileList.clear();
    }

    /**
     * Opens the viewer fragment with a shared-element transition from the tapped thumbnail. The
     * switch to FULLSCREEN arrives later through the back-stack listener once the commit runs.
     */
    private void showImage(View view, String imgFile) {
        if (view == null) return;
        if (imgFile == null) return;

        String transId = SImgPkrViewFragment.getTransitionName(this, imgFile);
        // In multi mode the viewed file becomes mSelImgFile so the fullscreen toggle, rotate and
        // delete act on it.
        if (isMultiSel()) mSelImgFile = imgFile;
        mFragment = SImgPkrViewFragment.newInstance(imgFile);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addSharedElement(view, transId);
        transaction.replace(R.id.slib_ipa_lay_container, mFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        // Single mode saves the real pick and shows the viewed image as chosen, so OK in
        // fullscreen returns the viewed image, while backing out restores the saved pick.
        if (isSingleSel()) {
            mSavedSelImg = mSelImgFile;
            mSelImgFile = imgFile;
            updateInfoPad();
        }
    }

    /**
     * Called when the back stack empties; it also reloads everything, since a fullscreen delete or
     * rotate may have changed the files.
     */
    public void onShowImgFragmentPopBack() {
        if (isSingleSel()) {
            mSelImgFile = mSavedSelImg;
            mSavedSelImg = "";
        }

        update();
    }

    /**
     * The same button starts delete picking from the grid (with a full update so the list redraws
     * in delete mode), asks for confirmation of the marked set, or asks for confirmation of the
     * fullscreen image. It does nothing in the confirmation states.
     */
    private void onDelBtnClick() {
        switch (mState) {
            case IMG_PICK:
                mState = State.DEL_PICK;
                beginDelPick();
                update();
                break;
            case DEL_PICK:
                mState = State.PK_DELETION;
                updateAllFrames();
                break;
            case FULLSCREEN:
                mState = State.FS_DELETION;
                updateAllFrames();
                break;
        }
    }

    /**
     * Cancel returns each confirmation state to the state that opened it, leaving marks untouched.
     */
    private void onDelCancelClick() {
        switch (mState) {
            case PK_DELETION:
                mState = State.DEL_PICK;
                updateAllFrames();
                break;
            case FS_DELETION:
                mState = State.FULLSCREEN;
                updateAllFrames();
                break;
        }
    }

    private void onOkBtnClick() {
        switch (mState) {
            case FULLSCREEN:
                if (isSingleSel()) {
                    selOk();
                } else {
                    // Toggles the viewed image in the multi list. Example: with [a,b,c] while
                    // viewing b, num is 2, so index 1 is removed, giving [a,c] and renumbering c
                    // to 2. Adding is skipped when the list already holds mSelMax entries.
                    int num = getSelNum(mSelImgFile);
                    if (num > 0) {
                        mSelImgFileList.remove(num - 1);
                    } else {
                        if (mSelImgFileList.size() >= mSelMax) break;
                        mSelImgFileList.add(mSelImgFile);
                    }
                    updateAllFrames();
                }
                break;
            case PK_DELETION:
                // Deletion is asynchronous; only its callback leaves delete mode and reloads, so
                // the confirmation stays shown until then.
                SImageManager.getInstance().deleteImages(SImagePickerActivity.this, mDelImgFileList, () -> {
                    mState = State.IMG_PICK;
                    endDelPick();
                    SImagePickerActivity.this.update();
                });
                break;
            case IMG_PICK:
                selOk();
                break;
            case FS_DELETION:
                // Deletes the displayed image, then pops the viewer; the back-stack listener then
                // also runs and restores the grid state.
                SImageManager.getInstance().deleteImage(SImagePickerActivity.this, mSelImgFile, () -> {
                    getSupportFragmentManager().popBackStack();
                    mState = State.IMG_PICK;
                    SImagePickerActivity.this.update();
                });
                break;
        }
    }

    /**
     * mFragment is null until an image has been shown. The fragment turns its view of the image
     * while SImageManager rotates mSelImgFile, and the pad stays disabled until that callback
     * runs.
     */
    private void onRotateBtnClick() {
        if (mFragment == null) return;

        final View padView = findViewById(R.id.slib_ipa_lay_info_pad);
        padView.setEnabled(false);
        mFragment.rotateImage();
        SImageManager.getInstance().rotateImage(mSelImgFile, () -> {
            padView.setEnabled(true);
        });
    }

    /**
     * Single mode returns a one-element list holding mSelImgFile; multi mode returns the selection
     * list in pick order.
     */
    private void selOk() {
        Intent intent = new Intent();
        ArrayList<String> resultList;
        if (isSingleSel()) {
            resultList = new ArrayList<>();
            resultList.add(mSelImgFile);
        } else {
            resultList = mSelImgFileList;
        }
        intent.putStringArrayListExtra(EXTRA_RESULT_LIST, resultList);
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    /**
     * Slides the pad up from its own height to zero over 300 ms, hiding the divider line until the
     * slide ends.
     */
    private void showInfoPad() {
        if (mInfoPadShowing) return;

        final View infoPad = findViewById(R.id.slib_ipa_lay_info_pad);
        final View padLine = findViewById(R.id.slib_ipa_v_info_pad_line);
        int viewHeight = infoPad.getHeight();
        // Before layout the height is 0, so this retries after the next layout pass instead of
        // animating from nowhere.
        if (viewHeight <= 0) {
            infoPad.post(this::showInfoPad);
            return;
        }

        if (mAnim != null && mAnim.isRunning()) mAnim.cancel();
        infoPad.setVisibility(View.VISIBLE);
        padLine.setVisibility(View.GONE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(infoPad, "translationY", viewHeight, 0);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The flag is set only when the slide starts, so a hide called before then returns
                // early without effect.
                mInfoPadShowing = true;
                if (DEBUG) log("showInfoPad onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DEBUG) log("showInfoPad onAnimationEnd");
                mAnim = null;
                padLine.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (DEBUG) log("showInfoPad onAnimationCancel");
                // A cancelled show snaps to fully shown so a following hide starts from a known
                // position.
                infoPad.setTranslationY(0);
                mInfoPadShowing = true;
                mAnim = null;
            }
        });
        mAnim = anim;
        anim.start();
    }

    private void hideInfoPad() {
        if (!mInfoPadShowing) return;

        final View infoPad = findViewById(R.id.slib_ipa_lay_info_pad);
        final View padLine = findViewById(R.id.slib_ipa_v_info_pad_line);
        final int viewHeight = infoPad.getHeight();
        if (viewHeight <= 0) {
            infoPad.post(this::hideInfoPad);
            return;
        }

        if (mAnim != null && mAnim.isRunning()) mAnim.cancel();
        // Cleared at once, not at the end, so a show requested mid-slide is not blocked by the
        // guard.
        mInfoPadShowing = false;
        padLine.setVisibility(View.GONE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(infoPad, "translationY", 0, viewHeight);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                log("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (DEBUG) log("hideInfoPad onAnimationEnd");
                infoPad.setVisibility(View.GONE);
                mInfoPadShowing = false;
                mAnim = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (DEBUG) log("hideInfoPad onAnimationCancel");
                // A cancelled hide jumps to fully hidden and gone, matching the state the finished
                // slide would leave.
                infoPad.setTranslationY(viewHeight);
                infoPad.setVisibility(View.GONE);
                mInfoPadShowing = false;
                mAnim = null;
            }
        });
        mAnim = anim;
        anim.start();
    }

    /**
     * The body is empty, so every log call, guarded by DEBUG or not, does nothing.
     */
    private static void log(String line) {
    }
}
