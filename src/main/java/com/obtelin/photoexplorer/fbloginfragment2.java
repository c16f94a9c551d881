/*
 * Signs the user in or out with one button and shows labels that match the current access token.
 * onAttach tells the hosting MainActivity that the Me section is shown. onCreateView inflates the
 * layout, keeps the label and button, and wires the click. updateView reads the token again each
 * time it runs, so it must not be called before onCreateView has set both views.
 */
package com.obtelin.photoexplorer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

/**
 * The Me / login screen: one button signs in with Facebook when there is no valid token and signs
 * out when there is one.
 */
public class fbloginfragment2 extends Fragment {

    private TextView mText;
    private Button mButton;

    public static fbloginfragment2 newInstance() {
        return new fbloginfragment2();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change.
     */
    public fbloginfragment2() {
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast assumes the host is MainActivity; any other activity throws ClassCastException
        // here.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(MainActivity.SEL_TYPE_ME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mText = (TextView) rootView.findViewById(R.id.login_text);
        mButton = (Button) rootView.findViewById(R.id.login_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is checked at click time, so the same button logs out when a token is
                // valid and logs in otherwise.
                if (isLoggedIn())
                    LoginManager.getInstance().logOut();
                else
                    LoginManager.getInstance().logIn(getActivity());
                // The labels are refreshed from the token as it stands right after the call.
                updateView();
            }
        });
        updateView();
        return rootView;
    }

    private static boolean isLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A token that is present but expired counts as signed out, so the button then offers to
        // log in again.
        return token != null && !token.isExpired();
    }

    private void updateView() {
        boolean loggedIn = isLoggedIn();
        mText.setText(loggedIn ? R.string.login_text_signed_in : R.string.login_text_signed_out);
        mButton.setText(loggedIn ? R.string.login_button_logout : R.string.login_button_login);
    }
}
