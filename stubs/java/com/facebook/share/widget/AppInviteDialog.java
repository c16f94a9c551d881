// Stand-in for the Facebook SDK's AppInviteDialog: show() starts the invite for a result (an
// Intent with the action ACTION and REQUEST_CODE); that result, handed by the activity to
// CallbackManager.onActivityResult, reaches the registered callback: onSuccess on RESULT_OK,
// onCancel otherwise.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final String ACTION = "com.facebook.stub.APP_INVITE";
    public static final int REQUEST_CODE = 0xface;

    public static final class Result {
    }

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent content) {
        Intent intent = new Intent(ACTION)
                .putExtra("applink_url", content.getApplinkUrl())
                .putExtra("preview_image_url", content.getPreviewImageUrl());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK)
                    callback.onSuccess(new Result());
                else
                    callback.onCancel();
            }
        });
    }
}
