/*
 * Full-screen text editor that returns the entered text to its caller. startActivityForResult
 * packs the title, initial content, hint, length limit and line mode into the intent. onCreate
 * wires the editor, counter and buttons, presets a cancel result, then parseIntentExtra applies
 * the extras. Done returns the text under EXTRA_TEXT_INPUT_RESULT with RESULT_CODE_OK, and back
 * returns RESULT_CODE_CANCEL. Each text change refreshes the counter and trims text past the
 * limit.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;

import java.util.Objects;

public class STextInputActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = STextInputActivity.class.getSimpleName();

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";
    private static final String EXTRA_MULTI_LINE = "EXTRA_MULTI_LINE";

    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private TextView mTvTitle;
    private STextEditor mSteText;
    private TextView mTvCount;

    /**
     * Length limit from the intent; zero or less means no filter, no trimming and no counter text.
     */
    private int mMaxLength;

    /**
     * Defaults to multi-line input.
     */
    public static void startActivityForResult(Object owner, String title, String content, String hint, int maxLength, SResultCallback callback) {
        startActivityForResult(owner, title, content, hint, maxLength, true, callback);
    }

    public static void startActivityForResult(Object owner, String title, String content, String hint, int maxLength, boolean multiline, SResultCallback callback) {
        Context ctx = null;
        Intent intent = null;
        // Owners other than an SActivityBase or SDialogBase are ignored and nothing starts.
        if (owner instanceof SActivityBase || owner instanceof SDialogBase) {
            if (owner instanceof SActivityBase) {
                ctx = (SActivityBase)owner;
            } else {
                ctx = ((SDialogBase)owner).getContext();
            }
            intent = new Intent(ctx, STextInputActivity.class);

            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_CONTENT, content);
            intent.putExtra(EXTRA_HINT, hint);
            intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
            intent.putExtra(EXTRA_MULTI_LINE, multiline);

            if (owner instanceof SActivityBase) {
                ((SActivityBase)owner).startActivityForResult(intent, callback);
            } else {
                ((SDialogBase)owner).startActivityForResult(intent, callback);
            }
        }
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras the views are left unset and mMaxLength stays 0.
        if (extras != null) {
            String title = extras.getString(EXTRA_TITLE, "");
            String content = extras.getString(EXTRA_CONTENT, "");
            String hint = extras.getString(EXTRA_HINT, "");

            mMaxLength = extras.getInt(EXTRA_MAX_LENGTH, 0);
            if (mMaxLength > 0) {
                // The filter is installed before setText below.
                mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
            }

            mTvTitle.setText(title);
            mSteText.setText(content);
            mSteText.setHint(hint);

            boolean multiLine = extras.getBoolean(EXTRA_MULTI_LINE);
            if (multiLine) {
                // Multi-line mode shows 1 to 4 lines; single-line mode uses plain text input.
                mSteText.setMinLines(1);
                mSteText.setMaxLines(4);
                mSteText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            } else {
                mSteText.setSingleLine();
                mSteText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // Shows the initial count, for example "(5/20)" for five preset characters and a limit
            // of 20.
            updateCount();
        }
    }

    /**
     * Trimming calls setText, which fires onTextChanged and re-enters this method; that second
     * pass finds the text within the limit and only refreshes the count. Example: with a limit of
     * 10, a 12-character text is cut to 10 and the counter shows "(10/10)".
     */
    private void updateCount() {
        if (mMaxLength > 0) {
            String content = Objects.requireNonNull(mSteText.getText()).toString();
            if (content.length() > mMaxLength) {
                content = content.substring(0, mMaxLength);
                mSteText.setText(content);
            }
            mTvCount.setText("(" + content.length() + "/" + mMaxLength + ")");
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;

        this.overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        setContentView(R.layout.slib_activity_text_input);

        mTvTitle = findViewById(R.id.slib_tia_tv_title);

        mSteText = findViewById(R.id.slib_tia_ste_text_input);
        // Content is only set later in parseIntentExtra, so mTvCount is assigned below before any
        // change can reach this listener.
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mTvCount = findViewById(R.id.slib_tia_tv_count);
        findViewById(R.id.slib_tia_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });
        findViewById(R.id.slib_tia_sib_done).setOnClickListener(v -> {
            Intent intent = new Intent();
            // requireNonNull throws if the editor returns null text, and then no result is sent.
            intent.putExtra(EXTRA_TEXT_INPUT_RESULT, Objects.requireNonNull(mSteText.getText()).toString());
            setResult(RESULT_CODE_OK, intent);
            finish();
        });

        // Preset so that leaving by any path other than Done reports cancel.
        setResult(RESULT_CODE_CANCEL);

        // Must run after the views are looked up, because it writes into them.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSteText.open(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause so the fade applies when the editor finishes.
        this.overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    private static void log(String msg) {
    }
}
