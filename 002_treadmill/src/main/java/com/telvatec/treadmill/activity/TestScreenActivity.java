/*
 * Turns on the system pointer_location setting for a touch-screen test and hides the time and
 * Wi-Fi overlay after 1.5 s. Once the window has focus, it fills the image view with a white
 * bitmap crossed by two gray diagonals. onDestroy reverses each step: it writes pointer_location
 * back to 0, cancels the hide runnable if it has not run yet, and shows the overlay again.
 */
package com.telvatec.treadmill.activity;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;

public class TestScreenActivity extends BaseActivity {
    private static final String TAG = "TestScreenActivity";
    private ImageView img;
    private Canvas canvas;
    private Bitmap mBitmap;
    private Paint paint;
    private Paint paintLine;
    /**
     * Main-thread handler; the hide runnable is kept in mHideTimeBar so onDestroy can cancel it.
     */
    private final Handler mHandler = new Handler();
    private Runnable mHideTimeBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testscreen);

        img = findViewById(R.id.screen);

        // 隐藏顶部时间栏，延迟1.5s执行
        mHandler.postDelayed(mHideTimeBar = new Runnable() {
            @Override
            public void run() {
                FloatWindowManager.ShowTimeWifiWindowAlways(false);
            }
        }, 1500);

        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ContentResolver resolver = getContentResolver();
        // Writing the value alone does not reach observers; notifyChange on the setting's URI lets
        // listeners of pointer_location pick up the change.
        Settings.System.putInt(getContentResolver(), "pointer_location", 1);
        final Uri POINTER_LOCATION_URI =
                Settings.System.getUriFor("pointer_location");
        resolver.notifyChange(POINTER_LOCATION_URI, null);
    }

    private void showImage() {
        // This runs from onWindowFocusChanged because before layout the view reports 0 by 0, and
        // Bitmap.createBitmap rejects a zero size.
        int width = img.getWidth();
        int hight = img.getHeight();
        Log.d(TAG,"width="+width);
        mBitmap = Bitmap.createBitmap(width, hight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(mBitmap);

        // 填充画布颜色
        canvas.drawColor(Color.WHITE);

        paint = new Paint();

        // 画线画笔
        paintLine = new Paint();
        paintLine.setColor(Color.BLUE);
        paintLine.setStrokeWidth(1);

        // 设置画笔的宽度
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);

        // 将一个位图按照矩阵bitmap的坐标映射进这个画布
        canvas.drawBitmap(mBitmap, new Matrix(), paint);

        paint.setColor(Color.GRAY);
        // The lines run corner to corner, so on an 800 by 480 view they go from (0,0) to (800,480)
        // and from (800,0) to (0,480), crossing at the center.
        canvas.drawLine(0,0,width,hight,paint);
        canvas.drawLine(width,0,0,hight,paint);

        img.setImageBitmap(mBitmap);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can be gained more than once, and each gain builds a new bitmap at the view's
        // current size.
        if (hasFocus) {
            showImage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Settings.System.putInt(getContentResolver(), "pointer_location", 0);
        final Uri POINTER_LOCATION_URI =
                Settings.System.getUriFor("pointer_location");
        getContentResolver().notifyChange(POINTER_LOCATION_URI, null);
        // The hide runnable is cancelled before the overlay is shown, so a runnable still pending
        // cannot hide it again after this point.
        mHandler.removeCallbacks(mHideTimeBar);
        FloatWindowManager.ShowTimeWifiWindowAlways(true);

    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }

}
