// Stand-in for the Facebook SDK's LoginManager: a plain sign-in. logIn grants a token valid for
// 60 days at once, with no dialog; logOut clears it.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.Date;
import java.util.UUID;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logIn(Activity activity) {
        AccessToken.setCurrentAccessToken(new AccessToken("stub-" + UUID.randomUUID(),
                new Date(System.currentTimeMillis() + 60L * 24 * 60 * 60 * 1000)));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
