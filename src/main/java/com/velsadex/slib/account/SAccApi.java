/*
 * Client-side account operations: each public method fills a small parameter object, posts it to a
 * fixed server path through one shared SApi, and reports back through DoneCallback and
 * SApi.FailCallback. Nothing is sent until enable has created that SApi. Before then the request
 * methods send nothing and call no callback, though logout and signOut still sign out of Wechat or
 * Google. Replies that describe an account are decoded with Gson into SUsrAcc and saved, and only
 * in save's callback are they merged into SUsrAcc.current() before the caller is told. Sign-in
 * methods merge with copy, while refresh and check-in merge with update and skip saving when
 * usrAcc.isCurrent() is false.
 */
package com.velsadex.slib.account;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.platform.SApi;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SText;

import java.io.File;

public class SAccApi {
    private static final String TAG = "SAccApi";
    private final static boolean DEBUG = false;
    private static SAccApi sInstance = null;

    private SAccApi() {}

    /**
     * Lazily creates the single instance on first call; the constructor is private, so this is the
     * only way to get one.
     */
    public static SAccApi getInstance() {
        if (sInstance == null) {
            sInstance = new SAccApi();
        }
        return sInstance;
    }

    /**
     * Created by the first successful enable and never replaced; null means the client is not
     * enabled yet, and every request method checks it first.
     */
    private SApi mApi;
    /**
     * Build number read from the activity together with mApi in enable, and sent as ver by login
     * and signIn.
     */
    private int mBn;

    /**
     * A null or empty domain or a null activity is ignored; once mApi exists, later calls change
     * nothing, so the domain cannot be switched afterwards.
     */
    public void enable(String domain, SActivityBase activity) {
        if (domain == null || domain.isEmpty() || activity == null) return;

        if (mApi == null) {
            mApi = new SApi(activity, domain);
            mBn = SAppInfo.getBuildNumber(activity);
        }
    }

    /**
     * Writes to logcat only when DEBUG is true; with DEBUG false every call is a no-op, so the
     * emails and reply bodies passed in below are not written anywhere.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * 邮箱注册请求
     */
    public static class RegisterParams extends SApi.PostParams {
        String email;
        String pwd;
        String vcode;
        String uname;

        private RegisterParams() {
        }
    }

    public void register(String email, String pwd, String vcode, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        RegisterParams params = new RegisterParams();
        params.email = email;
        params.pwd = pwd;
        params.vcode = vcode;
        // The user name is derived from the email address by SText rather than taken from the
        // caller.
        params.uname = SText.getNameFromEmailAddr(email);
        // Registration only needs the reply to arrive; its body is not read and no account is
        // saved here.
        mApi.spost("groups/reg", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 登录请求
     */
    public static class LoginParams extends SApi.PostParams {
        final String dev = "cell";
        int ver;
        String email;
        String pwd;

        private LoginParams() {
        }
    }

    public void login(String email, String pwd, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        log("email " + email);
        LoginParams params = new LoginParams();
        params.email = email;
        params.pwd = pwd;
        params.ver = mBn;
        mApi.spost("groups/lgi", params, (json) -> {
            log("Json: " + json);
            // Gson gives null for a null or empty reply; that case is reported as -1002 and resp
            // is not called.
            SUsrAcc usrAcc = new Gson().fromJson(json, SUsrAcc.class);
            if (usrAcc == null) {
                if (err != null) {
                    err.onFail(-1002, "result json decode failed");
                }
            } else {
                log("usrAcc.id " + usrAcc.id);
                // The account is persisted first and copied into SUsrAcc.current() only in save's
                // callback, so resp runs after both have happened.
                usrAcc.save(() -> {
                    SUsrAcc.current().copy(usrAcc);
                    if (resp != null) {
                        resp.onDone();
                    }
                });
            }
        }, err);
    }

    /**
     * 请求登出
     */
    public void logout(SActivityBase activity) {
        // Third-party sign-out runs before the mApi check, so it happens even when the client was
        // never enabled.
        logout3rdParty(activity);

        if (mApi == null) return;

        SApi.IPostParams params = new SApi.IPostParams();
        // The server call has no callbacks, and the local account is logged out right away without
        // waiting for its reply.
        mApi.ipost("groups/lgo", params, null, null);
        SUsrAcc.current().logout();
    }

    private void logout3rdParty(SActivityBase activity) {
        // Only the "wx" and "gg" sign-in types need a third-party logout; any other type matches
        // no case and nothing happens.
        switch (SUsrAcc.current().type) {
            case "wx":
                SWechat.getInstance().logout();
                break;
            case "gg":
                SGoogle.logout(activity);
                break;
        }
    }

    /**
     * 获取邮箱验证码请求
     */
    public static class GetVcodeParams extends SApi.IPostParams {
        String email;
        String usage;

        private GetVcodeParams() {
        }
    }

    public void getVcode(String email, boolean forSignIn, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        GetVcodeParams params = new GetVcodeParams();
        params.email = email;
        // forSignIn picks the purpose of the code: true sends usage "login", false sends
        // "register".
        if (forSignIn) {
            params.usage = "login";
        } else {
            params.usage = "register";
        }

        mApi.ipost("groups/gvc", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 查询用户信息请求
     */
    public void updateUserInfo(final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        SApi.IPostParams params = new SApi.IPostParams();
        // Refreshes the signed-in account from the server; unlike login, a decoded reply is merged
        // with update rather than copy, and only after save completes.
        mApi.ipost("users/inf", params, (json) -> {
            log("Json: " + json);
            log("[SUsrAcc] json: " + json);
            SUsrAcc usrAcc = new Gson().fromJson(json, SUsrAcc.class);
            if (usrAcc == null) {
                if (err != null) {
                    err.onFail(-1002, "result json decode failed");
                }
            } else if (!usrAcc.isCurrent()) {
                // Signed out (or in anew) while the request ran: the late reply is not saved.
                if (resp != null) {
                    resp.onDone();
                }
            } else {
                log("usrAcc.id " + usrAcc.id);
                usrAcc.save(() -> {
                    SUsrAcc.current().update(usrAcc);
                    if (resp != null) {
                        resp.onDone();
                    }
                });
            }
        }, err);
    }

    /**
     * 邮箱验证码请求
     */
    public static class VcodeParams extends SApi.IPostParams {
        String vcode;

        private VcodeParams() {}
    }

    /**
     * 邮箱验证请求
     */
    public void verifyEmail(String vcode, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        VcodeParams params = new VcodeParams();
        params.vcode = vcode;
        mApi.ipost("users/vml", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 修改用户信息请求参数
     */
    public static class SetUserInfoParams extends SApi.IPostParams {
        String uname;
        int gender;
        long birthday;
        String signature;

        private SetUserInfoParams() {
        }
    }

    public void setUserInfo(final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        // Returns without calling either callback when no account is signed in.
        if (SUsrAcc.current().isEmpty()) return;

        SetUserInfoParams params = new SetUserInfoParams();

        // Sends the values currently held in SUsrAcc.current(), so callers change that object
        // first and then call this; the reply body is ignored and nothing is saved locally.
        params.uname = SUsrAcc.current().uname;
        params.gender = SUsrAcc.current().gender;
        params.birthday = SUsrAcc.current().birthday;
        params.signature = SUsrAcc.current().signature;

        mApi.ipost("users/sif", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 修改邮箱请求参数
     */
    public static class ModifyEmailParams extends SApi.IPostParams {
        String email;
        String vcode;

        private ModifyEmailParams() {
        }
    }

    public void modifyEmail(String email, String vcode, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        ModifyEmailParams params = new ModifyEmailParams();
        params.email = email;
        params.vcode = vcode;
        // The reply body is ignored; the email held in the local account is not changed by this
        // method.
        mApi.ipost("users/mml", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 修改密码请求参数
     */
    public static class SetPasswordParams extends SApi.IPostParams {
        String email;
        String pwd;
        String vcode;

        private SetPasswordParams() {
        }
    }

    public void setPassword(String email, String pwd, String vcode, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        SetPasswordParams params = new SetPasswordParams();
        params.email = email;
        params.pwd = pwd;
        params.vcode = vcode;

        mApi.ipost("users/psw", params, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 上传个人头像
     */
    public static class AvatarResp {
        /**
         * Decoded from the avatar upload reply: the account id it applies to and the new avatar
         * URL.
         */
        long id;
        String url;

        private AvatarResp() {
        }
    }

    public void uploadAvatar(String path, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        SApi.IPostParams params = new SApi.IPostParams();
        // The file at path is sent along with the empty parameters through the four-argument
        // ipost.
        mApi.ipost("users/avt", params, path, (json) -> {
            boolean failed = true;
            AvatarResp avatarResp = new Gson().fromJson(json, AvatarResp.class);
            if (avatarResp != null) {
                // The upload counts only if the reply names the current account's id; e.g. a reply
                // with id 7 while account 9 is current leaves the avatar unchanged and is reported
                // as failed.
                if (avatarResp.id == SUsrAcc.current().id) {
                    failed = false;
                    // The new URL is written into the current account and saved; resp runs in
                    // save's callback.
                    SUsrAcc.current().avatar = avatarResp.url;
                    SUsrAcc.current().save(() -> {
                        if (resp != null) {
                            resp.onDone();
                        }
                    });
                }
            }

            // Deletes the local file for every reply that reaches this callback, whether the
            // upload counted or not, before any failure is reported.
            clearUpFile(path);

            if (failed) {
                if (err != null) {
                    // On failure (reply not decoded, or for another id) the error callback gets
                    // ERR_UPLOAD_FAILED with an empty message.
                    err.onFail(SHttpApi.ERR_UPLOAD_FAILED, "");
                }
            }
        }, err);
    }

    /**
     * Deletes only when path names an existing regular file; a null path is ignored, and an
     * exception or a false result from delete is only logged.
     */
    private static void clearUpFile(String path) {
        if (path == null) return;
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

    /**
     * 信源注册或登录请求参数
     */
    public static class SignInParams extends SApi.PostParams {
        final String dev = "cell";
        String avatar;
        String email;
        String siid;
        String sitoken;
        String type;
        String uname;
        int gender;
        int ver;

        private SignInParams() {
        }
    }

    public void signIn(SSignIn si, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null || si == null) return;

        SignInParams params = new SignInParams();
        params.siid = si.siid;
        params.sitoken = si.sitoken;
        params.type = si.type;
        // Optional profile fields are copied only when non-empty, so an empty name, avatar or
        // email stays null in the request.
        if (si.uname != null && !si.uname.isEmpty()) {
            params.uname = si.uname;
        }
        if (si.avatar != null && !si.avatar.isEmpty()) {
            params.avatar = si.avatar;
        }
        params.gender = si.gender;
        if (si.email != null && !si.email.isEmpty()) {
            params.email = si.email;
        }
        params.ver = mBn;

        // Same reply handling as login: decode to SUsrAcc, report -1002 when Gson gives null,
        // otherwise save and then copy into the current account before resp.
        mApi.spost("groups/sgi", params, (json) -> {
            log("json: " + json);
            SUsrAcc usrAcc = new Gson().fromJson(json, SUsrAcc.class);
            if (usrAcc == null) {
                if (err != null) {
                    err.onFail(-1002, "result json decode failed");
                }
            } else {
                log("usrAcc.id " + usrAcc.id);
                usrAcc.save(() -> {
                    SUsrAcc.current().copy(usrAcc);
                    if (resp != null) {
                        resp.onDone();
                    }
                });
            }
        }, err);
    }

    /**
     * 信源登出请求参数
     */
    public static class SignOutParams extends SApi.IPostParams {
        String siid;
        String type;

        private SignOutParams() {
        }
    }

    public void signOut(SActivityBase activity) {
        logout3rdParty(activity);

        if (mApi == null) return;

        SignOutParams params = new SignOutParams();
        // siid and type are read before the local logout below, so the request carries the values
        // of the account that is signing out.
        params.siid = SUsrAcc.current().siid;
        params.type = SUsrAcc.current().type;

        mApi.ipost("groups/sgo", params, null, null);
        SUsrAcc.current().logout();
    }

    /**
     * 请求远程控制
     */
    public static class RmtCmdParams extends SApi.IPostParams {
        String email;
        String vcode;
        String cmd;
        String phr;

        private RmtCmdParams() {
        }
    }

    public static class RmtCmdResp {
        String result;

        private RmtCmdResp() {
        }
    }

    /**
     * salt is never sent; it only serves to check the reply.
     */
    public void rmtCmd(String email, String vcode, String cmd, String phr, String salt, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        RmtCmdParams params = new RmtCmdParams();
        params.email = email;
        params.vcode = vcode;
        params.cmd = cmd;
        params.phr = phr;

        mApi.ipost("groups/cmd", params, (json) -> {
            RmtCmdResp resultInfo = new Gson().fromJson(json, RmtCmdResp.class);
            // The server must answer with the SEncryption.md5 of phr, salt and cmd joined in that
            // order; e.g. phr "a", salt "b" and cmd "run" hash "abrun". A missing or different
            // result is reported as -3 with an empty message and resp is not called.
            String md5Ret = SEncryption.md5(phr + salt + cmd);
            if ((resultInfo == null) || !md5Ret.equals(resultInfo.result)) {
                if (err != null) {
                    err.onFail(-3, "");
                }
                return;
            }
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 修改服务器参数
     */
    public static class SetParamsParams extends SApi.IPostParams {
        String params;

        private SetParamsParams() {
        }
    }

    public void setParams(String params, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        SetParamsParams reqParams = new SetParamsParams();
        reqParams.params = params;

        // The string is sent as given in the params field; the reply body is ignored.
        mApi.ipost("groups/spm", reqParams, (json) -> {
            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 执行登记
     */

    public interface CheckInCallback {
        /**
         * score receives 0 for every outcome except a failed request, where it carries the failure
         * code.
         */
        void onDone(int score);
    }

    public void checkIn(CheckInCallback callback) {
        if (mApi == null) {
            return;
        }

        // With no signed-in account the server is not asked and callback gets 0 at once.
        if (SUsrAcc.current().isEmpty()) {
            if (callback != null) {
                callback.onDone(0);
            }
            return;
        }

        SApi.IPostParams params = new SApi.IPostParams();
        mApi.ipost("groups/ckn", params, json -> {
            SUsrAcc usrAcc = new Gson().fromJson(json, SUsrAcc.class);
            // A reply that arrives after sign out, or for another token, is not saved.
            if (usrAcc != null && usrAcc.isCurrent()) {
                log("usrAcc.id " + usrAcc.id);
                usrAcc.save(() -> {
                    SUsrAcc.current().update(usrAcc);
                    if (callback != null) {
                        callback.onDone(0);
                    }
                });
            } else {
                if (callback != null) {
                    callback.onDone(0);
                }
            }
        }, (code, msg) -> {
            if (callback != null) {
                callback.onDone(code);
            }
        });
    }

    /**
     * 注销用户
     */

    public void cancellation(String vcode, final DoneCallback resp, SApi.FailCallback err) {
        if (mApi == null) return;

        VcodeParams params = new VcodeParams();
        params.vcode = vcode;
        mApi.ipost("users/ccl", params, (json) -> {
            // The local account is cancelled only after the server accepts the request, and before
            // resp runs.
            SUsrAcc.current().cancellation();

            if (resp != null) {
                resp.onDone();
            }
        }, err);
    }

    /**
     * 事件处理器
     */
    public interface EventHandler {

        void onDone(String args);

        void onError(int code, String errMsg);
    }

    /**
     * Success signal with no payload; failures go through SApi.FailCallback instead.
     */
    public interface DoneCallback {
        void onDone();
    }
}
