/*
 * Guards ProjectSettingActivity behind a code typed into edt_pass, with a second way in through
 * eight taps on the title text. Either way starts the settings screen and finishes this one.
 * onResume empties the field and resets the tap counter on every return, and tapping the root view
 * hides the soft keyboard.
 */
package com.telvatec.treadmill.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;

public class VerifyActivity extends BaseActivity implements View.OnClickListener{
    private EditText edt_pass;
    /**
     * Counts taps on the title; it is reset in onCreate, in onResume and on reaching eight, so
     * taps never carry over between visits.
     */
    private int mClickTimes = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        edt_pass = findViewById(R.id.tv_value);
        findViewById(R.id.btn_sure).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.border);
        // The field l is set when the instance is built, before onCreate runs, so it is already
        // assigned here even though it is declared further down.
        findViewById(R.id.root).setOnClickListener(l);
        TextView tv = findViewById(R.id.textView);
        mClickTimes = 0;
        // Eight taps on the title open the project settings directly
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickTimes++;
                if (mClickTimes >= 8){
                    mClickTimes = 0;
                    Intent intent = new Intent(VerifyActivity.this, ProjectSettingActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });
    }


    private final View.OnClickListener l = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //隐藏软键盘
                manager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

        }
    };

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btn_return ||
                i == R.id.btn_home ){
            finish();
        } else if (i == R.id.btn_sure){
            // The typed text is compared with a fixed code, ignoring case; on a mismatch nothing
            // happens and the field keeps its text.
            if (edt_pass.getText().toString().equalsIgnoreCase("2197215")){
                Intent intent = new Intent(VerifyActivity.this, ProjectSettingActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        edt_pass.setText("");
        edt_pass.setHint(R.string.input_password);
        edt_pass.requestFocus();
        mClickTimes = 0;
        // Both float windows stay removed while this screen is in front.
        FloatWindowManager.removeTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
    }
}
