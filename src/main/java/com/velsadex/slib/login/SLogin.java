/*
 * Static helpers that link a login header (body, avatar, name, signature and VIP views) inside an
 * activity, fragment or dialog to the account flow, and fill that header from the stored account.
 * init attaches a click listener that loads SUserAcc when clicked. It opens SLoginActivity when no
 * account is stored, or SAccInfoActivity otherwise. onResume reloads the account and hands the
 * header views to show. verify and checkAnonymous use the same stored-account check: verify
 * launches login when needed and reports login and VIP status, and checkAnonymous registers an
 * anonymous id and token with the server for users without an account.
 */
package com.velsadex.slib.login;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SLogin {
    private static final boolean DEBUG = false;

    private static final String TAG = "SLogin";

    private static void log(String msg) {}

    public interface EventHandler {
        void onLoggedIn(String params);
    }

    /**
     * The default avatar is set through a static SUserAcc setter, so it applies to every later
     * avatar display. The layout must contain slib_login_lay_body, because the lookup result is
     * used without a null check.
     */
    public static void init(final SActivityBase base, final int defaultAvatarRes, final EventHandler eventHandler) {
        if (base == null) {
            return;
        }

        SUserAcc.setDefAvatar(defaultAvatarRes);

        View.OnClickListener onClickListener = v -> {
            final SUserAcc userAcc = new SUserAcc();
            // The account is loaded at click time, not in init, so the listener follows logins and
            // logouts that happen after setup.
            userAcc.load();
            if (userAcc.isEmpty()) {
                SLoginActivity.startActivityForResult(base, eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult(base);
            }
        };

        View vLayBody = base.findViewById(R.id.slib_login_lay_body);
        vLayBody.setOnClickListener(onClickListener);
    }

    public static void init(SActivityBase base, final EventHandler eventHandler) {
        // Uses img_login_head as the default avatar.
        init(base, R.drawable.img_login_head, eventHandler);
    }

    public static void init(final SFragment fragment, final int defaultAvatarRes, final EventHandler eventHandler) {
        if (fragment == null) {
            return;
        }

        SUserAcc.setDefAvatar(defaultAvatarRes);

        View.OnClickListener onClickListener = v -> {
            final SUserAcc userAcc = new SUserAcc();
            userAcc.load();
            boolean empty = userAcc.isEmpty();
            // The host activity is fetched and cast to SActivityBase on each click, so the
            // fragment must be attached to such an activity at that time.
            final SActivityBase act = (SActivityBase) fragment.getActivity();
            if (empty) {
                SLoginActivity.startActivityForResult(act, eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult(act);
            }
        };

        View vLayBody = fragment.findViewById(R.id.slib_login_lay_body);
        vLayBody.setOnClickListener(onClickListener);
    }

    public static void init(SFragment fragment, EventHandler eventHandler) {
        init(fragment, R.drawable.img_login_head, eventHandler);
    }

    /**
     * Views are looked up in the Dialog, while login activities are started from dialogBase's
     * activity. A null in either argument makes the call do nothing.
     */
    public static void init(final SDialogBase dialogBase, final Dialog dialog, final int defaultAvatarRes, final EventHandler eventHandler) {
        if (dialogBase == null || dialog == null) {
            return;
        }

        SUserAcc.setDefAvatar(defaultAvatarRes);

        View.OnClickListener onClickListener = v -> {
            final SUserAcc userAcc = new SUserAcc();
            userAcc.load();
            boolean empty = userAcc.isEmpty();
            final SActivityBase act = (SActivityBase) dialogBase.getActivity();
            if (empty) {
                SLoginActivity.startActivityForResult(act, eventHandler);
            } else {
                SAccInfoActivity.startActivityForResult(act);
            }
        };

        View vLayBody = dialog.findViewById(R.id.slib_login_lay_body);
        vLayBody.setOnClickListener(onClickListener);
    }

    /**
     * Call from the host's onResume so changes made in the login or account screens show when the
     * user returns.
     */
    public static void onResume(SActivityBase base) {
        if (base == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        log("userAcc.avatar " + userAcc.avatar);

        show(userAcc,
                base.findViewById(R.id.slib_login_iv_avatar),
                base.findViewById(R.id.slib_login_tv_name),
                base.findViewById(R.id.slib_login_tv_signature),
                base.findViewById(R.id.slib_login_siv_vip));
    }

    public static void onResume(SFragment fragment) {
        if (fragment == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        log("userAcc.avatar " + userAcc.avatar);

        show(userAcc,
                fragment.findViewById(R.id.slib_login_iv_avatar),
                fragment.findViewById(R.id.slib_login_tv_name),
                fragment.findViewById(R.id.slib_login_tv_signature),
                fragment.findViewById(R.id.slib_login_siv_vip));
    }

    public static void onResume(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        log("userAcc.avatar " + userAcc.avatar);
        // Both log calls are empty, because log() has no body.
        log("dbgmark userAcc.avatar " + userAcc.avatar);

        show(userAcc,
                dialog.findViewById(R.id.slib_login_iv_avatar),
                dialog.findViewById(R.id.slib_login_tv_name),
                dialog.findViewById(R.id.slib_login_tv_signature),
                dialog.findViewById(R.id.slib_login_siv_vip));
    }

    /**
     * Each view may be null and is then skipped. A null account leaves all views untouched.
     */
    public static void show(final SUserAcc userAcc,
                            ImageView ivAvatar,
                            TextView tvName,
                            TextView tvSignature,
                            ImageView ivVip) {
        if (userAcc == null) {
            return;
        }

        if (ivAvatar != null) {
            log("dbgmark userAcc.showAvatarImage");
            userAcc.showAvatarImage(ivAvatar);
        }

        // No stored account: show the login prompt and note, and hide the VIP badge at the end of
        // the method.
        if (userAcc.isEmpty()) {
            if (tvName != null) {
                tvName.setText(tvName.getContext().getString(R.string.slib_login));
            }
            if (tvSignature != null) {
                final String login = tvSignature.getContext().getString(R.string.slib_login_note);
                tvSignature.setVisibility(View.VISIBLE);
                tvSignature.setText(login);
            }
            if (ivVip == null) {
                return;
            }
        } else {
            if (tvName != null) {
                String name = userAcc.getUname();
                // Falls back to the email address when the user name is empty.
                if (name.isEmpty()) {
                    name = userAcc.email;
                }
                tvName.setText(name);
            }

            if (tvSignature != null) {
                final String signature = userAcc.signature;
                // An empty signature removes the line with GONE instead of showing a blank row.
                if (signature.isEmpty()) {
                    tvSignature.setVisibility(View.GONE);
                } else {
                    tvSignature.setVisibility(View.VISIBLE);
                    tvSignature.setText(signature);
                }
            }
            if (ivVip == null) {
                return;
            }

            if (userAcc.isVip()) {
                ivVip.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the badge's space, so the header layout does not shift between
                // VIP and non-VIP users.
                ivVip.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Reached only for an empty account with a non-null ivVip, since both earlier branches
        // return.
        ivVip.setVisibility(View.INVISIBLE);
    }

    public interface VerifyCallback {
        void verified(boolean loggedIn, boolean vip);
    }

    /**
     * With an account stored, the callback runs at once with its VIP flag. Otherwise login is
     * launched, and only RESULT_CODE_OK counts as logged in. A null callback is allowed.
     */
    public static void verify(SActivityBase activity, final VerifyCallback callback) {
        if (activity == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isEmpty()) {
            activity.startActivityForResult(new Intent(activity,
                    SLoginActivity.class), (resultCode, data) -> {
                if (resultCode == SActivityBase.RESULT_CODE_OK) {
                    if (callback != null) {
                        // Reload, because a successful login has just stored a new account that
                        // the earlier userAcc does not hold.
                        final SUserAcc loggedInAcc = new SUserAcc();
                        loggedInAcc.load();
                        callback.verified(true, loggedInAcc.isVip());
                    }
                } else {
                    if (callback != null) {
                        callback.verified(false, false);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.verified(true, userAcc.isVip());
            }
        }
    }

    /**
     * SHttpApi fills this type from the class returned by getParseClass; body carries the
     * anonymous id and token.
     */
    public static class ApiAnoResp extends SHttpApi.Resp {
        public static class _Body {
            int id;
            String token;
        }

        _Body body;

        private ApiAnoResp() {}
    }

    public interface CheckAnonymousCallback {
        void done(int errCode, String errMsg);
    }

    /**
     * A network request is made only when no account is stored. It posts the group id and package
     * name to "shop/ano" and stores the returned id and token in SPayController. With an account
     * stored, the callback gets 0 and null right away.
     */
    public static void checkAnonymous(final SActivityBase base, final CheckAnonymousCallback callback) {
        if (base == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.isEmpty()) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("gid", SAppInfo.getGroupId(base));
            params.put("pkg", base.getApplicationInfo().packageName);

            base.httpApi.post("shop/ano", params, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return ApiAnoResp.class;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    SLogin.log("onDone resp ");
                    // A null response skips storing but still reports 0 to the callback.
                    if (resp != null) {
                        final ApiAnoResp anoResp = (ApiAnoResp) resp;
                        SPayController.getInstance().setAno(anoResp.body.id, anoResp.body.token);
                    }
                    if (callback != null) {
                        callback.done(0, null);
                    }
                }

                @Override
                public void onError(int err, String message) {
                    SLogin.log("onError err " + err + " " + message);
                    if (callback != null) {
                        // Server and network errors are passed through unchanged, as the error
                        // code and message.
                        callback.done(err, message);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.done(0, null);
            }
        }
    }
}
