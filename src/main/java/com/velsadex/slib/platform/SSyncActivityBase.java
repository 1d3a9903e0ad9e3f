/*
 * Shows a selectable list of local records under a header with the account and sync option, plus a
 * tip that depends on the stored sync option and on whether any record is listed. Each onResume
 * and each close of the option dialog runs update. update redraws the header, rebuilds the list
 * from the subclass's getList, then sets the tip. Row clicks and the header select-all button both
 * edit the shared mSelectedIds, and updateButtons then redraws the select-all icon and the option
 * bar. Subclasses supply the records and uploadParams.
 */
package com.velsadex.slib.platform;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

public abstract class SSyncActivityBase extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SSyncActivityBase";

    /**
     * Ids of the checked rows. After each rebuild only ids still present in the new list are kept,
     * and the set is emptied when the list is null or empty.
     */
    private final List<Long> mSelectedIds = new ArrayList<>();
    /**
     * Not assigned in this class; onPause and onResume only test it for null in their log lines.
     */
    protected SSyncTaskBase syncTask;

    private void openConfigDialog() {
        // After the option dialog closes, parameters are uploaded first and then the page is
        // redrawn with the stored option.
        SSync.openSyncOptionDlg(this, () -> {
            uploadParams();
            update();
        });
    }

    /**
     * Does nothing if either argument is null; otherwise forwards to the activity's own
     * startActivityForResult with a null second argument.
     */
    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        if (activity != null && intent != null) {
            activity.startActivityForResult(intent, null);
        }
    }

    /**
     * Order matters: updatePage needs updateList's result, which tells whether any record is
     * listed.
     */
    private void update() {
        int syncOption = SConfigsBase.getSyncOption();
        updateConfig(syncOption);
        boolean gotList = updateList();
        updatePage(syncOption, gotList);
    }

    /**
     * total is the list size. The select-all icon shows as selected once the selection count
     * reaches it (e.g. 3 of 3), and the option bar is hidden only while nothing is selected.
     */
    private void updateButtons(final int total) {
        ImageView ivHeaderBtn = findViewById(R.id.slib_syna_iv_select_all);
        int res = R.drawable.img_sync_unselected;
        if (total <= mSelectedIds.size()) {
            res = R.drawable.img_sync_selected;
        }
        ivHeaderBtn.setImageResource(res);
        View layOpt = findViewById(R.id.slib_syna_lay_opt);
        if (mSelectedIds.size() <= 0) {
            layOpt.setVisibility(View.GONE);
        } else {
            layOpt.setVisibility(View.VISIBLE);
        }
    }

    private void updateConfig(int syncOption) {
        ImageView ivAvatar = findViewById(R.id.slib_syncinfo_iv_avatar);
        if (ivAvatar != null) {
            SUsrAcc.current().showAvatarImage(ivAvatar);
        }

        TextView tvName = findViewById(R.id.slib_syncinfo_tv_name);
        if (tvName != null) {
            tvName.setText(SUsrAcc.current().getShowName());
        }

        TextView tvConfig = findViewById(R.id.slib_syncinfo_tv_config);
        String name = SSync.getSyncOptionName(this, syncOption);
        if (tvConfig != null && name != null) {
            tvConfig.setText(name);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private boolean updateList() {
        final SListView slv = findViewById(R.id.slib_syna_slv_list);
        final List<SListViewItem> list = getList();
        // With no records the old selection is dropped and the list view and count text are left
        // untouched; returning false makes updatePage show its pause tips.
        if (list == null || list.isEmpty()) {
            mSelectedIds.clear();
            return false;
        }

        // Keep only the selected ids that are still present in the list
        List<Long> keptIds = new ArrayList<>();
        for (SListViewItem item : list) {
            SSyncItem syncItem = (SSyncItem) item;
            // The handler toggles the clicked id, redraws only that row and refreshes the header,
            // using the list captured in this rebuild for its counts.
            syncItem.setEventHandler(clicked -> {
                long id = clicked.getId();
                if (!mSelectedIds.contains(id)) {
                    mSelectedIds.add(id);
                    clicked.setSelected(true);
                } else {
                    // id is a primitive long, so this resolves to remove(Object) with a boxed Long
                    // and removes the value, not an index.
                    mSelectedIds.remove(id);
                    clicked.setSelected(false);
                }
                slv.notifyDataChanged(clicked.position);
                updateButtons(list.size());
            });
            long id = syncItem.getId();
            if (!mSelectedIds.contains(id)) {
                syncItem.setSelected(false);
            } else {
                keptIds.add(id);
                syncItem.setSelected(true);
            }
        }
        // Replacing the selection with keptIds drops ids whose records disappeared, so the
        // selection count can never exceed the list size.
        mSelectedIds.clear();
        mSelectedIds.addAll(keptIds);

        slv.init(list, SSyncItem.getLayoutResMap());

        TextView tvInfo = findViewById(R.id.slib_syna_tv_count);
        // The count is inserted by replacing the letter X in the resource text rather than through
        // format arguments.
        String info = getString(R.string.slib_sync_local_record_info).replace("X", "" + list.size());
        tvInfo.setText(info);

        ImageView ivHeaderBtn = findViewById(R.id.slib_syna_iv_select_all);
        ivHeaderBtn.setOnClickListener(view -> {
            // Selects every row if any row is unselected, otherwise clears all; e.g. 2 of 5
            // selected becomes 5, and 5 of 5 becomes 0.
            boolean selected = list.size() > mSelectedIds.size();
            mSelectedIds.clear();
            for (SListViewItem item : list) {
                SSyncItem syncItem = (SSyncItem) item;
                syncItem.setSelected(selected);
                if (selected) {
                    mSelectedIds.add(syncItem.getId());
                }
            }
            slv.notifyDataChanged();
            updateButtons(list.size());
        });
        updateButtons(list.size());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_syna_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_sync);

        View btnBack = findViewById(R.id.slib_syna_sib_back);
        btnBack.setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        View layBody = findViewById(R.id.slib_syncinfo_lay_body);
        layBody.setOnClickListener(view -> openConfigDialog());

        // The result defaults to cancel, so any close reports cancel unless a later setResult
        // replaces it.
        setResult(RESULT_CODE_CANCEL);
    }

    private static void log(final String msg) {
    }

    @Override
    public void onPause() {
        log("onPause has syncTask: " + (syncTask != null));
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    public abstract List<SListViewItem> getList();

    @Override
    public void onResume() {
        super.onResume();
        log("onResume has syncTask: " + (syncTask != null));
        // Re-reading the option and rebuilding the list on every resume picks up changes made
        // while the activity was hidden.
        update();
    }

    /**
     * status receives the stored sync option, matched against the SSyncTaskBase status values. Any
     * other value, including STA_OFF and STA_NOT_SYNC, gives the off message.
     */
    private void updatePage(int status, boolean gotList) {
        String tip = "";
        View layTip = findViewById(R.id.slib_syna_lay_sync_msg);
        ImageView ivTip = findViewById(R.id.slib_syna_iv_sync_msg);
        TextView tvTip = findViewById(R.id.slib_syna_tv_sync_msg);
        int iconRes = 0;
        switch (status) {
            default:
                tip = getString(R.string.slib_sync_msg_off);
                break;

            case SSyncTaskBase.STA_SYNCING:
            case SSyncTaskBase.STA_SYNC_FAILED:
                // For syncing, failed or synced status a tip appears only when there are no
                // records; with records the tip stays empty and its area is hidden.
                if (!gotList) {
                    tip = getString(R.string.slib_sync_msg_pause_for_net);
                    iconRes = R.drawable.img_sync_network;
                }
                break;

            case SSyncTaskBase.STA_SYNCED:
                if (!gotList) {
                    tip = getString(R.string.slib_sync_msg_pause_for_wifi);
                    iconRes = R.drawable.img_sync_network;
                }
                break;
        }

        // When iconRes stays 0, as for the off message, the icon view keeps whatever image it
        // already had.
        if (tip.isEmpty()) {
            layTip.setVisibility(View.GONE);
        } else {
            layTip.setVisibility(View.VISIBLE);
            tvTip.setText(tip);
            if (iconRes != 0) {
                ivTip.setImageResource(iconRes);
            }
        }
    }

    public abstract void uploadParams();
}
