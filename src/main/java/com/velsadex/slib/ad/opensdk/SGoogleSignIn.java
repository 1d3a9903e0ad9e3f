/*
 * Signs in with Google through Jetpack Credential Manager, reached only through the static
 * signInCb. onStart must run first to create the shared CredentialManager; until it does, signIn
 * and logout do nothing. signIn chooses a client id from the app's group id and requests a Sign in
 * with Google credential on a new single-thread executor. handleSignInResult turns the response
 * into an SSignIn record, and handleSignInFailure turns an error into an error code. Both post the
 * caller's callback through SHandler. logout clears the stored credential state and only logs the
 * outcome.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.velsadex.slib.account.SSignIn;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class SGoogleSignIn {
    private static final String TAG = "SGoogleSignIn";
    private static final boolean DEBUG = false;

    /**
     * Set only by onStart; while it is null, signIn and logout return without doing anything.
     */
    private static CredentialManager sCm;

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Every GetCredentialException is reported as -2001, with an empty message if e is null.
     */
    private static void handleSignInFailure(GetCredentialException e, SSignIn.FailCallback callback) {
        log("GetCredentialException: " + e);
        // The callback is posted through SHandler instead of being run on the credential executor
        // thread that delivered the error.
        new SHandler().post(
                () -> {
                    if (callback != null) {
                        callback.onFail(-2001, e != null ? e.getMessage() : "");
                    }
                });
    }

    /**
     * Failure codes: -2003 when the credential is not a CustomCredential, -2002 when it is custom
     * but not a Google ID token. In both cases fail gets "no account info".
     */
    private static void handleSignInResult(GetCredentialResponse result,
                                           SSignIn.DoneCallback done,
                                           SSignIn.FailCallback fail) {
        log("handleSignInResult");
        String type = "gg";
        Credential cred = result.getCredential();
        if (!(cred instanceof CustomCredential)) {
            log("Unexpected type of credential");
            new SHandler().post(
                    () -> {
                        if (fail != null) {
                            fail.onFail(-2003, "no account info");
                        }
                    }
            );
            return;
        }
        if (!cred.getType().equals(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)) {
            log("Unexpected type of credential");
            new SHandler().post(
                    () -> {
                        if (fail != null) {
                            fail.onFail(-2002, "no account info");
                        }
                    }
            );
            return;
        }
        log("handleSignInResult->GoogleIdTokenCredential");

        Bundle data = cred.getData();
        // Parses the credential bundle into its Google ID token fields.
        GoogleIdTokenCredential googleId = GoogleIdTokenCredential.createFrom(data);
        Uri profilePictureUri = googleId.getProfilePictureUri();
        String name = googleId.getDisplayName();
        // This id is stored as the email and also serves as the fallback siid when no sub claim
        // can be read.
        String id = googleId.getId();

        String avatar = "";
        if (profilePictureUri != null) {
            avatar = profilePictureUri.toString();
        }

        String personId = "";
        String idToken = googleId.getIdToken();
        log("GoogleIdTokenCredential idToken received");
        // Worked example: for a payload of {"sub":"123"}, indexOf finds the quote before sub, and
        // adding 5 lands just past its closing quote. The next quote opens the value, so start
        // points at 1 and end at the closing quote, giving 123.
        try {
            // the "sub" claim of the JWT payload is the stable account id
            String payload = new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8);
            log("GoogleIdTokenCredential payload: " + payload);
            int index = payload.indexOf("\"sub\"") + 5;
            log("GoogleIdTokenCredential index of sub: " + index);
            int start = payload.indexOf("\"", index) + 1;
            log("GoogleIdTokenCredential start: " + start);
            int end = payload.indexOf("\"", start);
            log("GoogleIdTokenCredential end: " + end);
            personId = payload.substring(start, end);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        log("GoogleIdTokenCredential personId: " + personId);
        if (personId.isEmpty()) {
            personId = id;
        }
        log("GoogleIdTokenCredential id: " + personId);

        SSignIn info = new SSignIn();
        info.type = type;
        info.siid = personId;
        // The record always gets the fixed string "unknown" as its token; the ID token is not
        // passed on.
        info.sitoken = "unknown";
        info.uname = name;
        info.email = id;
        info.avatar = avatar;
        // Only done is called on success; fail is not touched.
        new SHandler().post(
                () -> {
                    if (done != null) {
                        done.onDone(info);
                    }
                }
        );
    }

    /**
     * Needs both onStart to have run and a non-null activity, although the activity is not passed
     * to the clear request.
     */
    private static void logout(SActivityBase a) {
        if (sCm != null) {
            if (a != null) {
                log("clearCredentialStateAsync");
                sCm.clearCredentialStateAsync(new ClearCredentialStateRequest(),
                        new CancellationSignal(),
                        Executors.newSingleThreadExecutor(),
                        new CredentialManagerCallback<Void, ClearCredentialException>() {
                            @Override
                            public void onError(@NonNull ClearCredentialException e) {
                                log("ClearCredentialException: " + e);
                            }

                            @Override
                            public void onResult(Void result) {
                                log("clearCredentialStateAsync done.");
                            }
                        }
                );
            }
        }
    }

    /**
     * Each call replaces any earlier manager, so later sign-ins use the most recent context's
     * manager.
     */
    private static void onStart(Context context) {
        sCm = CredentialManager.create(context);
    }

    /**
     * Group ids 1, 2 and 3 map to client ids; any other group, or a null activity, yields an empty
     * string. signIn then returns without calling done or fail.
     */
    private static String getClientId(SActivityBase a) {
        String ret = "";
        if (a == null) {
            return ret;
        }
        String groupId = SAppInfo.getGroupId(a);
        switch (groupId) {
            case "1":
                ret = "YOUR_GOOGLE_CLIENT_ID_1.apps.googleusercontent.com";
                break;
            case "2":
                ret = "YOUR_GOOGLE_CLIENT_ID_2.apps.googleusercontent.com";
                break;
            case "3":
                ret = "YOUR_GOOGLE_CLIENT_ID_3.apps.googleusercontent.com";
                break;
        }
        return ret;
    }

    private static void signIn(SActivityBase a, SSignIn.DoneCallback done, SSignIn.FailCallback fail) {
        if (sCm != null) {
            if (a != null) {
                String clientId = getClientId(a);
                if (clientId.isEmpty()) return;

                GetSignInWithGoogleOption g = new GetSignInWithGoogleOption.Builder(clientId)
                        .build();

                GetCredentialRequest request = new GetCredentialRequest.Builder()
                        .addCredentialOption(g)
                        .build();

                log("getCredentialAsync");
                // The result or error arrives on the new executor's thread and is handed straight
                // to the matching handler.
                sCm.getCredentialAsync(
                        a,
                        request,
                        new CancellationSignal(),
                        Executors.newSingleThreadExecutor(),
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse result) {
                                handleSignInResult(result, done, fail);
                            }

                            @Override
                            public void onError(@NonNull GetCredentialException e) {
                                handleSignInFailure(e, fail);
                            }
                        });
            }
        }
    }

    /**
     * This is the only public entry point. Each method forwards to the private static method of
     * the same name, so all of them share sCm.
     */
    public static SSignIn.SignInCb signInCb = new SSignIn.SignInCb() {
        @Override
        public void logout(SActivityBase a) {
            SGoogleSignIn.logout(a);
        }

        @Override
        public void onStart(Context context) {
            SGoogleSignIn.onStart(context);
        }

        @Override
        public void signIn(SActivityBase a, SSignIn.DoneCallback done, SSignIn.FailCallback fail) {
            SGoogleSignIn.signIn(a, done, fail);
        }
    };
}
