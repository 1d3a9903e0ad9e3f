/*
 * A screen for creating a new record or editing an existing one, which then saves, deletes or
 * cancels and reports the outcome to the caller. onCreate reads the intent extras and wires each
 * row to a dialog or sub-activity. Then onResume calls update, which loads an existing record
 * asynchronously through DataController and redraws the rows. Every editor writes straight into
 * the shared mRecord field and calls updateContent, so handlers return early while mRecord is
 * still null. Saving checks the title and date, passes the record to DataController, and in its
 * callback refreshes widgets, sets a result with the record id and finishes.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class EditActivity extends SActivityBase {
    private static final String TAG = "EditActivity";
    private static final boolean DEBUG = false;

    /**
     * These two keys are private, so callers fill them only through the static
     * startActivityForResult. EXTRA_RESULT_ID is public so the caller can read the saved record's
     * id from the result intent.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_RESULT_ID = "EXTRA_RESULT_ID";

    /**
     * Any negative id means create mode: the delete button is hidden, the header reads add-new,
     * and save calls addRecord instead of editRecord.
     */
    public static final int ID_TO_CREATE_NEW = -1;

    private DataController mDc;
    private STipTextView mTtvTip;
    private SPromptWindow mPromptWindow;
    private SWaitingWindow mWaitingWindow;

    /**
     * Its sign decides create or edit mode in onCreate, update, save and the header text.
     */
    private int mEditRecordId;
    private int mEditRecordType;
    /**
     * This is the working copy that every row handler mutates in place. It is null only while an
     * existing record is still being queried.
     */
    private Record mRecord;
    private static Record sBufferedRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.lay_edit_password_protect;
        containInterstitialAds = true;
        overrideOpenTransition(R.anim.anim_activity_in_from_left, R.anim.anim_activity_stay_put);
        setContentView(R.layout.activity_edit);

        mDc = DataController.major(this);
        // This must run before the delete button check below, because that check reads
        // mEditRecordId.
        parseIntentExtra();

        mTtvTip = findViewById(R.id.ttv_edit_tip);
        mPromptWindow = new SPromptWindow(this);
        ViewGroup lay = findViewById(R.id.lay_edit_body);
        mWaitingWindow = new SWaitingWindow(lay, 1);
        findViewById(R.id.sib_edit_back).setOnClickListener(v -> {
            // The back button reports cancel explicitly and hides the keyboard before finishing.
            setResult(RESULT_CODE_CANCEL);
            tryCloseKeyboard();
            finish();
        });

        View delView = findViewById(R.id.sib_edit_del);
        // In create mode there is nothing stored to remove, so delete is hidden. The listener is
        // attached either way.
        if (mEditRecordId < 0) {
            delView.setVisibility(View.INVISIBLE);
        } else {
            delView.setVisibility(View.VISIBLE);
        }
        delView.setOnClickListener(v -> checkDel());

        findViewById(R.id.sib_edit_sel_bg).setOnClickListener(v -> {
            openSelectBg();
        });

        EditText et = findViewById(R.id.et_edit_title);
        // Each keystroke is copied into mRecord.title. updateContent also calls setText on this
        // field, which fires the watcher again and writes the same title back.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log("beforeTextChanged " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log("onTextChanged " + s);
                if (mRecord != null) {
                    mRecord.title = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                log("afterTextChanged");
            }
        });

        findViewById(R.id.lay_edit_cont_date).setOnClickListener(v -> {
            tryCloseKeyboard();
            // The picker is seeded with the date row's current text, which may be the set-date
            // placeholder.
            SDatePicker.showDialog(this, ((TextView) findViewById(R.id.tv_edit_cont_date)).getText().toString(),
                    null, null, (year, month, dayOfMonth) -> {
                        if (mRecord == null) {
                            return;
                        }
                        // The month is incremented before setDepoch, so a month reported as 0 is
                        // stored as 1.
                        mRecord.setDepoch(year, month + 1, dayOfMonth);
                        updateContent();
                    });
        });
        findViewById(R.id.lay_edit_cont_method).setOnClickListener(v -> {
            tryCloseKeyboard();
            openCountMethodDialog();
        });
        findViewById(R.id.lay_edit_cont_pattern).setOnClickListener(v -> {
            tryCloseKeyboard();
            openSelPatternDialog();
        });
        findViewById(R.id.lay_edit_cont_repeat).setOnClickListener(v -> {
            tryCloseKeyboard();
            openSelRepeatDialog();
        });
        findViewById(R.id.lay_edit_cont_note).setOnClickListener(v -> {
            if (mRecord == null) {
                return;
            }
            // The note is edited in a separate text-input activity, capped at
            // Record.SOMETHING_MAX_LENGTH. The result is applied only on RESULT_CODE_OK with a
            // non-null intent.
            STextInputActivity.startActivityForResult(this, getString(R.string.note),
                    mRecord.something, getString(R.string.note_hint), Record.SOMETHING_MAX_LENGTH, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    if (data != null && mRecord != null) {
                        mRecord.something = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        updateContent();
                    }
                }
            });
        });
        ((SImageSwitcher) findViewById(R.id.sis_edit_cont_at_top)).setOnSideChangedListener(newSide -> {
            tryCloseKeyboard();
            if (mRecord != null) {
                // atTop is the inverse of the switcher side. This matches updateContent, which
                // shows side B when atTop is true and side A otherwise.
                mRecord.atTop = !newSide;
                updateContent();
            }
        });
        findViewById(R.id.lay_edit_cont_type).setOnClickListener(v -> {
            // Like the other rows, a tap while the record is still loading does nothing.
            if (mRecord == null) {
                return;
            }
            // The dialog opens on the current type, and the chosen index replaces it.
            RecordTypesDialog.showDialog(EditActivity.this, mRecord.type, (newType) -> {
                if (mRecord == null) {
                    return;
                }
                mRecord.type = newType;
                updateContent();
            });
        });
        findViewById(R.id.stb_edit_save).setOnClickListener(v -> {
            tryCloseKeyboard();
            save();
        });

        // Cancel is the default result, so leaving without saving, including with the system back
        // key, reports cancel.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume. Because mRecord survives pause, the record is queried only
        // while it is still null.
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
        mTtvTip.release();
    }

    @Override
    public void onDestroy() {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the delete prompt is showing, back only closes it and the activity stays
                // open.
                if (mPromptWindow != null && mPromptWindow.isShowing()) {
                    mPromptWindow.close();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * With no extras at all, nothing is read and the fields keep their defaults.
     */
    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        mEditRecordType = bundle.getInt(EXTRA_TYPE, -1);
        // A missing or invalid type index falls back to type 0.
        if (!DataController.major(this).validTypeIndex(mEditRecordType)) {
            mEditRecordType = 0;
        }
        mEditRecordId = bundle.getInt(EXTRA_ID, ID_TO_CREATE_NEW);
        if (mEditRecordId < 0) {
            // In create mode a fresh record of the requested type is built at once, so the rows
            // are usable before onResume.
            if (mRecord == null) {
                mRecord = new Record();
                mRecord.type = mEditRecordType;
            }
        }
    }

    private void update() {
        TextView tv = findViewById(R.id.tv_edit_title);
        tv.setText(getString(mEditRecordId < 0 ? R.string.slib_add_new : R.string.slib_edit));

        if (mRecord == null) {
            DataController.major(this);
            if (mEditRecordId >= 0) {
                // The query result comes back through a callback. A non-null record is stored and
                // update runs again, now passing the null check and drawing. A null result leaves
                // mRecord null, so every handler stays inert.
                DataController.major(this).queryRecord(mEditRecordId, (record) -> {
                    if (record != null) {
                        mRecord = record;
                        update();
                    }
                });
                return;
            } else {
                mRecord = new Record();
                mRecord.type = mEditRecordType;
            }
        }
        updateContent();
        updateBg();
    }

    /**
     * Every row is rewritten from mRecord, so each editor only changes the model and then calls
     * this.
     */
    private void updateContent() {
        if (mRecord == null) {
            return;
        }

        SImageSwitcher atTopSis = findViewById(R.id.sis_edit_cont_at_top);
        if (mRecord.atTop) {
            atTopSis.setToSideB();
        } else {
            atTopSis.setToSideA();
        }

        TextView tv = findViewById(R.id.tv_edit_cont_date);
        int colorId;
        String date = mRecord.getDateString(false);
        // An empty date string means no date is set yet. The placeholder prompt is then shown in
        // the accent color.
        if (date.isEmpty()) {
            date = getString(R.string.set_date);
            colorId = R.color.colorAccent;
        } else {
            colorId = R.color.colorSubText;
        }
        tv.setTextColor(ContextCompat.getColor(this, colorId));
        tv.setText(date);

        EditText et = findViewById(R.id.et_edit_title);
        et.setText(mRecord.title);
        tv = findViewById(R.id.tv_edit_cont_method);
        tv.setText(mRecord.getMethodName(this));
        tv = findViewById(R.id.tv_edit_cont_pattern);
        tv.setText(mRecord.getPatternName(this));
        tv = findViewById(R.id.tv_edit_cont_repeat);
        tv.setText(mRecord.getRepeatName(this));

        // The repeat row is only shown for the countdown method
        View v = findViewById(R.id.lay_edit_cont_repeat);
        View lv = findViewById(R.id.lay_edit_line_repeat);
        if (mRecord.method == Record.METHOD_COUNTDOWN) {
            v.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
        }
        tv = findViewById(R.id.tv_edit_cont_type);
        tv.setText(mDc.getRecordType(mRecord.type).name);
        tv = findViewById(R.id.tv_edit_cont_note);
        // The date variable is reused for the note text. An empty note shows the hint in the
        // sub-text color.
        date = mRecord.something;
        if (date.isEmpty()) {
            colorId = R.color.colorSubText;
            date = getString(R.string.note_hint);
        } else {
            colorId = R.color.colorMajorText;
        }
        tv.setTextColor(ContextCompat.getColor(this, colorId));
        tv.setText(date);
    }

    /**
     * openSelectBg's callback does not call this, so a newly chosen background is drawn when
     * update runs again on resume.
     */
    private void updateBg() {
        if (mRecord == null) {
            return;
        }
        ImageView iv = findViewById(R.id.sib_edit_sel_bg);
        mRecord.showBgImage(iv, true);
    }

    private void openCountMethodDialog() {
        if (mRecord == null) {
            return;
        }
        // A method change also toggles the repeat row, because updateContent shows that row only
        // for METHOD_COUNTDOWN.
        CountMethodDialog.showDialog(this, mRecord.method, (newMethod) -> {
            mRecord.method = newMethod;
            updateContent();
        });
    }

    private void openSelPatternDialog() {
        if (mRecord == null) {
            return;
        }
        SelPatternDialog.showDialog(this, mRecord.pattern, (newPattern) -> {
            mRecord.pattern = newPattern;
            updateContent();
        });
    }

    private void openSelRepeatDialog() {
        if (mRecord == null) {
            return;
        }
        SelRepeatDialog.showDialog(this, mRecord.repeat, (repeat) -> {
            mRecord.repeat = repeat;
            updateContent();
        });
    }

    private void save() {
        if (mRecord == null) {
            return;
        }
        String msg;
        // An empty title or an unset date blocks saving and shows the error tip instead.
        if (mRecord.title.isEmpty() || STimestamp.isDepNull(mRecord.depoch)) {
            msg = getString(R.string.edit_err_msg);
            mTtvTip.setText(msg);
            mTtvTip.show();
            return;
        }
        // The storage call is asynchronous. The waiting window opened below stays up until
        // doSaveDone closes it from the callback.
        if (mEditRecordId < 0) {
            DataController.major(this).addRecord(mRecord, () -> {
                doSaveDone(RESULT_CODE_ADDED);
            });
        } else {
            DataController.major(this).editRecord(mRecord, () -> {
                doSaveDone(RESULT_CODE_UPDATED);
            });
        }
        msg = getString(R.string.slib_please_wait);
        mWaitingWindow.open(this, msg);
    }

    /**
     * sBufferedRecord is cleared first. Then the widget info, all widgets and this record's widget
     * are refreshed before the result is returned.
     */
    private void doSaveDone(int resultStatus) {
        sBufferedRecord = null;
        DataController.updateWidgetInfo(this);
        DataController.updateWidgets(this);
        if (mRecord != null) {
            DataController.updateWidget(this, mRecord.id);
        }
        mWaitingWindow.close();
        Intent intent = new Intent();
        // The caller receives the record's id under EXTRA_RESULT_ID along with the added or
        // updated result code.
        intent.putExtra(EXTRA_RESULT_ID, mRecord.id);
        setResult(resultStatus, intent);
        finish();
    }

    private void checkDel() {
        if (mPromptWindow == null) {
            return;
        }
        // Both buttons are passed the same int argument. Deletion is driven only by close result
        // code 1 in the listener below.
        mPromptWindow.setupButtons(getString(R.string.slib_ok), 1,
                getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed((resultCode) -> {
            switch (resultCode) {
                case 1:
                    if (mRecord != null) {
                        // The id is copied before the asynchronous delete, so doDelDone receives
                        // it as a plain value.
                        int recordId = mRecord.id;
                        DataController.major(this).delRecord(mRecord, () -> {
                            doDelDone(recordId);
                        });
                    } else {
                        DataController.updateWidgets(this);
                        setResult(RESULT_CODE_DELETED);
                        finish();
                    }
                    break;
            }
        });
        mPromptWindow.open(0,
                getString(R.string.del_confirm_question), null);
    }

    /**
     * The deleted record's widget is refreshed by id, then all widgets, before returning
     * RESULT_CODE_DELETED.
     */
    private void doDelDone(int recordId) {
        DataController.updateWidgetInfo(this);
        DataController.updateWidget(this, recordId);
        DataController.updateWidgets(this);
        setResult(RESULT_CODE_DELETED);
        finish();
    }

    private void openSelectBg() {
        if (mRecord == null) {
            return;
        }
        // The picker is seeded with the current image id and uri. Both are replaced only on
        // RESULT_CODE_OK with data.
        BgSelActivity.startActivityForResult(this, mRecord.imageId,
                mRecord.imageUri, (resultCode, data) -> {
                    if (resultCode == RESULT_CODE_OK) {
                        if (data != null && mRecord != null) {
                            // If the result lacks the image id extra, the id becomes -1.
                            mRecord.imageId = data.getIntExtra(BgSelActivity.EXTRA_RESULT_IMAGE_ID, -1);
                            mRecord.imageUri = data.getStringExtra(BgSelActivity.EXTRA_RESULT_IMAGE_URI);
                        }
                    }
                });
    }

    /**
     * The keyboard is closed through the title field, since it is the only text input on this
     * screen.
     */
    private void tryCloseKeyboard() {
        EditText et = findViewById(R.id.et_edit_title);
        STextEditor.closeSoftKeyboard(et);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * A null context is ignored. Pass ID_TO_CREATE_NEW as editId to open in create mode, with type
     * choosing the new record's type.
     */
    public static void startActivityForResult(SActivityBase context, int editId, int type,
                                              SResultCallback callback) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EXTRA_ID, editId);
        intent.putExtra(EXTRA_TYPE, type);
        context.startActivityForResult(intent, callback);
    }
}
