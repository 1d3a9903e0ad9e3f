/*
 * Wraps the account server's HTTP endpoints for email login, third-party sign-in, registration,
 * verification codes, password and email changes, profile sync, avatar upload, cancellation and
 * logout. Each static method builds a string map (most carry gid and pkg), posts it through the
 * activity's httpApi, and turns the callback into calls on the caller's EventHandler. login,
 * signIn and updateUserInfo record an epoch timestamp in SConfigsBase before posting, and their
 * success paths read it back to pass to SCoreApi.checkAccountExt. Several authenticated calls
 * react to ERR_ACCESS_DENIED by overwriting the stored account and finishing the activity instead
 * of reporting to the handler.
 */
package com.velsadex.slib.login;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class SLoginApi {
    private static final String TAG = "SLoginApi";
    private static final boolean DEBUG = false;

    public SLoginApi() {}

    /**
     * Response shape for endpoints that return a full account; the parsed SUserAcc in body is
     * saved directly as the local account.
     */
    public static class ApiUserAccInfo extends SHttpApi.Resp {
        SUserAcc body;

        private ApiUserAccInfo() {}
    }
    /**
     * Response shape for users/avatar; uploadAvatar compares body.id against the caller's account
     * id before accepting body.url.
     */
    public static class ApiAvatarInfo extends SHttpApi.Resp {
        public static class _avatarInfo {
            long id;
            String url;
        }
        _avatarInfo body;

        private ApiAvatarInfo() {}
    }
    /**
     * Response shape for products/cmd; body.result is checked against a locally computed digest,
     * not shown to the user.
     */
    public static class ApiCmdInfo extends SHttpApi.Resp {
        public static class _cmdInfo {
            String result;
        }
        _cmdInfo body;

        private ApiCmdInfo() {}
    }
    /**
     * DEBUG is a compile-time false constant, so every call here is a no-op unless that flag is
     * changed.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.v(TAG, msg);
        }
    }
    /**
     * Deletes the file only when path is non-null and names a regular file; a failed delete or any
     * exception is logged and otherwise ignored, so callers never see an error from cleanup.
     */
    private static void clearUpFile(String path) {
        if (path != null) {
            try {
                File file = new File(path);
                if (file.isFile() && file.exists()) {
                    boolean result = file.delete();
                    log("Result: " + result);
                }
            } catch (Exception e) {
                log("Exception: " + e);
            }
        }
    }
    /**
     * Callback contract for every request method here: onDone gets an endpoint-specific string
     * (often null) and onError gets the transport or server error code and text.
     */
    public interface EventHandler {
        void onDone(String param);
        void onError(int errNo, String errStr);
    }

    /**
     * Posts email and password to groups/login; on success the returned account becomes the stored
     * account and the handler receives the server's params string.
     */
    public static void login(final SActivityBase activity, String email, String pwd, final EventHandler handler) {
        log("email " + email);
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("pkg", activity.getApplicationInfo().packageName);
        // The timestamp is stored before the request so the success path can read the same value
        // back and hand it to checkAccountExt alongside the server's own timestamp.
        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);
        log("groups/login");
        activity.httpApi.post("groups/login", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response ends here without calling the handler, so the caller gets
                // neither onDone nor onError in that case.
                if (resp != null) {
                    ApiUserAccInfo info = (ApiUserAccInfo) resp;
                    log("userInfo.id " + info.body.id);
                    // The account is saved before ext and timestamp are cleared below, so the
                    // check and the save both see the server's values.
                    info.body.save();
                    String timestamp = "" + SConfigsBase.getAccountLoginTimestamp();
                    SCoreApi.checkAccountExt(activity, info.body.ext, info.body.timestamp, timestamp);
                    info.body.ext = null;
                    info.body.timestamp = 0;
                    if (handler != null) {
                        handler.onDone(info.body.params);
                    }
                }
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    handler.onError(errNo, errStr);
                }
            }
        });
    }

    /**
     * Deletes the server account identified by id and token, gated by a verification code; on
     * success the local account is cleared and saved, even if no body was parsed.
     */
    public static void cancellation(final SActivityBase activity, final SUserAcc userAcc, String vcode, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);

        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("vcode", vcode);
        activity.httpApi.post("users/cancellation", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // A null parse class means no typed body is expected; onDone only signals that the
                // request succeeded.
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                userAcc.clear();
                userAcc.save();
                if (handler != null) {
                    handler.onDone(null);
                }
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                // Access denied overwrites the stored account with a fresh SUserAcc and closes the
                // activity; the handler is not called on this path.
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc acc = new SUserAcc();
                    acc.save();
                    activity.finish();
                } else {
                    if (handler != null) {
                        handler.onError(errNo, errStr);
                    }
                }
            }
        });
    }

    /**
     * Thin pass-through so login screens can map an error code to a string resource without
     * referencing SHttpApi.
     */
    public static int getErrorMsgRes(int error) {
        return SHttpApi.getErrorMsgRes(error);
    }

    /**
     * Requests a verification code for the email; forLogin is sent as the literal text "true" or
     * "false".
     */
    public static void getVcode(final SActivityBase activity, String email, boolean forLogin, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("for_login", "" + forLogin);
        activity.httpApi.post("verifyCodes/get", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) {
                    handler.onDone(null);
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    handler.onError(errNo, errStr);
                }
            }
        });
    }

    /**
     * Loads the stored account itself, signs out of the matching third-party SDK by type ("wx"
     * goes to SWechat, "gg" to SGoogle, others skip), then notifies the server.
     */
    public static void logout(SActivityBase activity) {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        switch (userAcc.type) {
            case "wx":
                SWechat.getInstance().logout();
                break;
            case "gg":
                SGoogle.logout(activity);
                break;
        }
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);
        // The post has no callback and the local account is cleared right after it, so local
        // logout never waits for or depends on the server's answer.
        activity.httpApi.post("groups/logout", params, null);
        userAcc.clear();
        userAcc.save();
    }

    public static void modifyEmail(final SActivityBase activity, final SUserAcc userAcc, String email, String vcode, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("email", email);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/memail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) {
                    handler.onDone(null);
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc acc = new SUserAcc();
                    acc.save();
                    activity.finish();
                } else {
                    if (handler != null) {
                        handler.onError(errNo, errStr);
                    }
                }
            }
        });
    }

    /**
     * Sends a command with a phrase; success is reported only when the server's result equals
     * md5(phr + app secret + cmd), otherwise the handler gets error -3 with empty text.
     */
    public static void productCmd(final SActivityBase activity, String email, String vcode, final String cmd, final String phr, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("vcode", vcode);

        params.put("cmd", cmd);
        params.put("phr", phr);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("products/cmd", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiCmdInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (resp != null) {
                    String result = ((ApiCmdInfo)resp).body.result;
                    log("onDone resp " + result);
                    // The digest concatenates in the order phr, secret, cmd; changing that order
                    // on either side makes every reply fail the comparison.
                    String md5 = SEncryption.md5(phr + SAppInfo.getAppSecret(activity) + cmd);
                    if (handler != null) {
                        if (md5.equals(result)) {
                            handler.onDone(null);
                        } else {
                            handler.onError(-3, "");
                        }
                    }
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    handler.onError(errNo, errStr);
                }
            }
        });
    }

    /**
     * Registers with the email, password and code; uname is derived from the email address by
     * SText.getNameFromEmailAddr, not supplied by the caller.
     */
    public static void register(final SActivityBase activity, String email, String pwd, String vcode, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("uname", SText.getNameFromEmailAddr(email));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("groups/register", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) {
                    handler.onDone(null);
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    handler.onError(errNo, errStr);
                }
            }
        });
    }

    /**
     * Sets a new password for the email, authorized by the verification code rather than by id and
     * token.
     */
    public static void setPassword(final SActivityBase activity, String email, String pwd, String vcode, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("email", email);
        params.put("pwd", pwd);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/passwd", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) {
                    handler.onDone(null);
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    handler.onError(errNo, errStr);
                }
            }
        });
    }

    /**
     * Pushes the local profile fields to users/setInfo fire-and-forget: success only logs, and the
     * caller is not told of any other failure.
     */
    public static void setUserInfo(final SActivityBase activity, final SUserAcc userAcc) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);

        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("uname", userAcc.uname);
        params.put("gender", "" + userAcc.gender);
        params.put("birthday", "" + userAcc.birthday);
        params.put("signature", userAcc.signature);
        activity.httpApi.post("users/setInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                // Unlike the other access-denied branches, this clears and saves the caller's own
                // userAcc object rather than a new SUserAcc.
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    userAcc.clear();
                    userAcc.save();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Shows the message resource id in the tip view; the info argument is not used.
     */
    public static void showError(SActivityBase activity, STipTextView tv, int id, String info) {
        tv.setText(activity.getString(id));
        tv.show(1, 2000);
    }

    /**
     * Sign-in with a third-party identity; optional fields are sent only when set (non-empty
     * strings, gender above zero), and a comma-joined fingerprint of every value sent is built in
     * the same order.
     */
    public static void signIn(final SActivityBase activity, SUserAcc userAcc, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        String fingerprint = "";
        params.put("gid", SAppInfo.getGroupId(activity));
        fingerprint += SAppInfo.getGroupId(activity) + ",";
        params.put("siid", userAcc.siid);
        fingerprint += userAcc.siid + ",";
        params.put("sitoken", userAcc.sitoken);
        fingerprint += userAcc.sitoken + ",";
        params.put("type", userAcc.type);
        fingerprint += userAcc.type + ",";

        params.put("pkg", activity.getApplicationInfo().packageName);
        fingerprint += activity.getApplicationInfo().packageName + ",";
        // Example: gid "g", siid "s", sitoken "t", type "wx", pkg "p" and no optional fields give
        // the fingerprint "g,s,t,wx,p,".
        if (!userAcc.siname.isEmpty()) {
            params.put("uname", userAcc.siname);
            fingerprint += userAcc.siname + ",";
        }
        if (!userAcc.siavatar.isEmpty()) {
            params.put("avatar", userAcc.siavatar);
            fingerprint += userAcc.siavatar + ",";
        }
        if (userAcc.sigender > 0) {
            params.put("gender", "" + userAcc.sigender);
            fingerprint += userAcc.sigender + ",";
        }
        if (!userAcc.email.isEmpty()) {
            params.put("email", userAcc.email);
            fingerprint += userAcc.email + ",";
        }
        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);
        log("groups/signin");
        activity.httpApi.post("groups/signin", params, new SHttpApi.Callback() {
            // fingerprint is reassigned with += above, so it is not effectively final and cannot
            // be captured by this anonymous class; setData copies it in when the callback is
            // constructed.
            private String fingerprint = "";
            public SHttpApi.Callback setData(String data) {
                fingerprint = data;
                return this;
            }
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserAccInfo info = (ApiUserAccInfo) resp;
                    log("userInfo.id " + info.body.id);
                    log("userInfo.avatar " + info.body.avatar);
                    info.body.save();
                    String timestamp = "" + SConfigsBase.getAccountLoginTimestamp();
                    SCoreApi.checkAccountExt(activity, info.body.ext, info.body.timestamp, timestamp);
                    info.body.ext = null;
                    info.body.timestamp = 0;
                    if (handler != null) {
                        handler.onDone(info.body.params);
                    }
                }
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (handler != null) {
                    // On error the handler receives the fingerprint in the text argument instead
                    // of the server's errStr.
                    handler.onError(errNo, fingerprint);
                }
            }
        }.setData(fingerprint));
    }

    /**
     * Like logout but acts on the passed account, also sends siid, sitoken and type, and finishes
     * the activity after clearing the account locally without waiting for the server.
     */
    public static void signOut(SActivityBase activity, SUserAcc userAcc) {
        switch (userAcc.type) {
            case "wx":
                SWechat.getInstance().logout();
                break;
            case "gg":
                SGoogle.logout(activity);
                break;
        }
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("siid", userAcc.siid);
        params.put("sitoken", userAcc.sitoken);
        params.put("type", userAcc.type);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("groups/signout", params, null);
        userAcc.clear();
        userAcc.save();
        activity.finish();
    }

    /**
     * Refreshes the account from users/getInfo, stores it with saveInfo, then reloads the caller's
     * userAcc from storage so the passed object reflects the new data.
     */
    public static void updateUserInfo(final SActivityBase activity, final SUserAcc userAcc, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);

        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        int timestamp = SDateTime.getEpochTime();
        SConfigsBase.setAccountLoginTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);
        activity.httpApi.post("users/getInfo", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserAccInfo.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("updateUserInfo onDone resp ");
                ApiUserAccInfo info = (ApiUserAccInfo) resp;
                // The caller's token is set on the response body before saving, so the stored
                // record carries that token.
                info.body.token = userAcc.token;
                info.body.saveInfo();
                String timestamp = "" + SConfigsBase.getAccountLoginTimestamp();
                log("updateUserInfo onDone resp " + info.body.ext);
                log("updateUserInfo onDone resp " + info.body.timestamp);
                SCoreApi.checkAccountExt(activity, info.body.ext, info.body.timestamp, timestamp);
                info.body.ext = null;
                info.body.timestamp = 0;
                // Reloading after ext and timestamp are cleared means the caller's object is
                // filled from what saveInfo stored, not from the response object.
                userAcc.load();
                if (handler != null) {
                    handler.onDone(null);
                }
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("updateUserInfo onError err " + errNo + " " + errStr);
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc acc = new SUserAcc();
                    acc.save();
                    activity.finish();
                } else {
                    if (handler != null) {
                        handler.onError(errNo, errStr);
                    }
                }
            }
        });
    }

    /**
     * Uploads the image file at clipPath with the account credentials; onDone receives "" on
     * success or "failed" when the body is missing or its id differs from userAcc.id.
     */
    public static void uploadAvatar(final SActivityBase activity, final SUserAcc userAcc, final String clipPath, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/avatar", params, clipPath, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAvatarInfo.class;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                String errMsg = "failed";
                if (resp != null) {
                    ApiAvatarInfo avatarInfo = ((ApiAvatarInfo) resp);
                    log("avatarInfo.id " + avatarInfo.body.id);
                    // Only a response for this same account id updates and saves the avatar URL; a
                    // mismatch leaves the account unchanged.
                    if (avatarInfo.body.id == userAcc.id) {
                        userAcc.avatar = avatarInfo.body.url;
                        userAcc.save();
                        errMsg = "";
                    }
                }
                // The clip file is deleted on every onDone path, successful or not; the error path
                // leaves it in place.
                clearUpFile(clipPath);
                if (handler != null) {
                    handler.onDone(errMsg);
                }
            }
            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc acc = new SUserAcc();
                    acc.save();
                    activity.finish();
                } else {
                    if (handler != null) {
                        handler.onError(errNo, errStr);
                    }
                }
            }
        });
    }

    /**
     * Confirms the account's current email with a verification code, authenticated by id and
     * token.
     */
    public static void verifyEmail(final SActivityBase activity, final SUserAcc userAcc, String vcode, final EventHandler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("vcode", vcode);
        params.put("pkg", activity.getApplicationInfo().packageName);
        activity.httpApi.post("users/vemail", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (handler != null) {
                    handler.onDone(null);
                }
            }

            @Override
            public void onError(int errNo, String errStr) {
                log("onError err " + errNo + " " + errStr);
                if (errNo == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc acc = new SUserAcc();
                    acc.save();
                    activity.finish();
                } else {
                    if (handler != null) {
                        handler.onError(errNo, errStr);
                    }
                }
            }
        });
    }

}
