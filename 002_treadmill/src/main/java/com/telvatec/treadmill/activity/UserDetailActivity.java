/*
 * Shows the profile held in Utility.PERSON: nickname, gender, height, weight, interest, signature,
 * birthday and photo. A click opens a dialog saying that profile editing is done on the phone.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.view.RoundImageView;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        TextView nickname_text = findViewById(R.id.nickname_text);
        nickname_text.setText(Utility.PERSON.getNickname());
        TextView sex_text = findViewById(R.id.sex_text);
        TextView height_text = findViewById(R.id.height_text);
        TextView weight_text = findViewById(R.id.weight_text);
        TextView interest_text = findViewById(R.id.interest_text);
        String strEvery = Utility.PERSON.getInterest();
        // The stored interest is a decimal string used as an index into the interest_name array; a
        // non-numeric value makes Integer.valueOf throw.
        interest_text.setText(getResources().getStringArray(R.array.interest_name)[Integer.valueOf(strEvery)]);
        TextView signature_text = findViewById(R.id.signature_text);
        signature_text.setText(Utility.PERSON.getSignature());
        TextView brithday_text = findViewById(R.id.brithday_text);
        brithday_text.setText(Utility.PERSON.getBirthday());
        // Height and weight always carry fixed cm and kg labels.
        height_text.setText(Utility.PERSON.getHeight() + " cm");
        weight_text.setText(Utility.PERSON.getWeight() + " kg");
        RoundImageView userphoto = findViewById(R.id.userphoto);
        userphoto.setImageBitmap(Utility.PERSON.getPhoto_bitmap());

        //根据性别显示性别文字
        if (Utility.PERSON.getGender().equals("0")) {
            // Gender "0" shows male; any other value, including an empty string, shows female.
            sex_text.setText(R.string.male);
        } else {
            sex_text.setText(R.string.female);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog cannot be cancelled, so only the confirm button closes it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.edit_in_phone)
                .setCancelable(false)
                .setPositiveButton(R.string.sure,null)
                .show();
        // These flags hide the navigation and status bars for the dialog's window, with sticky
        // immersive behavior.
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
