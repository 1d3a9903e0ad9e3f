/*
 * Static helpers that drive a reusable login header and gate actions on the signed-in account. The
 * init overloads bind a tap on the header body in an activity, fragment or dialog. With no current
 * account the tap opens SLoginActivity, otherwise the account info screen. The onResume overloads
 * find the avatar, name, signature and VIP views in the same host and pass them to show, which
 * redraws them from SUsrAcc.current(), so calling them on each resume keeps the header in step
 * with login changes. checkAnonymous and verify let callers go ahead only once an anonymous or
 * real account exists.
 */
package com.velsadex.slib.account;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SLogin {
    private static final boolean DEBUG = false;

    private static final String TAG = "SLogin";

    /**
     * Parse target for the shop/ano reply, named by getParseClass in checkAnonymous; body carries
     * the anonymous id and token that are handed to SPayController.setAno.
     */
    public static class ApiAnoResp extends SHttpApi.Resp {
        public static class _Body {
            int id;
            String token;
        }

        _Body body;

        private ApiAnoResp() {}
    }

    private static void log(String m) {
        if (DEBUG) {
            Log.d(TAG, m);
        }
    }

    public interface VerifyCallback {
        void onDone();
    }

    public interface EventHandler {
        void onLoggedIn(String params);
    }

    public interface CheckAnonymousCallback {
        void done(int errCode, String errMsg);
    }

    /**
     * When the current account is not empty this reports success at once and sends no request;
     * otherwise it posts the group id and package name to shop/ano. The callback gets (0, null) on
     * success and the HTTP error code and message on failure, and nothing is called at all when
     * activity is null.
     */
    public static void checkAnonymous(SActivityBase activity, final CheckAnonymousCallback callback) {
        if (activity == null) return;
        if (!SUsrAcc.current().isEmpty()) {
            if (callback != null) callback.done(0, null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("shop/ano", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAnoResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response still ends in done(0, null), so a success report here does not
                // by itself mean setAno ran.
                if (resp != null) {
                    ApiAnoResp r = (ApiAnoResp) resp;
                    SPayController.getInstance().setAno(r.body.id, r.body.token);
                }
                if (callback != null) callback.done(0, null);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                log("onError err " + errCode + " " + errMsg);
                if (callback != null) callback.done(errCode, errMsg);
            }
        });
    }

    public static void init(final SActivityBase activity, final EventHandler eventHandler) {
        init(activity, R.drawable.img_login_head, eventHandler);
    }

    /**
     * The default avatar goes to SUsrAcc rather than being kept on the host, and the layout must
     * contain slib_login_lay_body or findViewById returns null before the listener is set.
     */
    public static void init(final SActivityBase activity, int defAvatarResId, final EventHandler eventHandler) {
        if (activity == null) return;
        SUsrAcc.setDefAvatar(defAvatarResId);
        // The account state is read at tap time, not at init, so one listener serves both the
        // logged-out and logged-in states.
        activity.findViewById(R.id.slib_login_lay_body).setOnClickListener(v -> {
            if (SUsrAcc.current().isEmpty()) {
                SLoginActivity.startActivityForResult(activity, eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult(activity);
            }
        });
    }

    public static void init(final SFragment fragment, final EventHandler eventHandler) {
        init(fragment, R.drawable.img_login_head, eventHandler);
    }

    /**
     * The fragment's host activity must be an SActivityBase, because the tap handler casts
     * getActivity() and the cast fails otherwise.
     */
    public static void init(final SFragment fragment, int defAvatarResId, final EventHandler eventHandler) {
        if (fragment == null) return;
        SUsrAcc.setDefAvatar(defAvatarResId);
        fragment.findViewById(R.id.slib_login_lay_body).setOnClickListener(v -> {
            if (SUsrAcc.current().isEmpty()) {
                SLoginActivity.startActivityForResult((SActivityBase)fragment.getActivity(), eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult((SActivityBase)fragment.getActivity());
            }
        });
    }

    /**
     * dialog supplies the SActivityBase used to launch screens, while win is where the header view
     * is looked up; both must be non-null or nothing is bound.
     */
    public static void init(final SDialogBase dialog, final Dialog win,
                            int defAvatarResId, final EventHandler eventHandler) {
        if (dialog == null || win == null) return;
        SUsrAcc.setDefAvatar(defAvatarResId);
        win.findViewById(R.id.slib_login_lay_body).setOnClickListener(v -> {
            if (SUsrAcc.current().isEmpty()) {
                SLoginActivity.startActivityForResult((SActivityBase)dialog.getActivity(), eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult((SActivityBase)dialog.getActivity());
            }
        });
    }

    /**
     * Any of the four views may be missing from the layout, because show checks each one for null
     * on its own.
     */
    public static void onResume(SActivityBase activity) {
        if (activity == null) return;
        show(activity.findViewById(R.id.slib_login_iv_avatar),
                activity.findViewById(R.id.slib_login_tv_name),
                activity.findViewById(R.id.slib_login_tv_signature),
                activity.findViewById(R.id.slib_login_siv_vip));
    }

    public static void onResume(SFragment fragment) {
        if (fragment == null) return;
        show(fragment.findViewById(R.id.slib_login_iv_avatar),
                fragment.findViewById(R.id.slib_login_tv_name),
                fragment.findViewById(R.id.slib_login_tv_signature),
                fragment.findViewById(R.id.slib_login_siv_vip));
    }

    public static void onResume(Dialog win) {
        if (win == null) return;
        show(win.findViewById(R.id.slib_login_iv_avatar),
                win.findViewById(R.id.slib_login_tv_name),
                win.findViewById(R.id.slib_login_tv_signature),
                win.findViewById(R.id.slib_login_siv_vip));
    }

    /**
     * The avatar is drawn in both states, with SUsrAcc.current() choosing the image. With no
     * account, the name shows the login prompt and the signature shows the login note. With an
     * account, an empty signature is GONE so its row collapses, while a non-VIP badge is only
     * INVISIBLE and keeps its space. For example, a signed-in non-VIP user with signature "hi"
     * sees their show name, "hi" and a blank badge slot.
     */
    public static void show(ImageView iv_avatar, TextView tv_name, TextView tv_signature, ImageView iv_vip) {
        if (iv_avatar != null) {
            log("testuser userAcc.showAvatarImage");
            SUsrAcc.current().showAvatarImage(iv_avatar);
        }

        if (SUsrAcc.current().isEmpty()) {
            if (tv_name != null)
                tv_name.setText(tv_name.getContext().getString(R.string.slib_login));

            if (tv_signature != null) {
                String note = tv_signature.getContext().getString(R.string.slib_login_note);
                tv_signature.setVisibility(View.VISIBLE);
                tv_signature.setText(note);
            }

            if (iv_vip != null) {
                iv_vip.setVisibility(View.INVISIBLE);
            }
        } else {
            if (tv_name != null)
                tv_name.setText(SUsrAcc.current().getShowName());

            if (tv_signature != null) {
                String sign = SUsrAcc.current().signature;
                if (TextUtils.isEmpty(sign)) {
                    tv_signature.setVisibility(View.GONE);
                } else {
                    tv_signature.setVisibility(View.VISIBLE);
                    tv_signature.setText(sign);
                }
            }

            if (iv_vip != null) {
                if (SUsrAcc.current().isVip()) {
                    iv_vip.setVisibility(View.VISIBLE);
                } else {
                    iv_vip.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Runs callback at once when an account exists. Otherwise it opens SLoginActivity and runs
     * callback when that screen returns, whatever its result code, so callback must check
     * SUsrAcc.current() itself.
     */
    public static void verify(SActivityBase activity, final VerifyCallback callback) {
        if (activity == null) return;

        if (SUsrAcc.current().isEmpty()) {
            Intent intent = new Intent(activity, SLoginActivity.class);
            activity.startActivityForResult(intent, (resultCode, data) -> {
                if (callback != null) callback.onDone();
            });
        } else {
            if (callback != null) callback.onDone();
        }
    }
}
