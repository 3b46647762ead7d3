package com.telvatec.treadmill.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.telvatec.treadmill.R;

/**
 * One waiting dialog shown while a request runs.
 */
public class RequestDialog {
    private static ProgressDialog mDialog;

    public static void showRequestDialog(Context context, String message) {
        closeDialog();
        mDialog = new ProgressDialog(context, R.style.waiting_dialog);
        mDialog.setCancelable(false);
        mDialog.setMessage(message);
        mDialog.show();
    }

    public static void closeDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
