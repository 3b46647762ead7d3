/*
 * Switch preference that uses its own switch layout and reacts only to the embedded switch, not to
 * clicks on the row. Each bind copies the on/off texts and the stored checked state into the
 * widget. It then routes toggles through the preference's change listener, which can veto them.
 */
package com.telvatec.treadmill.util;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.telvatec.treadmill.R;

public class HftSwitchPreference extends SwitchPreference {

    public HftSwitchPreference(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.hft_switch);
    }

    public HftSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.hft_switch);
    }

    public HftSwitchPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.hft_switch);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Together with the empty onClick, this makes the switch widget the only control that
        // changes the value.
        view.setClickable(false);
        Switch sw = view.findViewById(R.id.hft_switch);
        if (sw != null) {
            sw.setTextOn(getSwitchTextOn());
            sw.setTextOff(getSwitchTextOff());
            // Resyncs the widget with the stored value on every bind, because rows can be rebound.
            sw.setChecked(isChecked());
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If the change listener rejects the new value, the widget is flipped back and
                    // nothing is stored. Otherwise setChecked saves the value.
                    if (!callChangeListener(isChecked)) {
                        buttonView.setChecked(!isChecked);
                        return;
                    }
                    setChecked(isChecked);
                }
            });
        }
    }

    @Override
    protected void onClick() {
    }
}
