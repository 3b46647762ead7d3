/*
 * Shows a 3-2-1-GO countdown in an ImageView, shrinking each image to 30% of its size about its
 * centre over one second. The one-argument constructor runs the whole sequence itself, moving to
 * the next image each time the scale animation ends. setCountDownNum instead shows one step per
 * call and leaves moving on to the caller. Progress goes out as local broadcasts on one
 * FLOAT_WINDOW action: value 101 with the shown number as param for each step, and value 100 when
 * the countdown is done.
 */
package com.telvatec.treadmill.FLoatWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;

@SuppressLint("ViewConstructor")
public class CountDownFloatView extends LinearLayout {

    //记录倒计时当前数字
    private int countDown;
    private Context mContext;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Holds the scale animation. The listener restarts this set for each step after the first.
     */
    private AnimationSet mAnimationSet;
    private View view;

    public CountDownFloatView(Context context) {
        super(context);
        mContext = context;
        view = new ImageView(context);
        addView(view);
        // Chained sequence: 4 shows three (param 3), 3 shows two (param 2), 2 shows one (param 1),
        // 1 shows GO (param 0), then 0 hides the view and sends value 100.
        mAnimationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.3f, 1f, 0.3f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(1000);//执行时间 1s
        mAnimationSet.addAnimation(scaleAnimation);
        countDown = 4;
        view.setBackgroundResource(R.drawable.ready_three);
        view.startAnimation(scaleAnimation);
        // Announces the first image, three, right away. Each later step is announced from the
        // listener.
        send321GO(3);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                countDown--;
                // countDown has already been decremented, so the image is one step ahead of the
                // number: 3 picks ready_two.
                if (countDown >= 1) {
                    int resID = 0;
                    resID = (countDown == 3) ? R.drawable.ready_two : resID;
                    resID = (countDown == 2) ? R.drawable.ready_one : resID;
                    resID = (countDown == 1) ? R.drawable.ready_go : resID;
                    view.setBackgroundResource(resID);
                    view.startAnimation(mAnimationSet);
                    // Sends the number now shown: countDown 3 shows two and sends 2, and GO sends
                    // 0.
                    send321GO(countDown - 1);
                } else {
                    // Hidden rather than removed, so the owner of the window decides when to take
                    // it down after receiving value 100.
                    view.setVisibility(INVISIBLE);
                    Intent intent=new Intent();
                    intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                    intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",100);
                    LocalBroadcastManager.getInstance(CountDownFloatView.this.getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void send321GO(int count) {
        // Only 0..3 are sent, which covers three, two, one and GO (0).
        if (count < 0 || count > 3) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 101);
        intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.param", count);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @SuppressLint("ViewConstructor")
    public CountDownFloatView(Context context,int count, final int mode) {
        super(context);
        mContext = context;
        view = new ImageView(context);
        addView(view);
        setCountDownNum(count, mode);
    }

    /**
     * Shows a single image and one shrink animation. Each call builds a new set and listener, so
     * the caller must call again for every step.
     */
    public void setCountDownNum(int count, final int mode) {
        countDown = count;

        mAnimationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.3f, 1f, 0.3f,
                Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(1000);//执行时间 1s
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // In mode 1 the finish broadcast goes out when the step showing one (countDown 1)
                // ends, not after GO. Other modes never send value 100 from here.
                if (mode == 1 && countDown == 1) {
                    view.setVisibility(INVISIBLE);
                    Intent intent=new Intent();
                    intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
                    intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",100);
                    LocalBroadcastManager.getInstance(CountDownFloatView.this.getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimationSet.addAnimation(scaleAnimation);

        // Maps 0 to GO and 3 to three. Any other count leaves resID at 0, which clears the
        // background.
        int resID = 0;
        resID = (countDown == 0) ? R.drawable.ready_go : resID;
        resID = (countDown == 1) ? R.drawable.ready_one : resID;
        resID = (countDown == 2) ? R.drawable.ready_two : resID;
        resID = (countDown == 3) ? R.drawable.ready_three : resID;
        view.setBackgroundResource(resID);
        view.startAnimation(mAnimationSet);
    }
}
