/*
 * Resolves the image URIs stored on records through the parse and start calls of
 * SLocalImagesTaskBase. A single shared instance is created lazily with the DataController.
 * check(List) walks RecordItems, replaces each URI that parse resolves with the parsed path, and
 * passes the rest to start; check(Record) does the same for one record. onResult then tells the
 * handler stored by checkAll that the work is done, and because that field is shared, the last
 * checkAll caller is the one notified.
 */
package com.velsadex.qcountdays;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SLocalImagesTaskBase;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class LocalImagesTask extends SLocalImagesTaskBase {
    private static final String TAG = "LocalImagesTask";
    private static final boolean DEBUG = false;

    /**
     * Created on the first getInstance call and kept in this static field; the context from that
     * first call is the one passed to the base constructor.
     */
    private static LocalImagesTask sLocalImagesTask;

    private EventHandler mEventHandler;

    public interface EventHandler {
        void onDone();
    }

    private LocalImagesTask(Context context, DataController dataControl) {
        super(context, dataControl);
    }

    static LocalImagesTask getInstance(Context context) {
        if (sLocalImagesTask == null) {
            sLocalImagesTask = new LocalImagesTask(context,
                    DataController.getInstance(context));
        }
        return sLocalImagesTask;
    }

    /**
     * The handler is stored before check runs, so an immediate onResult inside check already
     * reaches it.
     */
    void checkAll(SActivityBase activity, EventHandler handler) {
        List<SListViewItem> records =
                DataController.getInstance(activity).getAllRecords();
        mEventHandler = handler;
        check(records);
    }

    void check(List<SListViewItem> records) {
        if (records != null) {
            if (records.size() > 0) {
                List<String> imagesToCheck = new ArrayList<>();
                for (SListViewItem item : records) {
                    // Every list entry must be a RecordItem; any other SListViewItem subtype would
                    // throw ClassCastException on this cast.
                    RecordItem recordItem = (RecordItem) item;
                    if (recordItem != null) {
                        Record record = recordItem.record;
                        if (record != null) {
                            String parsedPath = parse(record.imageUri);
                            // A null or empty parse result marks the URI for checking; otherwise
                            // the record's URI is rewritten in place to the parsed path.
                            if ((parsedPath == null)
                                    || parsedPath.isEmpty()) {
                                imagesToCheck.add(record.imageUri);
                            } else {
                                record.imageUri = parsedPath;
                            }
                        }
                    }
                }
                // When nothing needs checking, onResult is called directly with the empty list so
                // the handler still gets onDone; an empty records list returns earlier and never
                // calls it.
                if (imagesToCheck.size() <= 0) {
                    onResult(imagesToCheck);
                } else {
                    start(imagesToCheck);
                }
            }
        }
    }

    void check(Record record) {
        if (record != null) {
            if ((record.imageUri != null)
                    && (!record.imageUri.isEmpty())) {
                log("check " + record.imageUri);
                String parsedPath = parse(record.imageUri);
                // Here only a null parse result starts a check; any other result, an empty one
                // included, replaces record.imageUri.
                if (parsedPath == null) {
                    List<String> imagesToCheck = new ArrayList<>();
                    imagesToCheck.add(record.imageUri);
                    start(imagesToCheck);
                } else {
                    record.imageUri = parsedPath;
                }
            }
        }
    }

    @Override
    protected void onResult(List<String> imageToCheck) {
        log("onResult " + imageToCheck.size());
        if (mEventHandler != null) {
            mEventHandler.onDone();
        }
    }

    private static void log(String msg) {
    }
}
