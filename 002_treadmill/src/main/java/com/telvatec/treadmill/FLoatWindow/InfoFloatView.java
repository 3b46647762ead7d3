/*
 * A dialog-like panel with a title, a message, an OK button and an optional Cancel button,
 * inflated from the float_info layout. A tap on either button clears the shown flag and passes 1
 * for OK or 0 for Cancel to the registered callback. It then sends a local broadcast on the
 * float-window action with value 111. show() and isShow() only set and read a flag; putting the
 * view on screen is up to the caller.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

public class InfoFloatView extends LinearLayout implements View.OnClickListener {
    private final static String TAG="InfoFloatView";
    /**
     * These are static, so each new instance overwrites them with its TreadmillError view's
     * layout-param size, which may also be a constant such as MATCH_PARENT or WRAP_CONTENT.
     */
    public static int viewWidth;
    public static int viewHeight;

    Context mContext;
    TextView mTitle,mMsg;
    Button mOK,mCancel;
    boolean mVisiable;
    OnClickListener mOnClickListener;
    public InfoFloatView(Context context) {
        super(context);

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.float_info, this);
        View view = findViewById(R.id.TreadmillError);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;

        mTitle = findViewById(R.id.title_text);
        mMsg = findViewById(R.id.msg);
        mOK = findViewById(R.id.btn_sure);
        mOK.setOnClickListener(this);
        mCancel = findViewById(R.id.btn_cancel);
        mCancel.setOnClickListener(this);

        mVisiable = false;
        mOnClickListener = null;
    }

    public InfoFloatView(Context context,String title,String msg,boolean enCancel){
        this(context);

        mTitle.setText(title);
        mMsg.setText(msg);
        if(!enCancel)
        {
            mCancel.setVisibility(GONE);
        }
        else
        {
            mCancel.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        mVisiable = false;
        if(mOnClickListener!=null)
        {
            // The callback runs before the broadcast; only btn_sure maps to 1, so the Cancel
            // button yields 0.
            mOnClickListener.onReturn(view.getId()==R.id.btn_sure?1:0);
        }
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 111);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setMessage(String title,String msg){
        mTitle.setText(title);
        mMsg.setText(msg);
        // Each call also resets both button labels to their default strings.
        mOK.setText(R.string.sure);
        mCancel.setText(R.string.cancel);
    }

    public void enableCancel(boolean enCancel){
        if(!enCancel)
        {
            mCancel.setVisibility(GONE);
        }
        else
        {
            mCancel.setVisibility(VISIBLE);
        }
    }

    public void setOnClickCallback(OnClickListener l){
        mOnClickListener = l;
    }

    public void show(){
        // Only the flag read by isShow changes here; the view's visibility is untouched.
        mVisiable = true;
    }

    public boolean isShow(){
        return mVisiable;
    }

    public interface OnClickListener{
        void onReturn(int id);
    }
}
