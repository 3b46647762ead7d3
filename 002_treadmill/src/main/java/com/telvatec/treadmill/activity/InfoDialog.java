/*
 * Shows a full-screen message dialog with an optional title, a text and one or two buttons. The
 * setters only store text and listeners, and initView reads them in onCreate, so they must be
 * called before the dialog is first shown. A button click calls that button's listener, if one is
 * set, and then dismisses the dialog.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvatec.treadmill.R;

public class InfoDialog extends Dialog implements View.OnClickListener {
    Context mContext;
    private String mTitleText;

    /**
     * Uses the FolderDialog style when no theme is given.
     */
    public InfoDialog(Context context) {
        super(context, R.style.FolderDialog);
    }

    public InfoDialog(Context context, int theme) {
        super(context, theme);
    }

    protected InfoDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_info);
        // Hides the navigation and status bars, keeps the screen on while the dialog is shown, and
        // uses the system alert window type.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        getWindow().setWindowAnimations(R.style.Dialog_left_Style);//添加动画

        initView();
    }

    private TextView mTitle, mMsg, mOK, mCancel;
    private String mNegativeButtonText, mPositiveButtonText, mContentText;
    private OnClickListener mNegativeButtonListener, mPositiveButtonListener;

    private void initView() {
        mTitle = findViewById(R.id.tvTitle);
        // A null or empty title hides both the title and its divider.
        if (mTitleText == null || mTitleText.isEmpty()) {
            mTitle.setVisibility(View.GONE);
            findViewById(R.id.divider1).setVisibility(View.GONE);
        } else {
            mTitle.setText(mTitleText);
        }
        mMsg = findViewById(R.id.tvContent);
        mMsg.setText(mContentText);

        mOK = findViewById(R.id.btnOK);
        // btnOK carries the negative text, falls back to R.string.sure when none is set, and is
        // always visible.
        if (mNegativeButtonText == null || mNegativeButtonText.isEmpty()) {
            mNegativeButtonText = getContext().getString(R.string.sure);
        }
        mOK.setText(mNegativeButtonText);
        mOK.setOnClickListener(this);

        mCancel = findViewById(R.id.btnCancel);
        // btnCancel is shown only when positive text was set, and only then gets a click listener.
        if (mPositiveButtonText == null || mPositiveButtonText.isEmpty()) {
            mCancel.setVisibility(View.GONE);
        } else {
            mCancel.setVisibility(View.VISIBLE);
            mCancel.setText(mPositiveButtonText);
            mCancel.setOnClickListener(this);
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOK:
                // btnOK reports BUTTON_NEGATIVE and btnCancel reports BUTTON_POSITIVE, matching
                // the setter each button's text came from.
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(this, BUTTON_NEGATIVE);
                }
                break;
            case R.id.btnCancel:
                if (mPositiveButtonListener != null) {
                    mPositiveButtonListener.onClick(this, BUTTON_POSITIVE);
                }
                break;
        }
        // Runs after every click, even when no listener is set.
        dismiss();
    }

    public void setTitle(String title) {
        mTitleText = title;
    }

    @Override
    public void setTitle(int textId) {
        mTitleText = getContext().getString(textId);
    }

    public void setMessage(int textId) {
        mContentText = getContext().getString(textId);
    }

    public void setMessage(String msg) {
        mContentText = msg;
    }

    public void setNegativeButton(int textId, final OnClickListener listener) {
        // The text is resolved from the resource when this is called, not when the dialog is
        // shown.
        mNegativeButtonText = getContext().getString(textId);
        mNegativeButtonListener = listener;
    }

    public void setPositiveButton(int textId, final OnClickListener listener) {
        mPositiveButtonText = getContext().getString(textId);
        mPositiveButtonListener = listener;
    }

}
