/*
 * Gives subclasses a search screen. Each text change hands the query to search through
 * mSearchTask, and when the task reports done the list is refilled from getItemList. Subclasses
 * supply the search itself, the current items, and the layout map used to set up the list in
 * onResume. inputMaxLength and the hint are applied to the editor on every resume.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public abstract class SSearchActivityBase extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SSearchActivityBase";

    private STextEditor mSteText;
    private View mClearButton;
    private SListView mSlvResult;
    /**
     * Created in onCreate and released in onDestroy; doSearch does nothing without it.
     */
    private SAsyncTask mSearchTask;

    /**
     * Applied as a length filter in onResume, so subclasses must set it before that.
     */
    protected int inputMaxLength = 200;

    private String mHintText = "";

    /**
     * Submits search to mSearchTask and, once the task reports done, replaces the list with
     * getItemList. search must therefore leave its results where getItemList reads them.
     */
    private void doSearch(final String str) {
        if (mSearchTask == null)
            return;

        mSearchTask.submit(() -> {
            if (str == null)
                return;
            search(str);
        }, new SAsyncTask.Callback() {
            @Override
            public void done(Object result) {
                updateList();
            }
        });
    }

    private void updateList() {
        mSlvResult.setItemList(getItemList());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        setContentView(R.layout.slib_activity_search);
        mSearchTask = new SAsyncTask();
        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the text runs search("") through the same task, so it never overlaps
                // a search that is still running and the full list comes back last.
                if (s.length() == 0) {
                    mClearButton.setVisibility(View.INVISIBLE);
                    doSearch("");
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    doSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.slib_sra_sib_back).setOnClickListener(v -> finish());
        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        // Clearing the text fires onTextChanged with length 0, which hides this button and reruns
        // the empty search.
        mClearButton.setOnClickListener(v -> {
            mSteText.open(SSearchActivityBase.this);
            mSteText.setText("");
        });
        mClearButton.setVisibility(View.INVISIBLE);
        mSlvResult = findViewById(R.id.slib_sra_slv_result);
    }

    @Override
    public void onDestroy() {
        if (mSearchTask != null)
            mSearchTask.release();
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
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);
        mSteText.open(this);
        mSlvResult.init(getItemList(), getLayoutResMap());
    }

    /**
     * mSteText is assigned in onCreate, so this must not be called before it.
     */
    public void setHint(String hint) {
        mHintText = hint;
        mSteText.setHint(mHintText);
    }

    private static void log(String log) {
    }

    public abstract void search(String text);

    public abstract List<SListViewItem> getItemList();

    public abstract SparseIntArray getLayoutResMap();
}
