/*
 * Records, per colour mode, which colours and images child views should take, and applies them
 * when a mode is chosen. Helper stores ColorfulItem entries keyed by view ID, mode, type and
 * parent ID. updateColorfulMode looks up each matching ID and sets a background, text colour,
 * image or switcher side. Entries with a non-zero parent ID are handed to that parent view, which
 * must implement this interface, and applied through it.
 */
package com.velsadex.slib.activity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public interface SColorfulModeInterface {
    enum ColorfulType {
        BG_COLOR, BG_IMAGE, TEXT_COLOR, IMAGE, IMAGE_SIDE_A, IMAGE_SIDE_B
    }

    /**
     * One setting. Id is the target view, Mode the mode it belongs to, and Value a colour or
     * resource ID depending on Type. ParentId is the owning view, or 0 for the top level.
     */
    class ColorfulItem {
        int Id;
        int Mode;
        ColorfulType Type;
        int Value;
        int ParentId = 0;
    }

     class Helper {
        static final boolean DEBUG = false;
        private static final String TAG = "SColorfulModeInterface";

        private static void log(String msg) {
            if (DEBUG) Log.i(TAG, "--->" + msg);
        }

        private final ArrayList<ColorfulItem> mColorfulItemList = new ArrayList<>();

        public Helper() {
            mColorfulItemList.clear();
        }

        public void addColorfulItem(int id, int mode, ColorfulType type, int value) {
            addColorfulItem(id, mode, type, value, 0);
        }

        /**
         * An entry with the same id, mode, type and parentId gets its value replaced instead of a
         * duplicate being added, so the last call wins.
         */
        void addColorfulItem(int id, int mode, ColorfulType type, int value, int parentId) {
            int pos = findColorfulItem(id, mode, type, parentId);
            if (pos < 0) {
                ColorfulItem item = new ColorfulItem();
                item.Id = id;
                item.Mode = mode;
                item.Type = type;
                item.Value = value;
                item.ParentId = parentId;
                mColorfulItemList.add(item);
            } else {
                ColorfulItem item = mColorfulItemList.get(pos);
                item.Value = value;
                item.ParentId = parentId;
            }
        }

        public void removeColorfulItem(int id, int mode, ColorfulType type, int parentId) {
            int pos = findColorfulItem(id, mode, type, parentId);
            if (pos >= 0) mColorfulItemList.remove(pos);
        }

        /**
         * Linear search matching all four key fields; returns -1 when no entry matches.
         */
        private int findColorfulItem(int id, int mode, ColorfulType type, int parentId) {
            for (int i = 0; i< mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Id == id && item.Mode == mode && item.Type == type && item.ParentId == parentId) return i;
            }
            return -1;
        }

        /**
         * Applies the items of the given mode to the children of the given view.
         */
        public void updateColorfulMode(View view, int mode) {
            for (int i = 0; i< mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Mode == mode) updateColorfulModeItem(view, item.Id, item.Type, item.Value);
            }
        }

        void updateColorfulMode(SActivityBase activity, int mode) {
            log("main updateColorfulMode " + mColorfulItemList.size());
            List<SColorfulModeInterface> extraViewList = new ArrayList<>();
            for (int i = 0; i< mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Mode == mode) {
                    // Nested entries are registered again on their parent under the same mode and
                    // value, and that parent applies them after this loop. Each parent is
                    // collected once, so it updates only once. The lookup result is typed as
                    // SColorfulModeInterface, so the ParentId view must implement it.
                    if (item.ParentId != 0) {
                        SColorfulModeInterface extraView = activity.findViewById(item.ParentId);
                        if (extraView != null) {
                            if (!extraViewList.contains(extraView)) extraViewList.add(extraView);
                            extraView.addColorfulItem(item.Id, mode, item.Type, item.Value);
                        }
                    } else {
                        updateColorfulModeItem(activity, item.Id, item.Type, item.Value);
                    }
                }
            }
            for (SColorfulModeInterface extraView :
                    extraViewList) {
                if (extraView != null) extraView.updateColorfulMode(mode);
            }
        }

        /**
         * IDs not found under the owner are skipped. IMAGE needs an ImageView and the two side
         * types an SImageSwitcher, because the view is cast without a check.
         */
        private void updateColorfulModeItem(Object owner, int id, ColorfulType type, int value) {
            View view = null;
            if (owner instanceof View) view = ((View) owner).findViewById(id);
            else if (owner instanceof SActivityBase) view = ((SActivityBase) owner).findViewById(id);
            if (view != null) {
                switch (type) {
                    case BG_COLOR:
                        view.setBackgroundColor(value);
                        break;
                    case BG_IMAGE:
                        view.setBackgroundResource(value);
                        break;
                    case TEXT_COLOR:
                        // On a container, TEXT_COLOR recolours every TextView inside it, at any
                        // depth.
                        if (view instanceof TextView) ((TextView) view).setTextColor(value);
                        else if (view instanceof ViewGroup) setVgTextColor((ViewGroup) view, value);
                        break;
                    case IMAGE:
                        ((ImageView) view).setImageResource(value);
                        break;
                    case IMAGE_SIDE_A:
                        ((SImageSwitcher) view).setSrcSideA(value);
                        break;
                    case IMAGE_SIDE_B:
                        ((SImageSwitcher) view).setSrcSideB(value);
                        break;
                }
            }
        }

        /**
         * Recurses through nested ViewGroups. Children that are neither TextView nor ViewGroup are
         * left untouched.
         */
        private void setVgTextColor(ViewGroup viewGroup, int color) {
            if (viewGroup == null) return;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View item = viewGroup.getChildAt(i);
                if (item instanceof TextView) ((TextView) item).setTextColor(color);
                else if (item instanceof ViewGroup) setVgTextColor((ViewGroup) item, color);
            }
        }
    }

    void addColorfulItem(int id, int mode, ColorfulType type, int value);

    void updateColorfulMode(int mode);
}
