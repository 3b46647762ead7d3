/*
 * Shows a floating panel of live workout figures, plus a small arrow button added directly to the
 * WindowManager that slides the panel down out of sight or back up. The figures come from
 * Treadmill's static getters each time a local broadcast on the refresh action arrives, and its
 * integer "command" extra picks a full refresh, a reset to zeros, or a pulse, step or unit update.
 * The one-argument constructor runs init, which stores the screen width and panel height in static
 * fields, and then createFoldView, which uses those values to place the button. During the slide
 * animation the button's window y follows the panel's top margin. Tapping the panel sends a
 * broadcast while the treadmill is running, or opens the pause window when it is paused.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.RuningUtil;

import java.util.Locale;

public class SportDataFloatView extends FrameLayout {
    /**
     * Shared by all instances and set in init from a dimension resource; it is both the panel's
     * slide distance and the base height of the fold button.
     */
    public static int viewHeight;
    /**
     * Full screen width in pixels, not the panel's own width; used to centre the fold button.
     */
    public static int viewWidth;

    private TextView tvTime;
    private TextView tvDistance;
    private TextView tvCalories;
    private TextView tvSpeed;
    private TextView tvIncline;
    private TextView tvPulse;
    private TextView tvSteps;
    private View vSportdata;
    /**
     * Panel container whose topMargin is animated, so the panel slides inside this view.
     */
    private View Root;

    private ImageView vFold;
    private ImageView vvFold;
    /**
     * Refers to the same ImageView as vFold; it is the view that is added to, moved in and removed
     * from the WindowManager.
     */
    private View FoldRoot;

    private WindowManager windowManager;

    /**
     * Raw screen coordinates of the last touch-down and the current finger position, plus the
     * offset of the finger inside the button; together they give the drag position and the tap
     * test.
     */
    private float xDownInScreen;
    private float yDownInScreen;
    private float xInScreen;
    private float yInScreen;
    private float xInView;
    private float yInView;

    /**
     * Target fold state: true while the panel is shown or sliding in. Only the one-argument
     * constructor sets it to true.
     */
    private boolean bShow;
    /**
     * Gates whether a tap on the paused panel opens the pause window; changed through
     * setShowPauseDialog.
     */
    private boolean mShowPauseDialog = true;

    /**
     * Window layout of the fold button: drags change x, and the slide animation changes y.
     */
    WindowManager.LayoutParams WindowParams;

    /**
     * init must run before createFoldView, because createFoldView reads viewWidth and viewHeight
     * to place the button.
     */
    public SportDataFloatView(Context context) {
        super(context);
        init();
        bShow = true;
        createFoldView();
    }

    public SportDataFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SportDataFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        windowManager.getDefaultDisplay().getSize(outSize);

        viewWidth = outSize.x;
        viewHeight = getContext().getResources().getDimensionPixelSize(R.dimen.float_sportdata_height);

        inflate(getContext(), R.layout.float_sport_data_xgz, this);
        tvTime = findViewById(R.id.Time);
        tvDistance = findViewById(R.id.Distance);
        tvCalories = findViewById(R.id.Calories);
        tvSpeed = findViewById(R.id.Speed);
        tvIncline = findViewById(R.id.Incline);
        tvPulse = findViewById(R.id.Pulse);

        tvSteps = findViewById(R.id.Step);

        Root = findViewById(R.id.sportdata);
        // When steps are hidden, the step cell's parent is removed and the visible children are
        // re-striped. The counter i only advances on visible children, so stripes keep alternating
        // across gaps: children A, B (gone), C give A the darker colour and C the lighter one.
        if (AppConfig.NoShowStep) {
            ((View) tvSteps.getParent()).setVisibility(View.GONE);
            int i = 0;
            if (Root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) Root;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View vv = vg.getChildAt(j);
                    if (vv.getVisibility() == View.VISIBLE) {
                        if (i % 2 == 0) {
                            vv.setBackgroundColor(Color.rgb(24, 24, 58));
                        } else {
                            vv.setBackgroundColor(Color.rgb(39, 39, 71));
                        }
                        i++;
                    }
                }
            }
        }


        // Only the imperial labels are set here; metric text comes from the layout, while
        // updateUnit sets both.
        if (GlobleConfig.ImperialUnit) {
            ((TextView) findViewById(R.id.tvDistanceUnit)).setText("mi");
            ((TextView) findViewById(R.id.tvSpeedUnit)).setText("mi/h");
        }


        Root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While running, a tap broadcasts value 20; while paused, it opens the pause
                // window if allowed. In any other state, a tap does nothing.
                if (Treadmill.isTreadmillRunning()) {
                    Intent intent = new Intent();
                    intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                    intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 20);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                } else if (mShowPauseDialog && Treadmill.getStatus() == Treadmill.PAUSE) {
                    FloatWindowManager.createPauseWindow(getContext());
                }
            }
        });

        // Fills the panel at once when a session is already running or paused, instead of showing
        // layout defaults until the next broadcast.
        if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
            updateSportData();
        }

    }

    /**
     * Slides the panel over 500 ms by animating Root's topMargin. It returns early when already in
     * the requested state, so repeated calls don't restart the slide. bShow is set before the
     * animation starts, so onAnimationEnd reads the final target.
     */
    public void Show(boolean show) {
        if (bShow == show)
            return;

        bShow = show;

        ValueAnimator valueAnimator;
        if (show) {
            // Showing animates the margin from viewHeight down to 0, so the panel rises into view;
            // hiding runs from 0 to viewHeight.
            valueAnimator = ValueAnimator.ofInt(viewHeight, 0);
        } else {
            valueAnimator = ValueAnimator.ofInt(0, viewHeight);
        }

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();

                LayoutParams ll = (LayoutParams) (Root.getLayoutParams());
                ll.topMargin = value;
                Root.setLayoutParams(ll);

                // Keeps the button riding on the panel's top edge. With viewHeight 120, a margin
                // of 0 gives y 126, just above the shown panel under bottom gravity, and a margin
                // of 120 gives y 6.
                WindowParams.y = viewHeight + 6 - value;
                windowManager.updateViewLayout(vFold, WindowParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After hiding, the arrow points up and the whole view turns invisible. After
                // showing, the arrow points down and the button is re-centred, because it may have
                // been dragged while the panel was folded.
                if (!bShow) {
                    vFold.setImageResource(R.drawable.ic_sportdata_uparrow);
                    SportDataFloatView.super.setVisibility(View.INVISIBLE);
                } else {
                    vFold.setImageResource(R.drawable.ic_sportdata_downarrow);
                    toCenterPosition();
                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The view is made visible before the animation starts, so a panel sliding in can be seen;
        // when hiding, it stays visible until onAnimationEnd.
        super.setVisibility(View.VISIBLE);
        valueAnimator.setRepeatCount(0);
        valueAnimator.setDuration(500);
        valueAnimator.start();

    }

    /**
     * Resets the figures to zero, using the same decimal counts as the live display; the unit
     * labels are left unchanged.
     */
    public void clearDisplay() {
        tvTime.setText("00:00");
        tvCalories.setText("0.0");
        tvDistance.setText("0.00");
        tvSpeed.setText("0.0");
        tvIncline.setText("0");
        tvPulse.setText("0");
        tvSteps.setText("0");

    }

    /**
     * Reads GlobleConfig.ImperialUnit at call time, so command 4 can switch units in either
     * direction.
     */
    private void updateUnit() {
        TextView tvDistanceUnit = findViewById(R.id.tvDistanceUnit);
        TextView tvSpeedUnit = findViewById(R.id.tvSpeedUnit);
        if (GlobleConfig.ImperialUnit) {
            tvDistanceUnit.setText("mi");
            tvSpeedUnit.setText("mi/h");
        } else {
            tvDistanceUnit.setText("km");
            tvSpeedUnit.setText("km/h");
        }
    }


    /**
     * Pulls every figure from Treadmill. Calories lose their decimal above 9999.9.
     */
    public void updateSportData() {
        tvTime.setText(RuningUtil.secToTime(Treadmill.getTime()));
        double tt = Treadmill.getCalories();
        if (tt > 9999.9) {
            tvCalories.setText(RuningUtil.floatFormat(tt, 0));
        } else {
            tvCalories.setText(RuningUtil.floatFormat(tt, 1));
        }
        //获取专业版距离
        if (AppConfig.UseELIGA) {
            // The raw pro distance is divided by 100000; for example, 250000 gives 2.5, which
            // falls in the two-decimal branch.
            tt = Treadmill.getDistancePro() / 100000f;
        } else {
            tt = Treadmill.getDistance();
        }
        // Above 9999.9 no decimal is shown, above 999.99 one decimal, otherwise two.
        if (tt > 9999.9) {
            tvDistance.setText(RuningUtil.floatFormat(tt, 0));
        } else if (tt > 999.99) {
            tvDistance.setText(RuningUtil.floatFormat(tt, 1));
        } else {
            tvDistance.setText(RuningUtil.floatFormat(tt, 2));
        }
        // Speed is divided by 10, so 65 is shown as 6.5.
        tvSpeed.setText(RuningUtil.floatFormat(Treadmill.getSpeed() / 10f, 1));

        if (AppConfig.InclineHaveDecimal) {
            // With decimals enabled, the incline value is halved and shown with one decimal (7
            // becomes "3.5"); otherwise the raw integer is shown.
            tvIncline.setText(String.format(Locale.US, "%.1f", Treadmill.getIncline() / 2f));
        } else {
            tvIncline.setText("" + Treadmill.getIncline());
        }
        tvPulse.setText("" + Treadmill.getPulse());
        //获取专业版步数
        if (AppConfig.UseELIGA) {
            tvSteps.setText("" + Treadmill.getStepsPro());
        } else {
            tvSteps.setText("" + Treadmill.getSteps());
        }
    }

    /**
     * Same as updateSportData, but it always uses the pro distance and pro steps whatever UseELIGA
     * says; it is reached through command 9.
     */
    private void updateSportDataPro() {
        tvTime.setText(RuningUtil.secToTime(Treadmill.getTime()));
        double tt = Treadmill.getCalories();
        if (tt > 9999.9) {
            tvCalories.setText(RuningUtil.floatFormat(tt, 0));
        } else {
            tvCalories.setText(RuningUtil.floatFormat(tt, 1));
        }
        //获取专业版距离
        tt = Treadmill.getDistancePro() / 100000f;
        if (tt > 9999.9) {
            tvDistance.setText(RuningUtil.floatFormat(tt, 0));
        } else if (tt > 999.99) {
            tvDistance.setText(RuningUtil.floatFormat(tt, 1));
        } else {
            tvDistance.setText(RuningUtil.floatFormat(tt, 2));
        }
        tvSpeed.setText(RuningUtil.floatFormat(Treadmill.getSpeed() / 10f, 1));
        if (AppConfig.InclineHaveDecimal) {
            tvIncline.setText(String.format(Locale.US, "%.1f", Treadmill.getIncline() / 2f));
        } else {
            tvIncline.setText("" + Treadmill.getIncline());
        }
        tvPulse.setText("" + Treadmill.getPulse());
        //获取专业版步数
        tvSteps.setText("" + Treadmill.getStepsPro());
    }

    public void updatePulse() {
        tvPulse.setText("" + Treadmill.getPulse());
    }

    public void updateStep() {
        // When UseELIGA is set, step-only updates are ignored, and steps change only through a
        // full refresh.
        if (!AppConfig.UseELIGA) {
            tvSteps.setText("" + Treadmill.getSteps());
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing command extra defaults to 0, which gives a full refresh; unknown values
            // fall to default and are ignored.
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 0:
                    updateSportData();
                    break;
                case 1:
                    clearDisplay();
                    break;
                case 2:
                    updatePulse();
                    break;
                case 3:
                    updateStep();
                    break;
                case 4:
                    updateUnit();
                    break;
                case 9:
                    updateSportDataPro();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvatec.treadmill.action.REFLASH_SPORTDATA");
        // Registered on attach and unregistered on detach, so refresh broadcasts only reach a view
        // that is on screen.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
        Log.d("SportDataFloatView", "onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        // Detaching the panel also removes the separate fold-button window; an exception, such as
        // one for a button that was never added, is swallowed.
        try {
            windowManager.removeView(FoldRoot);
        } catch (Exception e) {
        }
        Log.d("SportDataFloatView", "onDetachedFromWindow");
    }

    public void setShowPauseDialog(boolean show) {
        mShowPauseDialog = show;
    }

    /**
     * Builds a 90×60 px arrow button as its own overlay anchored bottom-left. On a 1280 px wide
     * screen, x = (1280 − 90) / 2 = 595 centres it, and y = viewHeight + 6 sits it just above the
     * shown panel. Not focusable and not touch-modal, so touches outside it reach the windows
     * behind.
     */
    private void createFoldView() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);


        WindowParams = new WindowManager.LayoutParams();

        WindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowParams.format = PixelFormat.TRANSLUCENT;
        WindowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        WindowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;

        WindowParams.width = 90;
        WindowParams.height = 60;
        WindowParams.x = (viewWidth - 90) / 2;
        WindowParams.y = viewHeight + 6;

        ImageView im = new ImageView(getContext());
        vFold = im;
        FoldRoot = vFold;

        vFold.setBackgroundColor(Color.argb(128, 0, 0, 0));
        vFold.setScaleType(ImageView.ScaleType.CENTER);
        vFold.setImageResource(R.drawable.ic_sportdata_downarrow);
        vFold.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Show(!bShow);
            }
        });

        // The listener returns false while the panel is shown, leaving taps to the click listener,
        // which folds it. While the panel is folded, the listener consumes every event and handles
        // taps itself.
        vFold.setOnTouchListener(touchListener);

        try {
            // If adding the window fails, the error is swallowed and no button appears; later
            // layout updates are also wrapped in try blocks.
            windowManager.addView(FoldRoot, WindowParams);
        } catch (Exception e) {

        }

    }

    // Drags the fold button horizontally while the panel is hidden; a tap shows the panel again
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (bShow) return false;
            xInScreen = event.getRawX();
            yInScreen = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    xInView = event.getX();
                    yInView = event.getY();
                    xDownInScreen = event.getRawX();
                    yDownInScreen = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    xInScreen = event.getRawX();
                    yInScreen = event.getRawY();
                    updateViewPosition();
                    break;
                case MotionEvent.ACTION_UP:
                    float xx, yy;
                    // Absolute movement on each axis since touch-down; under 3 px on both axes
                    // counts as a tap and unfolds the panel.
                    if (xDownInScreen > xInScreen) {
                        xx = xDownInScreen - xInScreen;
                    } else {
                        xx = xInScreen - xDownInScreen;
                    }
                    if (yDownInScreen > yInScreen) {
                        yy = yDownInScreen - yInScreen;
                    } else {
                        yy = yInScreen - yDownInScreen;
                    }
                    if (xx < 3 && yy < 3) {
                        Show(true);
                    } else {
                        updateViewPosition();
                    }
                    break;
            }
            return true;
        }
    };

    private void updateViewPosition() {
        // Only x follows the finger, so y stays tied to the panel slide. Subtracting the touch
        // offset keeps the grabbed point under the finger: a finger at 400 that grabbed the button
        // 30 px in gives x 370.
        WindowParams.x = (int) (xInScreen - xInView);
        try {
            windowManager.updateViewLayout(FoldRoot, WindowParams);
        } catch (Exception e) {

        }
    }

    private void toCenterPosition() {
        WindowParams.x = (viewWidth - 90) / 2;
        try {
            windowManager.updateViewLayout(FoldRoot, WindowParams);
        } catch (Exception e) {

        }
    }

    /**
     * Applies the current fold state without animation. If shown, the panel gets margin 0 and is
     * visible; if folded, it gets margin viewHeight and is invisible, while the button is visible
     * in both cases. Hiding makes both the panel and the button GONE.
     */
    public void showSportDataWindow(boolean show) {
        if (show) {
            if (bShow) {
                LayoutParams ll = (LayoutParams) (Root.getLayoutParams());
                ll.topMargin = 0;
                Root.setLayoutParams(ll);

                super.setVisibility(View.VISIBLE);
            } else {
                LayoutParams ll = (LayoutParams) (Root.getLayoutParams());
                ll.topMargin = viewHeight;
                Root.setLayoutParams(ll);

                super.setVisibility(View.INVISIBLE);
            }
            FoldRoot.setVisibility(View.VISIBLE);
            try {
                WindowParams.flags =
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                windowManager.updateViewLayout(FoldRoot, WindowParams);
            } catch (Exception e) {

            }


        } else {
            super.setVisibility(View.GONE);
            FoldRoot.setVisibility(View.GONE);
            try {
                WindowParams.flags =
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                windowManager.updateViewLayout(FoldRoot, WindowParams);
            } catch (Exception e) {

            }
        }
        Log.d("SportDataFloatView", "setVisibility");
    }

}
