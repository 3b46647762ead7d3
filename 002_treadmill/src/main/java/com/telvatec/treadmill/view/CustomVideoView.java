package com.telvatec.treadmill.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The scenario video view of PlayScenario (play_scenario layout).
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
