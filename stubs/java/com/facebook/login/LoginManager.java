// Stand-in for Facebook Login (sign-in services are not rebuilt): the same e-mail dialog as the
// Google Sign-In stand-in.
package com.facebook.login;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logIn(Activity activity, GoogleSignIn.OnSignIn callback) {
        GoogleSignIn.askEmail(activity, "Facebook", callback);
    }
}
