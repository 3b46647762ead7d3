/*
 * Guards FactoryActivity: it opens that screen and finishes itself when the typed text equals a
 * password read once at creation, or through a tap counter on the title. Each time the screen
 * comes back, onResume clears the field and the counter. A tap on the title's parent hides the
 * soft keyboard.
 */
package com.telvatec.treadmill.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvatec.treadmill.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class PassActivity extends BaseActivity {

    private EditText edt_pass;
    private Button btn_sure;
    private int mClickTimes = 0;
    /**
     * Fallback value, replaced in onCreate by whatever readPassword returns.
     */
    private String Password = "<factory-password>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Password = readPassword();
        edt_pass=findViewById(R.id.edt_pass);
        btn_sure=findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive match. A wrong entry does nothing and leaves the typed
                // text in place.
                if(edt_pass.getText().toString().equals(Password)){
                    Intent intent = new Intent(PassActivity.this,FactoryActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        TextView textViuew = findViewById(R.id.textView);
        mClickTimes = 0;
        // tapping the title 8 times also opens the factory screen
        textViuew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickTimes++;
                if(mClickTimes>=8){
                    mClickTimes=0;
                    Intent intent = new Intent(PassActivity.this,FactoryActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // The title's parent serves as the background tap area for dismissing the keyboard.
        View bgView = (View) textViuew.getParent();
        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    /**
     * Answers BaseActivity's hook with false for this screen.
     */
    @Override
    public boolean canCreateSportData() {
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Resetting here means a partial entry or tap count never carries over after the screen
        // returns.
        edt_pass.setText("");
        edt_pass.setHint(R.string.input_password);
        mClickTimes = 0;
    }

    /**
     * Takes the trimmed first line of /system/etc/pw. A missing file or an empty first line keeps
     * the fallback. A line of only spaces trims to empty and also falls back.
     */
    private String readPassword(){
        String passwd="<factory-password>";
        try {
            File f = new File("/system/etc/pw");
            BufferedReader b = new BufferedReader(new FileReader(f));
            String readline = b.readLine();
            if(readline!=null && !readline.isEmpty()) {
                passwd = readline.trim();
            }
            if(passwd.isEmpty()){
                passwd = "<factory-password>";
            }
            b.close();
        }catch (Exception e){}
        return passwd;
    }
}
