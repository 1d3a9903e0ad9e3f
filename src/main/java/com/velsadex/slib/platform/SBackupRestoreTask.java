/*
 * Runs a user-driven backup and restore of app tables through the storage picker and one shared
 * prompt window. openBackupDialog offers backup, restore, an optional picture item and, when one
 * is stored, the last backup code. Backup gathers table names from SDataController.major() and the
 * optional SDCBase, then SStorage pulls the file chunk by chunk through getWriteBytes: a
 * tab-prefixed table header line followed by one encrypted Base64 line per row. Restore buffers
 * the whole chosen file, asks for the backup code, decrypts each table section and replaces that
 * table's rows in both controllers. Every prompt reuses mPromptWindow and resets its buttons and
 * close handler each time.
 */
package com.velsadex.slib.platform;

import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SStorage;
import com.velsadex.slib.dialog.SInputCodeDlg;
import com.velsadex.slib.dialog.SOptionMenu;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SPromptWindow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SBackupRestoreTask {
    private static final String TAG = "SBackupRestoreTask";
    private static final boolean DEBUG = false;

    private final static String DB_BACKUP_FILE_MIME = "text/*";
    private final static String DB_RESTORE_FILE_MIME = "*/*";
    /**
     * The code input dialog enforces this length, and doRestore rejects any other length.
     */
    private final static int BACKUP_CODE_LENGTH = 16;
    /**
     * Maximum rows fetched per getWriteBytes call; mStart advances by the count actually returned.
     */
    private final static int BACKUP_PACKAGE_SIZE = 1000;

    private final SActivityBase mHost;
    private final SStorage mStorage;
    private final SDCBase mDc;
    private final EventHandler mEventHandler;

    /**
     * Table names for the current backup, the major controller's first, then mDc's.
     */
    private List<String> mTables;
    /**
     * Set to -1 before a backup so the first getWriteBytes call creates a new code; reaches
     * mTables.size() once every table has been consumed.
     */
    private int mTblIndex = 0;
    /**
     * Row offset within the current table passed to backup(); reset to 0 whenever the next table
     * is entered.
     */
    private int mStart = 0;
    /**
     * Read buffer handed to SStorage for every chunk; onReadBytes copies each chunk out before the
     * next read reuses it.
     */
    private final byte[] mBuf = new byte[2048];
    /**
     * Whole restore file accumulated across reads; null until the first non-empty chunk and
     * cleared at the start of each restore.
     */
    private byte[] mCont;

    /**
     * Created lazily by whichever prompt needs it first.
     */
    private SPromptWindow mPromptWindow;

    public interface EventHandler {
        void onRestoreDone(SActivityBase activity);
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Only delegates to SStorage.EventHandler; with the private constructor, only this class can
     * create one, as backup does through an anonymous subclass.
     */
    public static class FileEventHandler extends SStorage.EventHandler {
        private FileEventHandler() {}

        @Override
        public void onOpened(SStorage storage, Uri uri) {
            super.onOpened(storage, uri);
        }

        @Override
        public void onClosed(SStorage storage) {
            super.onClosed(storage);
        }

        @Override
        public void onError(SStorage storage, Uri uri) {
            super.onError(storage, uri);
        }
    }

    /**
     * dc may be null, in which case only the major controller's tables are backed up and restored.
     */
    public SBackupRestoreTask(SActivityBase host, ViewGroup viewGroup,
                              SDCBase dc, EventHandler eventHandler) {
        mHost = host;
        mStorage = new SStorage(host, viewGroup);
        mDc = dc;
        mEventHandler = eventHandler;
    }

    /**
     * For example, package "com.example.app" gives "com.example.app.bkp.txt".
     */
    private String getValidFileName() {
        return mHost.getApplicationInfo().packageName + ".bkp.txt";
    }

    /**
     * doNext is true from the menu's code item, where the first button becomes Clear, and false
     * after a backup finishes, where it is just OK. Callers pass mPromptWindow after it has been
     * created.
     */
    private static void showBackupCode(final SActivityBase host, final boolean doNext,
                                       final SPromptWindow promptWindow) {
        if (host == null) {
            return;
        }

        // The first button gets style 1 (sub-text colour) and the copy button style 0 (accent
        // colour). Close reports 1 for the first and 2 for copy. When doNext is set, the first button leads on to clearing the stored
        // code.
        promptWindow.setupButtons(doNext? host.getString(R.string.slib_clear)
                        : host.getString(R.string.slib_ok), 1,
                host.getString(R.string.slib_copy), 0);
        promptWindow.setOnWindowClosed(button -> {
            if (button == 1) {
                if (doNext) {
                    confirmClearBackupCode(host, promptWindow);
                }
            } else if (button == 2) {
                SText.setClipboard(host, SConfigsBase.getLastBackupCode());
            }
        });
        promptWindow.open(0,
                host.getString(R.string.slib_backup_code) + SConfigsBase.getLastBackupCode(),
                doNext? host.getString(R.string.slib_backup_code_msg): host.getString(R.string.slib_backup_done));
    }

    /**
     * Clearing stores an empty code, which hides the code item in openBackupDialog; Cancel reports
     * 2 and changes nothing.
     */
    private static void confirmClearBackupCode(final SActivityBase host, final SPromptWindow promptWindow) {
        if (host == null) {
            return;
        }

        promptWindow.setupButtons(host.getString(R.string.slib_ok), 1,
                host.getString(R.string.slib_cancel), 0);
        promptWindow.setOnWindowClosed(button -> {
            if (button == 1) {
                SConfigsBase.setLastBackupCode("");
            }
        });
        promptWindow.open(0, host.getString(R.string.slib_clear_backup_question), null);
    }

    private static void showBackupCodeInputDlg(final SActivityBase host,
                                               final SInputCodeDlg.EventHandler eventHandler) {
        if (host == null) {
            return;
        }
        SInputCodeDlg.showDialog(host, host.getString(R.string.slib_input_backup_code),
                host.getString(R.string.slib_backup_code_hint), BACKUP_CODE_LENGTH,
                eventHandler);
    }

    /**
     * The second label is empty, and the close handler ignores whichever button was reported.
     */
    private void showBackupCodeError() {
        if (mHost == null) {
            return;
        }
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(button -> {
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_backup_code_error),
                mHost.getString(R.string.slib_backup_code_error_note));
    }

    private void showRestoreInfo() {
        if (mHost == null) {
            return;
        }
        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), 0,
                "", 0);
        // Restore starts only when Continue reports button 1.
        mPromptWindow.setOnWindowClosed(button -> {
            if (button == 1) {
                restore();
            }
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_restore),
                mHost.getString(R.string.slib_restore_info));
    }

    private void showRestoreDone() {
        if (mHost == null) {
            return;
        }

        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0,
                "", 0);
        // The listener is notified on any close of this prompt.
        mPromptWindow.setOnWindowClosed(button -> {
            if (mEventHandler != null) {
                mEventHandler.onRestoreDone(mHost);
            }
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_restore_done), null);
    }

    private void showBackupInfo() {
        if (mHost == null) {
            return;
        }

        if (mPromptWindow == null) {
            mPromptWindow = new SPromptWindow(mHost);
        }
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(button -> {
            if (button == 1) {
                backup();
            }
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_backup),
                mHost.getString(R.string.slib_backup_info));
    }

    /**
     * Reading is asynchronous: chunks arrive through onReadBytes, and the code is requested only
     * in onClosed, so doRestore sees the complete content.
     */
    private void restore() {
        mCont = null;
        mStorage.openFile(DB_RESTORE_FILE_MIME, new SStorage.EventHandler() {
            @Override
            public byte[] getReadBuffer() {
                log("getReadBuffer");

                return mBuf;
            }

            @Override
            public void onClosed(SStorage storage) {
                super.onClosed(storage);

                showBackupCodeInputDlg(mHost, SBackupRestoreTask.this::doRestore);
            }

            @Override
            public void onReadBytes(byte[] buf, int size) {
                log("onReadBytes " + size);

                if (buf == null || size <= 0) {
                    return;
                }

                int offset = 0;
                if (mCont == null) {
                    mCont = new byte[size];
                } else {
                    offset = mCont.length;
                    mCont = Arrays.copyOf(mCont, offset + size);
                }
                System.arraycopy(buf,0, mCont, offset, size);
            }
        });
    }

    private void doRestore(final String backupCode) {
        // A missing file or a code of the wrong length is reported before any decryption.
        if (backupCode == null || backupCode.length() != BACKUP_CODE_LENGTH || mCont == null) {
            showBackupCodeError();
            return;
        }

        // Splitting on "\n" matches the one-line-per-entry format that backup writes.
        String[] lns = new String(mCont, StandardCharsets.UTF_8).split("\n");
        if (lns.length <= 0) {
            showBackupCodeError();
            return;
        }
        // Each outer pass handles one table section; the inner loop breaks on the next header and
        // leaves i pointing at it, so the following pass starts there.
        for (int i = 0; i < lns.length;) {
            // Sized to the remaining lines, which is enough for any section.
            String[] arr = new String[lns.length - i];
            String tblName = "";
            int k = 0;
            int startPos = 0;
            for (; i < lns.length; i++) {
                log("[" + i + "] " + lns[i]);
                // Lines before the first header have no table and are skipped.
                if (lns[i].startsWith("\t")) {
                    if (!tblName.isEmpty()) {
                        break;
                    }
                    tblName = lns[i].substring(1);
                    startPos = i + 1;
                } else if (!tblName.isEmpty()) {
                    String s = SEncryption.decryptBase64(lns[i], backupCode);
                    // Rows that fail to decrypt are dropped and not counted in k.
                    if (s == null) {
                        log("Error at " + i + " " + backupCode);
                    } else {
                        log("OK at " + i + " " + k + ": " + s);
                        arr[k++] = s;
                    }
                }
            }
            log("===> k is " + k);
            // Treat the code as wrong when no more than a tenth of the table's rows decrypt
            if (i > startPos && k <= (i - startPos) * 10 / 100) {
                // For 25 rows the limit is 25*10/100 = 2, so 2 or fewer decrypted rows abort; with
                // under 10 rows the limit is 0, so a single good row passes. Sections processed
                // before an abort remain replaced.
                showBackupCodeError();
                return;
            }
            log("===> table is " + tblName);
            log("=============");
            // A header with no rows skips the check and still clears the table, restoring an empty
            // array.
            if (!tblName.isEmpty()) {
                String[] arrRes = new String[k];
                System.arraycopy(arr, 0, arrRes, 0, k);
                log("arrRes: " + arrRes.length);

                // Both controllers receive the same rows, so a table present in only one of them
                // is still cleared in the other.
                SDataController.major().clearAll(tblName);
                SDataController.major().restore(tblName, arrRes);
                if (mDc != null) {
                    mDc.clearAll(tblName);
                    mDc.restore(tblName, arrRes);
                }
            }
        }

        showRestoreDone();
    }

    /**
     * Nothing is written when mHost is null.
     */
    private void backup() {
        mStart = 0;

        if (mHost != null) {
            mTables = SDataController.major().backupTables();
            if (mDc != null) {
                List<String> list = mDc.backupTables();
                if (list != null) {
                    mTables.addAll(list);
                }
            }

            mTblIndex = -1;

            String fileName = getValidFileName();

            // SStorage calls getWriteBytes repeatedly, appending each returned array, until it
            // gets null; onClosed then shows the code.
            mStorage.createFile(DB_BACKUP_FILE_MIME, fileName, new FileEventHandler() {
                @Override
                public byte[] getWriteBytes(int suggestedSize) {
                    // Returning null ends the file.
                    if (mTblIndex >= mTables.size()) {
                        return null;
                    }

                    List<String> list = null;
                    String tbl = "";
                    String code;
                    // Only the first chunk generates a code; later chunks read the stored code
                    // through getLastBackupCode.
                    if (mTblIndex < 0) {
                        code = SConfigsBase.newBackupCode();
                    } else {
                        code = SConfigsBase.getLastBackupCode();
                    }
                    log("code: " + code);

                    boolean newTbl = false;
                    if (mTblIndex < 0) {
                        mTblIndex = 0;
                        newTbl = true;
                    }
                    boolean writeHeader = false;
                    // Tables with no remaining rows are skipped; the header is flagged whenever a
                    // table is entered fresh, so it is written once, with that table's first
                    // chunk.
                    while (mTblIndex < mTables.size()) {
                        tbl = mTables.get(mTblIndex);
                        // A null or empty name stops the whole backup at this point.
                        if (tbl == null || tbl.isEmpty()) {
                            return null;
                        }
                        if (newTbl) {
                            writeHeader = true;
                            newTbl = false;
                        }

                        list = SDataController.major().backup(tbl, mStart, BACKUP_PACKAGE_SIZE);
                        // mDc is asked only when the major controller returns null for this table.
                        if (list == null && mDc != null) {
                            list = mDc.backup(tbl, mStart, BACKUP_PACKAGE_SIZE);
                        }
                        if (list == null || list.size() <= 0) {
                            mTblIndex++;
                            mStart = 0;
                            newTbl = true;
                        } else {
                            break;
                        }
                    }
                    if (writeHeader) {
                        // doRestore recognises a header by its leading tab. A 1500-row table
                        // produces the header plus 1000 lines, then 500 lines, and a third call
                        // finds no rows and moves to the next table.
                        tbl = "\t" + tbl + "\n";
                    } else {
                        tbl = "";
                    }
                    if (list != null) {
                        StringBuilder sb = new StringBuilder(tbl);
                        for (String s : list) {
                            sb.append(SEncryption.encryptBase64(s, code)).append("\n");
                        }
                        // The next call resumes this table after the rows just written.
                        mStart += list.size();

                        try {
                            return sb.toString().getBytes(StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            log("Exception: " + e);
                            return null;
                        }
                    }

                    return null;
                }

                @Override
                public void onClosed(SStorage storage) {
                    super.onClosed(storage);

                    // Shows the code with OK and Copy but no Clear.
                    showBackupCode(mHost, false, mPromptWindow);
                }
            });
        }
    }

    private void migratePics() {
    }

    /**
     * Returns true only when a showing prompt was closed.
     */
    public boolean onBackPressed() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }
        return false;
    }

    public void onDestroy() {

        mStorage.onDestroy();
    }

    public void onPause() {

        mStorage.onPause();
    }

    /**
     * withPictures adds an item at index 2, which moves the code item to index 3.
     */
    public void openBackupDialog(boolean withPictures) {
        List<SOptionMenu.Item> items = new ArrayList<>();
        SOptionMenu.Item item = new SOptionMenu.Item(R.string.slib_backup);
        item.font(15);
        items.add(item);
        item = new SOptionMenu.Item(R.string.slib_restore);
        item.font(15);
        items.add(item);
        if (withPictures) {
            item = new SOptionMenu.Item(R.string.slib_migrate_pictures);
            item.font(15);
            items.add(item);
        }

        if (mHost != null) {
            if (mPromptWindow == null) {
                mPromptWindow = new SPromptWindow(mHost);
            }

            String backupCode = SConfigsBase.getLastBackupCode();
            if (!backupCode.isEmpty()) {
                String s = mHost.getString(R.string.slib_backup_code) + backupCode;
                item = new SOptionMenu.Item(s);
                item.font(15);
                items.add(item);
            }

            String title = mHost.getString(R.string.slib_backup_and_restore);
            // Rounds the height to the nearest dp and adds 30; a height of 180.6 becomes 181,
            // giving 211.
            int dp = (int) (SOptionMenu.getItemsHeightDp(items.size(), title) + 0.5f) + 30;
            SOptionMenu.showDialog(mHost, title, items, dp, (index, titleResId) -> {
                log("button: " + index + ", " + titleResId);
                if (index == 0) {
                    showBackupInfo();
                } else if (index == 1) {
                    showRestoreInfo();
                } else if (withPictures && index == 2) {
                    migratePics();
                } else {
                    // Any other index is the backup code item, shown with Clear and Copy.
                    showBackupCode(mHost, true, mPromptWindow);
                }
            });
        }
    }
}
