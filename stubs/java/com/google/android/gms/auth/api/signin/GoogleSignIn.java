// Stand-in for Google Sign-In (sign-in services are not rebuilt): a small dialog asks for the
// account's e-mail and hands it back; an empty answer or Cancel is a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

public final class GoogleSignIn {

    public interface OnSignIn {
        void onSignedIn(String email);
    }

    public static void signIn(Activity activity, OnSignIn callback) {
        askEmail(activity, "Google", callback);
    }

    /** The dialog both sign-in stand-ins show. */
    public static void askEmail(Activity activity, String service, OnSignIn callback) {
        EditText email = new EditText(activity);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new AlertDialog.Builder(activity)
                .setTitle(service + " sign-in")
                .setView(email)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String typed = email.getText().toString().trim();
                    if (!typed.isEmpty()) callback.onSignedIn(typed);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
