/*
 * Shows one record full screen and lets the user pin, archive, delete, edit, share or put it on a
 * widget. The id comes from EXTRA_ID; the record is loaded asynchronously in onCreate, and again
 * by update() whenever mRecord is still null, so each button returns early until it arrives. Pin
 * and archive changes persist through DataController, refresh the widgets and show a tip; when the
 * tip's effect finishes the screen closes with RESULT_CODE_OK. The result defaults to
 * RESULT_CODE_CLOSE, and the delete paths set RESULT_CODE_DELETED before finishing.
 */
package com.velsadex.qcountdays;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SOnEffectPlaying;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;

public class ViewActivity extends SActivityBase {
	private static final boolean DEBUG = false;
	private static final String TAG = "ViewActivity";

    private static final String EXTRA_ID = "EXTRA_ID";

	private Record mRecord;
	/**
	 * -1 means no id was passed; onCreate only queries for ids of 0 or more.
	 */
	private int mViewRecordId = -1;

	private STipTextView mTtvTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(DEBUG) log("onCreate");
		super.onCreate(savedInstanceState);

		passwordProtectLayResId = R.id.lay_view_password_protect;
		containInterstitialAds = true;

		overrideOpenTransition(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_stay_put);

		setContentView(R.layout.activity_view);

		parseIntentExtra();

		if (mViewRecordId >= 0) {
			DataController dc = DataController.major(ViewActivity.this);
			dc.queryRecord(mViewRecordId, record -> {
                if(DEBUG) log("queryRecord " + record);
                if (record != null) {
                	mRecord = record;
				}
			});
		}

		mTtvTip = findViewById(R.id.ttv_view_tip);

        findViewById(R.id.sib_view_back).setOnClickListener(v -> finish());
        findViewById(R.id.sib_view_edit).setOnClickListener(v -> {
            if (DEBUG) log("sib_view_edit.onClick");

			if (mRecord == null) {
				return;
			}

            EditActivity.startActivityForResult(ViewActivity.this,
                    mRecord.id, mRecord.type, (resultCode, data) -> {
						if(DEBUG) log("editActivityForResult resultCode:" + resultCode);

						if (resultCode == RESULT_CODE_UPDATED) {
							// Clearing the record makes the update() run from onResume reload it,
							// so the edited values are shown.
							mRecord = null;
						} else if (resultCode == RESULT_CODE_DELETED) {
							// A deletion made in the editor is passed on to this activity's
							// caller.
							setResult(RESULT_CODE_DELETED);
							finish();
						}
					});
        });
        findViewById(R.id.sib_view_widget).setOnClickListener(v -> {
			if(DEBUG) log("sib_view_widget.onClick");

			if (mRecord != null) {
				WidgetPickerDlg.showDialog(ViewActivity.this, mRecord.id, mRecord.imageUri);
			}
		});
        findViewById(R.id.sib_view_left).setOnClickListener(v -> {
			if(DEBUG) log("sib_view_left.onClick");
			if(mRecord == null) {
				return;
			}

			// The left button deletes archived records and toggles pinning for the others,
			// matching the icons set in updateControls.
			if (mRecord.archived) {
				checkDel();
			} else {
				// The flag is flipped locally first, so bringToTop gets the new value and the tip
				// text reads it as well.
				mRecord.atTop = !mRecord.atTop;
				DataController dc = DataController.major(ViewActivity.this);
				dc.bringToTop(mRecord, mRecord.atTop, () -> {
					DataController.updateWidgetInfo(ViewActivity.this);
					DataController.updateWidgets(ViewActivity.this);

					String tips = mRecord.atTop ? getString(R.string.pinned_to_top) : getString(R.string.unpinned_from_top);
					mTtvTip.setText(tips);
					mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
						@Override
						public void finished() {
							setResult(RESULT_CODE_OK);
							finish();
						}
					});
					mTtvTip.show();
				});
			}
		});
        findViewById(R.id.sib_view_middle).setOnClickListener(v -> {
			if(DEBUG) log("sib_view_middle.onClick");
			if(mRecord == null) {
				return;
			}

			// Hides the other action buttons so nothing else can be tapped while the archive tip
			// plays before the screen closes.
			findViewById(R.id.sib_view_left).setVisibility(View.INVISIBLE);
			findViewById(R.id.sib_view_share).setVisibility(View.INVISIBLE);
			findViewById(R.id.sib_view_edit).setVisibility(View.INVISIBLE);

			// Chosen from the archived flag before the toggle: an archived record gets the
			// unarchived note.
			final String tips = mRecord.archived ? getString(R.string.unarchived_note) : getString(R.string.archived_note);

            DataController dc = DataController.major(ViewActivity.this);
            dc.toggleArchive(mRecord, () -> {
                DataController.updateWidgetInfo(ViewActivity.this);
                DataController.updateWidgets(ViewActivity.this);

                if (mTtvTip == null) {
                    return;
                }

				mTtvTip.setText(tips);
				mTtvTip.setOnEffectFinished(new SOnEffectPlaying() {
					@Override
					public void finished() {
						setResult(RESULT_CODE_OK);
						finish();
					}
				});
				mTtvTip.show();
            });
        });
        findViewById(R.id.sib_view_share).setOnClickListener(v -> {
			if(DEBUG) log("sib_view_share.onClick");

			if (mRecord != null) {
				ShareActivity.startActivityForResult(ViewActivity.this, mRecord.id);
			}
		});

		DataController dc = DataController.major(ViewActivity.this);
		// A view is counted for the id on every onCreate, before the record has loaded.
		dc.addViewCount(mViewRecordId);

		// Default result, overwritten only by the pin, archive and delete paths.
		setResult(RESULT_CODE_CLOSE);
	}
	
	@Override
	public void onResume() {
		if(DEBUG) log("onResume");
		super.onResume();
		
		setupSystemBars(ViewActivity.this, R.id.lay_view_status_bar, R.id.lay_view_navigation_bar);
		update();
	}
	
	@Override
	public void onPause() {
		if(DEBUG) log("onPause");
		super.onPause();
		
		// The close animation is set on every pause, and the tip view is released each time.
		overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_zoom_exit);

		mTtvTip.release();
	}

	private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	mViewRecordId = extras.getInt(EXTRA_ID, -1);
		}
	}

	private void update() {
		if(DEBUG) log("update");
		
		// With no record yet, it queries and calls itself once the record arrives; a null result
		// leaves the views unfilled.
		if(mRecord == null) {
			DataController dc = DataController.major(ViewActivity.this);
			dc.queryRecord(mViewRecordId, record -> {
                if(DEBUG) log("onResume() queryRecord " + record);
                if (record != null) {
                    mRecord = record;
                    update();
                }
            });
			
			return;
		}

        InfoBlockView ibvInfo = findViewById(R.id.ibv_view_detail);
		ibvInfo.update(mRecord, true);

		TextView tvNote = findViewById(R.id.tv_view_note);
		tvNote.setText(mRecord.something);

        ImageView ivBg = findViewById(R.id.iv_view_bg);
		mRecord.showBgImage(ivBg, false);

		updateControls();
	}

	private void updateControls() {
		if (DEBUG) log("updateControls");
		if(mRecord != null) {
			View sibEdit = findViewById(R.id.sib_view_edit);
			ImageView sibLeft = findViewById(R.id.sib_view_left);
			ImageView sibMiddle = findViewById(R.id.sib_view_middle);
			if(DEBUG) log("updateControls record.archived:" + mRecord.archived);

			// Archived records hide the edit button and turn the left and middle buttons into
			// delete and unarchive; the others show pin or unpin and archive.
			if(mRecord.archived) {
				sibEdit.setVisibility(View.INVISIBLE);

				sibLeft.setImageResource(R.drawable.img_edit_delete);
				sibMiddle.setImageResource(R.drawable.img_unarchive);
			} else {
				sibEdit.setVisibility(View.VISIBLE);
				if(DEBUG) log("updateControls record.atTop:" + mRecord.atTop);
				if(mRecord.atTop) {
					sibLeft.setImageResource(R.drawable.img_un_top);
				} else {
					sibLeft.setImageResource(R.drawable.img_top);
				}
				sibMiddle.setImageResource(R.drawable.img_archive);
			}
		}
	}

	private void checkDel() {
		SPromptWindow promptWindow = new SPromptWindow(ViewActivity.this);
		promptWindow.setupButtons(getString(R.string.slib_ok), 1,
				getString(R.string.slib_cancel), 1);
		promptWindow.setOnWindowClosed(index -> {
			// Only a closing index of 1 proceeds; any other index leaves the record untouched.
			if (index == 1) {
			    if (mRecord != null) {
					// The id is captured before the asynchronous delete so doDelDone gets it even
					// if mRecord changes meanwhile.
					int id = mRecord.id;
					DataController dc = DataController.major(ViewActivity.this);
					dc.delRecord(mRecord, () -> doDelDone(id));
				} else {
			    	setResult(RESULT_CODE_DELETED);
			    	finish();
				}
			}
		});
		promptWindow.open(0, getString(R.string.del_confirm_question), null);
	}

	private void doDelDone(int id) {
		if(DEBUG) log("doDelDone");

		
		// Refreshes the widget tied to the deleted id before reporting the deletion.
		DataController.updateWidget(ViewActivity.this, id);
		
		setResult(RESULT_CODE_DELETED);
		finish();
	}
	
	public static void startActivityForResult(SActivityBase activity, int recordId) {
        if(DEBUG) log("startActivityForResult");

        // A null activity makes this a no-op.
        if (activity != null) {
            Intent intent = new Intent(activity, ViewActivity.class);
            intent.putExtra(EXTRA_ID, recordId);
            activity.startActivityForResult(intent, null);
        }
    }

	private static void log(String msg) {
		if(DEBUG) Log.d(TAG, msg);
	}
}
