/*
 * Guards the settings screen with a password. The confirm button compares the entered text with a
 * fixed string and, when AppConfig.ModifyPassword is non-empty, with that stored password. On a
 * match it opens XGZSettingActivity and finishes itself. The screen runs in immersive full screen
 * with the keyboard hidden, and tapping the text view's parent dismisses the soft keyboard.
 */
package com.telvatec.treadmill.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;

public class XGZPassActivity extends BaseActivity {

    private EditText edt_pass;
    private Button btn_sure;

    private int mClickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        edt_pass = this.findViewById(R.id.edt_pass);
        btn_sure = findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("testXGZPass", "enter onclick");
                String pass = edt_pass.getText().toString();
                // An empty stored password never matches, so while ModifyPassword is unset only
                // the fixed string opens settings. A wrong entry does nothing, and no message is
                // shown.
                if (pass.equals("MASTER_PASSWORD_PLACEHOLDER") || (!AppConfig.ModifyPassword.isEmpty() && pass.equals(AppConfig.ModifyPassword))) {
                    Log.d("testXGZPass", "start activity");
                    Intent intent = new Intent(XGZPassActivity.this, XGZSettingActivity.class);
                    startActivity(intent);
                    XGZPassActivity.this.finish(); //从历史记录中删除
                }
            }
        });

        TextView textView = this.findViewById(R.id.textView);
        View superView = (View)textView.getParent();
        superView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check if no view has focus:
                View v = getCurrentFocus();
                // The keyboard is hidden only when some view has focus, because
                // hideSoftInputFromWindow needs that view's window token.
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The field is cleared on every resume, so coming back to this screen always requires
        // typing the password again.
        edt_pass.setText("");
        edt_pass.setHint(R.string.input_password);

        mClickTimes = 0;
    }

    @Override
    public boolean canCreateSportData() {
        return false;  //不创建运动数据浮窗。
    }
}
