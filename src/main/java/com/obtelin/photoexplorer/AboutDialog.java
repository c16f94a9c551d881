/*
 * Builds the About box as an AlertDialog whose message is the about_version string filled with the
 * version name of the app's own installed package; the OK button has no listener, so it just
 * closes the dialog.
 */
package com.obtelin.photoexplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The About box: the app's name and version.
 */
public class AboutDialog extends DialogFragment {

    public AboutDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty if the lookup throws, so the message still shows, only with a blank version.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
