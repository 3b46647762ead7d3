/*
 * Lets the user view and edit treadmill driver settings and then pushes them to the controller.
 * The settings are seven two-way option selectors packed as bits of one option byte, plus a set of
 * byte-sized numeric values; key and parameter tables from the treadmill config are sent along
 * with them. Defaults come from TreadmillConfig when the screen is created, with a separate 110V
 * set that falls back to the general value. The last edit persists in the "TreadmillParameter"
 * SharedPreferences. Save stores the edit, then a worker thread sends a fixed sequence of serial
 * frames, each retried until a local broadcast reports a matching ID. The broadcast receiver and
 * the worker exchange that ID through mStatus/mStatus2 under mLock, and progress and failures
 * reach the UI thread as Handler messages shown as toasts.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.controler.TreadmillConfig;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.LongTouchButton;
import com.telvatec.treadmill.util.SerialPort;

import java.util.Locale;
import java.util.Map;

public class TreadmillParameterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Packed option byte: 0x01 sensor, 0x02 incline, 0x04 spd, 0x08 dz, 0x10 volt, 0x20 erp and
     * 0x40 step. defaultValue splits it into the seven selectors below and save() rebuilds it from
     * them, so it only matches the screen right after one of those has run.
     */
    private int option_value = 0;
    /**
     * Each selector holds 0 or 1 and indexes its two-entry label array; onClick cycles it and
     * save() turns a 1 into its bit. option_spd_value also decides which controls settingSpdValue
     * enables and which frame layout analysisDriverConfig builds.
     */
    private int option_spd_value = 0;
    private int option_step_value = 0;
    /**
     * 1 selects the general value set and the number 220 in the driver frame; 0 selects the 110V
     * set and 110. See settingVoltValue and analysisDriverConfig.
     */
    private int option_volt_value = 0;
    private int option_erp_value = 0;
    private int option_incline_value = 0;
    private int option_sensor_value = 0;
    private int option_dz_value = 0;

    /**
     * Working values edited on screen, saved to SharedPreferences and sent in the 0x60 frame. The
     * steppers keep each in 0..254, except proption_dc_value, which stays in 0..65534.
     */
    private int overcurrent_dc_value = 0;
    private int force_value = 0;
    private int pwms_value = 0;
    private int pwml_value = 0;
    private int pwmm_value = 0;
    private int pwmh_value = 0;
    private int proption_dc_value = 0;
    private int overload_value = 0;
    private int steps_s0_value = 0;
    private int steps_s1_value = 0;

    /**
     * Config defaults read in onCreate, left at 0 when a key is absent. Reset and the volt
     * selector copy them back into the working values.
     */
    private int sys_force_value = 0;
    private int sys_pwms_value = 0;
    private int sys_pwml_value = 0;
    private int sys_pwmm_value = 0;
    private int sys_pwmh_value = 0;
    private int sys_proption_dc_value = 0;
    private int sys_overload_value = 0;
    private int sys_steps_s0_value = 0;
    private int sys_steps_s1_value = 0;
    /**
     * Sent unchanged as the first entry of the 0x60 frame; no control on this screen edits it.
     */
    private int sys_max_incline_value = 0;

    /**
     * 110V defaults. Each starts as its general counterpart and is replaced only when the matching
     * "_110" key exists, so a config without those keys gives both sets the same numbers.
     */
    private int sys_force_110v_value = 0;
    private int sys_pwms_110v_value = 0;
    private int sys_pwml_110v_value = 0;
    private int sys_pwmm_110v_value = 0;
    private int sys_pwmh_110v_value = 0;
    private int sys_proption_dc_110v_value = 0;
    private int sys_overload_110v_value = 0;
    private int sys_steps_s0_110v_value = 0;
    private int sys_steps_s1_110v_value = 0;
    /**
     * Option byte from the config, 0 when absent. It is also the fallback when no option string
     * was ever saved.
     */
    private int sys_option_value;
    private int sys_overcurrent_dc_110v_value;
    private int sys_overcurrent_dc_value;

    /**
     * Value labels, looked up once in onCreate and refreshed by defaultValue, settingVoltValue and
     * the click handlers.
     */
    private TextView item_spd_value;
    private TextView item_step_value;
    private TextView item_volt_value;
    private TextView item_erp_value;
    private TextView item_incline_value;
    private TextView item_dz_value;
    private TextView item_sensor_value;
    private TextView item_overcurrent_dc_value;
    private TextView item_force_value;
    private TextView item_pwms_value;
    private TextView item_pwml_value;
    private TextView item_pwmm_value;
    private TextView item_pwmh_value;
    private TextView item_steps_s0_value;
    private TextView item_steps_s1_value;
    private TextView item_overload_value;
    private TextView item_proption_dc_value;
    /**
     * Hint shown when the config has no option entry or when its driver entry is "AC".
     */
    private TextView tip_no_setting;

    /**
     * Label tables indexed by the 0/1 selectors. These literals are replaced from string-array
     * resources in onCreate, and because the fields are static the replacement is shared by every
     * instance. onClick cycles through each table's length, and save() sets a bit only for index
     * 1.
     */
    private static String[] strSPD = {"有感", "无感"};
    private static String[] strSTEP = {"无计步", "有计步"};
    private static String[] strCI = {"磁感", "光感"};
    private static String[] strVOLT = {"110V", "220V"};
    private static String[] strERP = {"无低功耗", "有低功耗"};
    private static String[] strINCLINE = {"脉冲扬升", "普通扬升"};
    private static String[] strDZ = {"无倒置", "有倒置"};

    /**
     * Kept as fields so settingSpdValue can enable or grey out these controls.
     */
    private Button item_pwml_sub;
    private Button item_pwml_add;

    private Button item_pwmm_sub;
    private Button item_pwmm_add;

    private Button item_pwmh_sub;
    private Button item_pwmh_add;

    private Button item_overload_sub;
    private Button item_overload_add;

    private Button item_proption_dc_sub;
    private Button item_proption_dc_add;

    private Button item_pwms_sub;
    private Button item_pwms_add;

    private Button item_sensor_sub;
    private Button item_sensor_add;

    /**
     * mParamList holds the whole parameter map, read in onCreate; every analysis* method except
     * analysisDriverConfig looks its keys up there. onCreate reads single keys through
     * getTreadmillParam(String).
     */
    private TreadmillConfig treadmillConfig;
    private Map<String, String> mParamList;

    /**
     * Codes for mHandler. START and FINISH bracket a full send, ERROR reports an exception on the
     * worker, and MESSAGE carries a step's failure text in msg.obj.
     */
    private static final int START = 1;
    private static final int FINISH = 2;
    private static final int ERROR = 3;
    private static final int MESSAGE = 4;

    /**
     * processThread is the send worker; send() starts a new one only when none exists or the last
     * one has terminated.
     */
    private BroadcastReceiver broadcastReceiver;
    private Thread processThread;
    /**
     * mStatus takes the ".value" extra of the study broadcast and mStatus2 its ".value2" extra.
     * The worker clears one, sends a frame and then compares it with the ID it sent.
     */
    private int mStatus, mStatus2;
    /**
     * Static, so every instance of this activity shares one lock. The broadcast receiver notifies
     * on it and the worker waits on it.
     */
    private static final Object mLock = new Object();
    /**
     * Reads the config defaults, wires every control to this click handler, then fills the screen
     * from the last saved values. The defaults must be loaded before defaultValue(1) because
     * loadLast uses them as fallbacks for keys never saved. Integer.decode accepts decimal, "0x"
     * hex or leading-zero octal, so "0x15" and "21" both give 21. A text it cannot parse throws
     * NumberFormatException out of onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treadmill_parameter);

        treadmillConfig = new TreadmillConfig();
        mParamList = treadmillConfig.getTreadmillParam();

        item_spd_value = findViewById(R.id.item_spd_value);
        item_step_value = findViewById(R.id.item_step_value);
        item_volt_value = findViewById(R.id.item_volt_value);
        item_erp_value = findViewById(R.id.item_erp_value);
        item_incline_value = findViewById(R.id.item_incline_value);
        item_dz_value = findViewById(R.id.item_dz_value);
        item_sensor_value = findViewById(R.id.item_sensor_value);
        item_overcurrent_dc_value = findViewById(R.id.item_overcurrent_dc_value);
        item_force_value = findViewById(R.id.item_force_value);
        item_pwms_value = findViewById(R.id.item_pwms_value);
        item_pwml_value = findViewById(R.id.item_pwml_value);
        item_pwmm_value = findViewById(R.id.item_pwmm_value);
        item_pwmh_value = findViewById(R.id.item_pwmh_value);
        item_steps_s0_value = findViewById(R.id.item_steps_s0_value);
        item_steps_s1_value = findViewById(R.id.item_steps_s1_value);
        item_overload_value = findViewById(R.id.item_overload_value);
        item_proption_dc_value = findViewById(R.id.item_proption_dc_value);
        tip_no_setting = findViewById(R.id.tip_no_setting);

        findViewById(R.id.item_spd_sub).setOnClickListener(this);
        findViewById(R.id.item_spd_add).setOnClickListener(this);
        findViewById(R.id.item_step_sub).setOnClickListener(this);
        findViewById(R.id.item_step_add).setOnClickListener(this);
        findViewById(R.id.item_volt_add).setOnClickListener(this);
        findViewById(R.id.item_volt_sub).setOnClickListener(this);
        findViewById(R.id.item_erp_add).setOnClickListener(this);
        findViewById(R.id.item_erp_sub).setOnClickListener(this);
        findViewById(R.id.item_incline_sub).setOnClickListener(this);
        findViewById(R.id.item_incline_add).setOnClickListener(this);
        findViewById(R.id.item_sensor_sub).setOnClickListener(this);
        findViewById(R.id.item_sensor_add).setOnClickListener(this);
        findViewById(R.id.item_dz_sub).setOnClickListener(this);
        findViewById(R.id.item_dz_add).setOnClickListener(this);

        findViewById(R.id.item_overcurrent_dc_sub).setOnClickListener(this);
        findViewById(R.id.item_overcurrent_dc_add).setOnClickListener(this);
        findViewById(R.id.item_proption_dc_sub).setOnClickListener(this);
        findViewById(R.id.item_proption_dc_add).setOnClickListener(this);
        findViewById(R.id.item_overload_sub).setOnClickListener(this);
        findViewById(R.id.item_overload_add).setOnClickListener(this);

        findViewById(R.id.item_force_sub).setOnClickListener(this);
        findViewById(R.id.item_force_add).setOnClickListener(this);
        findViewById(R.id.item_pwms_sub).setOnClickListener(this);
        findViewById(R.id.item_pwms_add).setOnClickListener(this);
        findViewById(R.id.item_pwml_sub).setOnClickListener(this);
        findViewById(R.id.item_pwml_add).setOnClickListener(this);
        findViewById(R.id.item_pwmm_sub).setOnClickListener(this);
        findViewById(R.id.item_pwmm_add).setOnClickListener(this);
        findViewById(R.id.item_pwmh_sub).setOnClickListener(this);
        findViewById(R.id.item_pwmh_add).setOnClickListener(this);
        findViewById(R.id.item_steps_s0_sub).setOnClickListener(this);
        findViewById(R.id.item_steps_s0_add).setOnClickListener(this);
        findViewById(R.id.item_steps_s1_sub).setOnClickListener(this);
        findViewById(R.id.item_steps_s1_add).setOnClickListener(this);

        // Numeric steppers are also passed to LongTouchButton with the shared listener and the
        // numbers 500 and 100. A plain tap reaches the same onExecute through onClick's default
        // branch.
        LongTouchButton.init(findViewById(R.id.item_overcurrent_dc_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_overcurrent_dc_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_proption_dc_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_proption_dc_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_overload_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_overload_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_force_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_force_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_pwms_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_pwms_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_pwml_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_pwml_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_pwmm_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_pwmm_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_pwmm_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_pwmm_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_pwmh_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_pwmh_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_steps_s0_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_steps_s0_add), 500, 100, valueChangeListener);

        LongTouchButton.init(findViewById(R.id.item_steps_s1_sub), 500, 100, valueChangeListener);
        LongTouchButton.init(findViewById(R.id.item_steps_s1_add), 500, 100, valueChangeListener);

        // Reset restores the config defaults; Save stores the edit and sends everything.
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        item_pwml_sub = findViewById(R.id.item_pwml_sub);
        item_pwml_add = findViewById(R.id.item_pwml_add);
        item_pwmm_sub = findViewById(R.id.item_pwmm_sub);
        item_pwmm_add = findViewById(R.id.item_pwmm_add);
        item_pwmh_sub = findViewById(R.id.item_pwmh_sub);
        item_pwmh_add = findViewById(R.id.item_pwmh_add);
        item_overload_sub = findViewById(R.id.item_overload_sub);
        item_overload_add = findViewById(R.id.item_overload_add);
        item_proption_dc_sub = findViewById(R.id.item_proption_dc_sub);
        item_proption_dc_add = findViewById(R.id.item_proption_dc_add);
        item_pwms_sub = findViewById(R.id.item_pwms_sub);
        item_pwms_add = findViewById(R.id.item_pwms_add);
        item_sensor_sub = findViewById(R.id.item_sensor_sub);
        item_sensor_add = findViewById(R.id.item_sensor_add);

        // Without an option entry the option byte stays 0 and the no-parameter-file hint is shown.
        String tmp_value = treadmillConfig.getTreadmillParam("option");
        sys_option_value = 0;
        if (tmp_value != null)
            sys_option_value = Integer.decode(tmp_value);
        else {
            tip_no_setting.setText(R.string.param_no_parameter_file);
            tip_no_setting.setVisibility(View.VISIBLE);
        }

        // A driver entry of "AC" also makes the hint visible, with whatever text it already holds.
        if ("AC".equals(treadmillConfig.getTreadmillParam("driver"))) {
            tip_no_setting.setVisibility(View.VISIBLE);
        }

        // Replaces the static label tables with resource arrays; strSTEP, strERP and strDZ share
        // the same list.
        strSPD = getResources().getStringArray(R.array.param_sensor_list);
        strSTEP = getResources().getStringArray(R.array.param_normal_list);
        strCI = getResources().getStringArray(R.array.sensor_type_list);
        strVOLT = getResources().getStringArray(R.array.volt_type_list);
        strERP = getResources().getStringArray(R.array.param_normal_list);
        strINCLINE = getResources().getStringArray(R.array.incline_type_list);
        strDZ = getResources().getStringArray(R.array.param_normal_list);

        sys_max_incline_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("max_incline");
        if (tmp_value != null)
            sys_max_incline_value = Integer.decode(tmp_value);

        sys_overcurrent_dc_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("overcurrent_dc");
        if (tmp_value != null)
            sys_overcurrent_dc_value = Integer.decode(tmp_value);

        // Example: overcurrent_dc "0x20" with no overcurrent_dc_110 key gives 32 for both the
        // general and the 110V default. The same pattern repeats for every value below.
        sys_overcurrent_dc_110v_value = sys_overcurrent_dc_value;
        tmp_value = treadmillConfig.getTreadmillParam("overcurrent_dc_110");
        if (tmp_value != null)
            sys_overcurrent_dc_110v_value = Integer.decode(tmp_value);

        sys_force_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("force");
        if (tmp_value != null)
            sys_force_value = Integer.decode(tmp_value);

        sys_force_110v_value = sys_force_value;
        tmp_value = treadmillConfig.getTreadmillParam("force_110");
        if (tmp_value != null)
            sys_force_110v_value = Integer.decode(tmp_value);

        sys_pwms_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("pwms");
        if (tmp_value != null)
            sys_pwms_value = Integer.decode(tmp_value);

        sys_pwms_110v_value = sys_pwms_value;
        tmp_value = treadmillConfig.getTreadmillParam("pwms_110");
        if (tmp_value != null)
            sys_pwms_110v_value = Integer.decode(tmp_value);

        sys_pwml_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("pwml");
        if (tmp_value != null)
            sys_pwml_value = Integer.decode(tmp_value);

        sys_pwml_110v_value = sys_pwml_value;
        tmp_value = treadmillConfig.getTreadmillParam("pwml_110");
        if (tmp_value != null)
            sys_pwml_110v_value = Integer.decode(tmp_value);

        sys_pwmm_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("pwmm");
        if (tmp_value != null)
            sys_pwmm_value = Integer.decode(tmp_value);

        sys_pwmm_110v_value = sys_pwmm_value;
        tmp_value = treadmillConfig.getTreadmillParam("pwmm_110");
        if (tmp_value != null)
            sys_pwmm_110v_value = Integer.decode(tmp_value);

        sys_pwmh_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("pwmh");
        if (tmp_value != null)
            sys_pwmh_value = Integer.decode(tmp_value);

        sys_pwmh_110v_value = sys_pwmh_value;
        tmp_value = treadmillConfig.getTreadmillParam("pwmh_110");
        if (tmp_value != null)
            sys_pwmh_110v_value = Integer.decode(tmp_value);

        sys_overload_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("overload");
        if (tmp_value != null)
            sys_overload_value = Integer.decode(tmp_value);

        sys_overload_110v_value = sys_overload_value;
        tmp_value = treadmillConfig.getTreadmillParam("overload_110");
        if (tmp_value != null)
            sys_overload_110v_value = Integer.decode(tmp_value);

        sys_proption_dc_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("proption_dc");
        if (tmp_value != null)
            sys_proption_dc_value = Integer.decode(tmp_value);

        sys_proption_dc_110v_value = sys_proption_dc_value;
        tmp_value = treadmillConfig.getTreadmillParam("proption_dc_110");
        if (tmp_value != null)
            sys_proption_dc_110v_value = Integer.decode(tmp_value);

        sys_steps_s0_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("steps_s0");
        if (tmp_value != null)
            sys_steps_s0_value = Integer.decode(tmp_value);

        sys_steps_s0_110v_value = sys_steps_s0_value;
        tmp_value = treadmillConfig.getTreadmillParam("steps_s0_110");
        if (tmp_value != null)
            sys_steps_s0_110v_value = Integer.decode(tmp_value);

        sys_steps_s1_value = 0;
        tmp_value = treadmillConfig.getTreadmillParam("steps_s1");
        if (tmp_value != null)
            sys_steps_s1_value = Integer.decode(tmp_value);

        sys_steps_s1_110v_value = sys_steps_s1_value;
        tmp_value = treadmillConfig.getTreadmillParam("steps_s1_110");
        if (tmp_value != null)
            sys_steps_s1_110v_value = Integer.decode(tmp_value);


        Log.d(TAG, "sys_option_value=" + sys_option_value);
        // Flag 1 restores the last saved edit rather than the config defaults, so reopening the
        // screen shows what was last saved.
        defaultValue(1);

        // Registered for the activity's whole lifetime so replies can reach a send started at any
        // time; onDestroy removes it.
        RegisterBroadcast();
    }

    /**
     * Flag 1 loads the saved edit and any other flag resets to the config defaults. Either way the
     * option byte is then split into the seven selectors and every label is refreshed. Example:
     * option 0x15 has bits 0x01, 0x04 and 0x10, giving sensor 1, spd 1 and volt 1 with the rest 0.
     */
    private void defaultValue(int flag) {

        if (flag == 1) {
            loadLast();
        } else {
            option_value = sys_option_value;

            overcurrent_dc_value = sys_overcurrent_dc_value;
            force_value = sys_force_value;
            pwms_value = sys_pwms_value;
            pwml_value = sys_pwml_value;
            pwmm_value = sys_pwmm_value;
            pwmh_value = sys_pwmh_value;
            overload_value = sys_overload_value;
            proption_dc_value = sys_proption_dc_value;
            steps_s0_value = sys_steps_s0_value;
            steps_s1_value = sys_steps_s1_value;
        }

        if ((option_value & 0x01) != 0)
            option_sensor_value = 1;
        else
            option_sensor_value = 0;

        if ((option_value & 0x02) != 0)
            option_incline_value = 1;
        else
            option_incline_value = 0;

        if ((option_value & 0x04) != 0)
            option_spd_value = 1;
        else
            option_spd_value = 0;

        if ((option_value & 0x08) != 0)
            option_dz_value = 1;
        else
            option_dz_value = 0;

        if ((option_value & 0x10) != 0)
            option_volt_value = 1;
        else
            option_volt_value = 0;

        if ((option_value & 0x20) != 0)
            option_erp_value = 1;
        else
            option_erp_value = 0;

        if ((option_value & 0x40) != 0)
            option_step_value = 1;
        else
            option_step_value = 0;

        // Only on reset does the voltage pick the number set; a loaded edit keeps the numbers
        // saved with it. With the volt bit clear, the 110V defaults replace the general ones just
        // copied.
        if (flag == 0) {
            if (option_volt_value == 0) {
                overcurrent_dc_value = sys_overcurrent_dc_110v_value;
                force_value = sys_force_110v_value;
                pwms_value = sys_pwms_110v_value;
                pwml_value = sys_pwml_110v_value;
                pwmm_value = sys_pwmm_110v_value;
                pwmh_value = sys_pwmh_110v_value;
                overload_value = sys_overload_110v_value;
                proption_dc_value = sys_proption_dc_110v_value;
                steps_s0_value = sys_steps_s0_110v_value;
                steps_s1_value = sys_steps_s1_110v_value;
            }
        }

        // Labels come from the selectors just derived, whose indices are 0 or 1 here.
        item_spd_value.setText(strSPD[option_spd_value]);
        item_step_value.setText(strSTEP[option_step_value]);
        item_volt_value.setText(strVOLT[option_volt_value]);
        item_erp_value.setText(strERP[option_erp_value]);
        item_incline_value.setText(strINCLINE[option_incline_value]);
        item_sensor_value.setText(strCI[option_sensor_value]);
        item_dz_value.setText(strDZ[option_dz_value]);

        item_steps_s0_value.setText("" + steps_s0_value);
        item_steps_s1_value.setText("" + steps_s1_value);

        item_force_value.setText("" + force_value);
        item_pwms_value.setText("" + pwms_value);
        item_pwml_value.setText("" + pwml_value);
        item_pwmm_value.setText("" + pwmm_value);
        item_pwmh_value.setText("" + pwmh_value);

        // Overload and overcurrent show an "A" suffix; for example, 12 shows as "12A".
        item_overload_value.setText("" + (int) overload_value + "A");
        item_proption_dc_value.setText("" + proption_dc_value);
        item_overcurrent_dc_value.setText("" + (int) overcurrent_dc_value + "A");

        // The enabled groups follow the spd selector each time values are loaded or reset.
        settingSpdValue(option_spd_value);
    }

    /**
     * Flag 0 enables the sensor, proption_dc and pwms controls and greys out pwml, pwmm, pwmh and
     * overload; flag 1 swaps the two groups. The groups match analysisDriverConfig's layouts:
     * proption_dc and pwms are sent only with spd 0, while pwml, pwmm, pwmh and overload are sent
     * only with spd 1. The force, overcurrent and step controls are not changed here.
     */
    private void settingSpdValue(int flag) {
        item_sensor_sub.setEnabled(flag == 0);
        item_sensor_add.setEnabled(flag == 0);

        item_sensor_sub.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_sensor_add.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_sensor_value.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);

        item_pwml_sub.setEnabled(flag == 1);
        item_pwml_add.setEnabled(flag == 1);
        item_pwml_sub.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwml_add.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwml_value.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);

        item_pwmm_sub.setEnabled(flag == 1);
        item_pwmm_add.setEnabled(flag == 1);
        item_pwmm_sub.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwmm_add.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwmm_value.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);

        item_pwmh_sub.setEnabled(flag == 1);
        item_pwmh_add.setEnabled(flag == 1);
        item_pwmh_sub.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwmh_add.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_pwmh_value.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);

        item_overload_sub.setEnabled(flag == 1);
        item_overload_add.setEnabled(flag == 1);
        item_overload_sub.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_overload_add.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);
        item_overload_value.setTextColor(flag == 1 ? Color.WHITE : Color.DKGRAY);

        item_proption_dc_sub.setEnabled(flag == 0);
        item_proption_dc_add.setEnabled(flag == 0);
        item_proption_dc_sub.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_proption_dc_add.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_proption_dc_value.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);

        item_pwms_sub.setEnabled(flag == 0);
        item_pwms_add.setEnabled(flag == 0);
        item_pwms_sub.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_pwms_add.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
        item_pwms_value.setTextColor(flag == 0 ? Color.WHITE : Color.DKGRAY);
    }

    /**
     * Switching voltage discards every numeric edit and loads that voltage's defaults: flag 1
     * loads the general set and 0 the 110V set. The option selectors keep their current state.
     */
    private void settingVoltValue(int flag) {
        if (flag == 1) {
            overcurrent_dc_value = sys_overcurrent_dc_value;
            force_value = sys_force_value;
            pwms_value = sys_pwms_value;
            pwml_value = sys_pwml_value;
            pwmm_value = sys_pwmm_value;
            pwmh_value = sys_pwmh_value;
            overload_value = sys_overload_value;
            proption_dc_value = sys_proption_dc_value;
            steps_s0_value = sys_steps_s0_value;
            steps_s1_value = sys_steps_s1_value;
        } else {
            overcurrent_dc_value = sys_overcurrent_dc_110v_value;
            force_value = sys_force_110v_value;
            pwms_value = sys_pwms_110v_value;
            pwml_value = sys_pwml_110v_value;
            pwmm_value = sys_pwmm_110v_value;
            pwmh_value = sys_pwmh_110v_value;
            overload_value = sys_overload_110v_value;
            proption_dc_value = sys_proption_dc_110v_value;
            steps_s0_value = sys_steps_s0_110v_value;
            steps_s1_value = sys_steps_s1_110v_value;
        }

        item_steps_s0_value.setText("" + steps_s0_value);
        item_steps_s1_value.setText("" + steps_s1_value);
        item_force_value.setText("" + force_value);
        item_pwms_value.setText("" + pwms_value);
        item_pwml_value.setText("" + pwml_value);
        item_pwmm_value.setText("" + pwmm_value);
        item_pwmh_value.setText("" + pwmh_value);
        item_overload_value.setText("" + (int) overload_value + "A");
        item_proption_dc_value.setText("" + proption_dc_value);
        item_overcurrent_dc_value.setText("" + (int) overcurrent_dc_value + "A");

    }

    /**
     * Selectors step with (index + length ± 1) % length. Adding the length first keeps the left
     * operand non-negative, so with two labels 0 minus gives (0+2-1)%2 = 1 and 1 plus gives
     * (1+2+1)%2 = 0; either button toggles. IDs not listed here are the numeric steppers; they
     * fall through to the shared listener, so a tap moves the value by one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                defaultValue(0);
                break;
            case R.id.btn_save:
                send();
                break;
            case R.id.item_spd_sub:
                option_spd_value = (option_spd_value + strSPD.length - 1) % strSPD.length;
                item_spd_value.setText(strSPD[option_spd_value]);
                // Changing spd immediately greys out the group the new layout does not send;
                // values in that group are kept.
                settingSpdValue(option_spd_value);
                break;
            case R.id.item_spd_add:
                option_spd_value = (option_spd_value + strSPD.length + 1) % strSPD.length;
                item_spd_value.setText(strSPD[option_spd_value]);
                settingSpdValue(option_spd_value);
                break;
            case R.id.item_step_sub:
                option_step_value = (option_step_value + strSTEP.length - 1) % strSTEP.length;
                item_step_value.setText(strSTEP[option_step_value]);
                break;
            case R.id.item_step_add:
                option_step_value = (option_step_value + strSTEP.length + 1) % strSTEP.length;
                item_step_value.setText(strSTEP[option_step_value]);
                break;
            case R.id.item_volt_add:
                option_volt_value = (option_volt_value + strVOLT.length + 1) % strVOLT.length;
                item_volt_value.setText(strVOLT[option_volt_value]);
                // A voltage change replaces all numeric values with that voltage's defaults.
                settingVoltValue(option_volt_value);
                break;
            case R.id.item_volt_sub:
                option_volt_value = (option_volt_value + strVOLT.length - 1) % strVOLT.length;
                item_volt_value.setText(strVOLT[option_volt_value]);
                settingVoltValue(option_volt_value);
                break;
            case R.id.item_erp_sub:
                option_erp_value = (option_erp_value + strERP.length - 1) % strERP.length;
                item_erp_value.setText(strERP[option_erp_value]);
                break;
            case R.id.item_erp_add:
                option_erp_value = (option_erp_value + strERP.length + 1) % strERP.length;
                item_erp_value.setText(strERP[option_erp_value]);
                break;
            case R.id.item_incline_sub:
                option_incline_value = (option_incline_value + strINCLINE.length - 1) % strINCLINE.length;
                item_incline_value.setText(strINCLINE[option_incline_value]);
                break;
            case R.id.item_incline_add:
                option_incline_value = (option_incline_value + strINCLINE.length + 1) % strINCLINE.length;
                item_incline_value.setText(strINCLINE[option_incline_value]);
                break;
            case R.id.item_sensor_sub:
                option_sensor_value = (option_sensor_value + strCI.length - 1) % strCI.length;
                item_sensor_value.setText(strCI[option_sensor_value]);
                break;
            case R.id.item_sensor_add:
                option_sensor_value = (option_sensor_value + strCI.length + 1) % strCI.length;
                item_sensor_value.setText(strCI[option_sensor_value]);
                break;
            case R.id.item_dz_sub:
                option_dz_value = (option_dz_value + strDZ.length - 1) % strDZ.length;
                item_dz_value.setText(strDZ[option_dz_value]);
                break;
            case R.id.item_dz_add:
                option_dz_value = (option_dz_value + strDZ.length + 1) % strDZ.length;
                item_dz_value.setText(strDZ[option_dz_value]);
                break;
            default:
                valueChangeListener.onExecute(v);
                break;
        }
    }

    /**
     * Shared by onClick and LongTouchButton. onStart and onFinish do nothing, and every value
     * change happens in onExecute.
     */
    private final LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {

        @Override
        public void onStart(View view) {

        }

        // Each call moves one value by one step. Byte-sized values wrap within 0..254 through %
        // 255: 0 minus gives (0+255-1)%255 = 254, and 254 plus gives 0. A loaded value outside
        // that range is folded in on the first press; for example, 300 plus gives 301 % 255 = 46.
        @Override
        public void onExecute(View v) {
            switch (v.getId()) {
                case R.id.item_force_sub:
                    force_value = (force_value + 255 - 1) % 255;
                    item_force_value.setText("" + (int) force_value);
                    break;
                case R.id.item_force_add:
                    force_value = (force_value + 255 + 1) % 255;
                    item_force_value.setText("" + (int) force_value);
                    break;
                case R.id.item_overcurrent_dc_sub:
                    overcurrent_dc_value = (overcurrent_dc_value + 255 - 1) % 255;
                    item_overcurrent_dc_value.setText("" + (int) overcurrent_dc_value + "A");
                    break;
                case R.id.item_overcurrent_dc_add:
                    overcurrent_dc_value = (overcurrent_dc_value + 255 + 1) % 255;
                    item_overcurrent_dc_value.setText("" + (int) overcurrent_dc_value + "A");
                    break;
                case R.id.item_overload_sub:
                    overload_value = (overload_value + 255 - 1) % 255;
                    item_overload_value.setText("" + (int) overload_value + "A");
                    break;
                case R.id.item_overload_add:
                    overload_value = (overload_value + 255 + 1) % 255;
                    item_overload_value.setText("" + (int) overload_value + "A");
                    break;
                case R.id.item_pwms_sub:
                    pwms_value = (pwms_value + 255 - 1) % 255;
                    item_pwms_value.setText("" + pwms_value);
                    break;
                case R.id.item_pwms_add:
                    pwms_value = (pwms_value + 255 + 1) % 255;
                    item_pwms_value.setText("" + pwms_value);
                    break;
                case R.id.item_pwml_sub:
                    pwml_value = (pwml_value + 255 - 1) % 255;
                    item_pwml_value.setText("" + pwml_value);
                    break;
                case R.id.item_pwml_add:
                    pwml_value = (pwml_value + 255 + 1) % 255;
                    item_pwml_value.setText("" + pwml_value);
                    break;
                case R.id.item_pwmm_sub:
                    pwmm_value = (pwmm_value + 255 - 1) % 255;
                    item_pwmm_value.setText("" + pwmm_value);
                    break;
                case R.id.item_pwmm_add:
                    pwmm_value = (pwmm_value + 255 + 1) % 255;
                    item_pwmm_value.setText("" + pwmm_value);
                    break;
                case R.id.item_pwmh_sub:
                    pwmh_value = (pwmh_value + 255 - 1) % 255;
                    item_pwmh_value.setText("" + pwmh_value);
                    break;
                case R.id.item_pwmh_add:
                    pwmh_value = (pwmh_value + 255 + 1) % 255;
                    item_pwmh_value.setText("" + pwmh_value);
                    break;
                // proption_dc wraps at 65535, inside the 16 bits analysisDriverConfig splits into
                // two bytes; 0 minus gives 65534.
                case R.id.item_proption_dc_sub:
                    proption_dc_value = (proption_dc_value + 65535 - 1) % 65535;
                    item_proption_dc_value.setText("" + proption_dc_value);
                    break;
                case R.id.item_proption_dc_add:
                    proption_dc_value = (proption_dc_value + 65535 + 1) % 65535;
                    item_proption_dc_value.setText("" + proption_dc_value);
                    break;
                case R.id.item_steps_s0_sub:
                    steps_s0_value = (steps_s0_value + 255 - 1) % 255;
                    item_steps_s0_value.setText("" + steps_s0_value);
                    break;
                case R.id.item_steps_s0_add:
                    steps_s0_value = (steps_s0_value + 255 + 1) % 255;
                    item_steps_s0_value.setText("" + steps_s0_value);
                    break;
                case R.id.item_steps_s1_sub:
                    steps_s1_value = (steps_s1_value + 255 - 1) % 255;
                    item_steps_s1_value.setText("" + steps_s1_value);
                    break;
                case R.id.item_steps_s1_add:
                    steps_s1_value = (steps_s1_value + 255 + 1) % 255;
                    item_steps_s1_value.setText("" + steps_s1_value);
                    break;
            }
        }

        @Override
        public void onFinish(View view) {
        }
    };

    /**
     * Reads the last saved edit from the "TreadmillParameter" preferences (mode 0 is
     * Context.MODE_PRIVATE); each missing key falls back to its config default. option is stored
     * as a hex string such as "0x15", while the fallback is the decimal text of sys_option_value,
     * and Integer.decode reads both. The numbers are not split by voltage, so they come back
     * exactly as last saved.
     */
    private void loadLast() {
        SharedPreferences setting = getSharedPreferences("TreadmillParameter", 0);
        String option_hex_str = setting.getString("option", "" + sys_option_value);

        // An empty stored string leaves option_value as it was.
        if (!option_hex_str.isEmpty()) {
            option_value = Integer.decode(option_hex_str);
        }

        overcurrent_dc_value = setting.getInt("overcurrent_dc", sys_overcurrent_dc_value);
        proption_dc_value = setting.getInt("proption_dc", sys_proption_dc_value);

        force_value = setting.getInt("force", sys_force_value);
        overload_value = setting.getInt("overload", sys_overload_value);

        pwms_value = setting.getInt("pwms", sys_pwms_value);
        pwml_value = setting.getInt("pwml", sys_pwml_value);
        pwmm_value = setting.getInt("pwmm", sys_pwmm_value);
        pwmh_value = setting.getInt("pwmh", sys_pwmh_value);

        steps_s0_value = setting.getInt("steps_s0", sys_steps_s0_value);
        steps_s1_value = setting.getInt("steps_s1", sys_steps_s1_value);
    }

    /**
     * Rebuilds option_value from the seven selectors, because the screen edits only the selectors;
     * the 0x60 frame reads option_value, so send() calls this first. Example: sensor 1, spd 1 and
     * volt 1 give 0x01|0x04|0x10 = 0x15, stored as "0x15". apply() updates the preferences in
     * memory at once and writes the file in the background.
     */
    private void save() {
        SharedPreferences.Editor editor = getSharedPreferences("TreadmillParameter", 0).edit();

        option_value = 0;
        if (option_sensor_value == 1) {
            option_value |= 0x01;
        }

        if (option_incline_value == 1) {
            option_value |= 0x02;
        }

        if (option_spd_value == 1) {
            option_value |= 0x04;
        }

        if (option_dz_value == 1) {
            option_value |= 0x08;
        }

        if (option_volt_value == 1) {
            option_value |= 0x10;
        }

        if (option_erp_value == 1) {
            option_value |= 0x20;
        }


        if (option_step_value == 1) {
            option_value |= 0x40;
        }

        Log.d(TAG, String.format(Locale.US, "option=0x%02x", option_value));
        editor.putString("option", String.format(Locale.US, "0x%02x", option_value));

        editor.putInt("overcurrent_dc", overcurrent_dc_value);
        editor.putInt("proption_dc", proption_dc_value);

        editor.putInt("force", force_value);
        editor.putInt("overload", overload_value);

        editor.putInt("pwms", pwms_value);
        editor.putInt("pwml", pwml_value);
        editor.putInt("pwmm", pwmm_value);
        editor.putInt("pwmh", pwmh_value);

        editor.putInt("steps_s0", steps_s0_value);
        editor.putInt("steps_s1", steps_s1_value);

        editor.apply();
    }

    /**
     * The no-argument constructor binds to the looper of the thread creating the activity, the UI
     * thread, so the worker's messages become toasts there. onDestroy drops any messages still
     * queued.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH:
                    Toast.makeText(TreadmillParameterActivity.this, R.string.sendconfig_finish, Toast.LENGTH_SHORT).show();
                    break;
                case START:
                    Toast.makeText(TreadmillParameterActivity.this, R.string.sendconfig_start, Toast.LENGTH_SHORT).show();
                    break;
                case ERROR:
                    Toast.makeText(TreadmillParameterActivity.this, R.string.driver_config_write_fail, Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE:
                    Toast.makeText(TreadmillParameterActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Stores the edit first, then starts a single worker that pushes every table. A second Save
     * while the worker runs only saves again. Any exception from a step, such as a
     * NumberFormatException from a config value, is caught here and shown as the ERROR toast.
     */
    private void send() {
        save();
        if (processThread == null || processThread.getState() == Thread.State.TERMINATED) {
            processThread = new Thread() {
                @Override
                public void run() {
                    try {
                        int status = Treadmill.getStatus();
                        // Status 91 holds for the whole sequence, and the previous status is
                        // restored in finally even when a step throws.
                        Treadmill.setStatus(91);

                        try {
                            analysisTreadmillStudy();
                        } finally {
                            Treadmill.setStatus(status);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ERROR);
                    }
                    // Cleared by the worker itself; send() also accepts a TERMINATED thread, so
                    // either check lets the next Save start a new worker.
                    processThread = null;
                }
            };
            processThread.start();
        }
    }

    /**
     * Each time the screen shows, the touch float view is created and the sport data window
     * removed. KeyProcess is told to ignore 71 until onPause restores it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FloatWindowManager.createTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
        KeyProcess.ignoreKey(71);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyProcess.restoreKey(71);
    }

    //0x60
    private boolean analysisDriverConfig() {
        // Builds and sends the 0x60 driver frame of 12 ints. value[8] is the sum of value[0]
        // through value[7] cut to its low byte; for example, entries summing to 300 give 300 &
        // 0xff = 44. value[11] is always 0. option_value must already have been rebuilt by save(),
        // which send() does before starting the worker.
        boolean ack = false;
        int value[] = new int[12];

        // With spd set, pwml, pwmm, pwmh and overload are sent, the controls settingSpdValue
        // enables for flag 1.
        if (option_spd_value != 0) {
            value[0] = sys_max_incline_value;
            value[1] = pwml_value;
            value[2] = pwmm_value;
            value[3] = option_value;
            value[4] = pwmh_value;
            value[5] = force_value;
            value[6] = overcurrent_dc_value;
            value[7] = overload_value;
            value[9] = steps_s0_value;
            value[10] = steps_s1_value;
            value[11] = 0;

            value[8] = 0;
            for (int i = 0; i <= 7; i++) {
                value[8] += value[i];
            }
            value[8] &= 0xff;

        } else {
            value[0] = sys_max_incline_value;
            // With spd clear, proption_dc goes out as high byte then low byte; for example, 1000
            // gives 3 and 232. value[5] carries 220 or 110 from the volt selector.
            value[1] = (proption_dc_value >> 8) & 0xff;
            value[2] = proption_dc_value & 0xff;
            value[3] = option_value;
            value[4] = force_value;

            if (option_volt_value != 0)
                value[5] = 220;
            else
                value[5] = 110;

            value[6] = overcurrent_dc_value;
            value[7] = pwms_value;
            value[9] = steps_s0_value;
            value[10] = steps_s1_value;
            value[11] = 0;

            value[8] = 0;
            for (int i = 0; i <= 7; i++) {
                value[8] += value[i];
            }
            value[8] &= 0xff;
        }

        // Up to three attempts. Each clears mStatus, sends, waits up to 500 ms for the receiver's
        // notify, then sleeps another 500 ms before checking the reply ID. Sleep runs while mLock
        // is held, so the receiver's synchronized block waits until the check is done. An
        // unanswered attempt takes about one second, three about three seconds.
        for (int i = 0; i < 3; i++) {
            mStatus = (byte)0;
            Log.d(TAG, "send 0x60");
            SerialPort.getInstance().SendFunctionKey(0x60, value);
            synchronized (mLock) {
                try {
                    mLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Sleep(500);
                // Matches only when the latest broadcast carried 0x60 in its ".value" extra; any
                // earlier ID was cleared before this attempt's send.
                if (mStatus == 0x60) {
                    ack = true;
                    Log.d(TAG, "recv " + "0x60");
                    break;
                }
            }
        }
        // False after three unanswered attempts; analysisTreadmillStudy then shows the
        // driver-config failure text.
        return ack;
    }

    /**
     * Blocks the calling thread. On an interrupt the stack trace is printed and the rest of the
     * delay is skipped, and the caller goes on with the thread's interrupt flag cleared.
     */
    private void Sleep(int time)
    {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Registers, at most once, a local receiver for the TREADMILL_STUDY action. Each broadcast's
     * ".value" and ".value2" extras, logged as FuncID and CmdID and defaulting to 0, are stored
     * under mLock, and one waiting worker is woken.
     */
    private void RegisterBroadcast() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int value = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY" + ".value", 0x00);
                    int value2 = intent.getIntExtra("com.telvatec.treadmill.action.TREADMILL_STUDY" + ".value2", 0x00);
                    Log.d(TAG, "broadcast recv FuncID = 0x" + Integer.toHexString(value));
                    Log.d(TAG, "broadcast recv CmdID = 0x" + Integer.toHexString(value2));
                    synchronized (mLock) {
                        mStatus = value;
                        mStatus2 = value2;
                        mLock.notify();
                    }
                }
            };
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process
            // through the same manager.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("com.telvatec.treadmill.action.TREADMILL_STUDY"));
        }
    }

    /**
     * Unregisters the receiver and drops queued messages, so no toast appears for a destroyed
     * activity. A running worker is not stopped and keeps waiting out its timeouts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the worker and sends every table in a fixed order. The order is entertainment keys
     * 0x21, special keys 0x22, function keys 0x20, parameters 0x50, speed shortcuts 0x30-0x32,
     * incline shortcuts 0x40-0x42, extra function 0xa3 and driver config 0x60. The first step
     * without a matching reply posts its own failure text and stops the chain, so later tables are
     * not sent. A message is obtained for every step but sent only on failure.
     */
    private boolean analysisTreadmillStudy() {
        mHandler.sendEmptyMessage(START);
        boolean result;
        Message message;

        Log.d(TAG, "analysisEntertainmentKey");
        result = analysisEntertainmentKey();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.media_key_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }


        Log.d(TAG, "analysisSpecialKey");
        result = analysisSpecialKey();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.special_key_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }


        Log.d(TAG, "analysisFunctionKey");
        result = analysisFunctionKey();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.function_key_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }

        Log.d(TAG, "analysisTreadmillParameter");
        result = analysisTreadmillParameter();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.treadmill_parameter_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }

        Log.d(TAG, "analysisSpeedQuick");
        result = analysisSpeedQuick();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.speed_shortcut_key_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }


        Log.d(TAG, "analysisInclineQuick");
        result = analysisInclineQuick();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.incline_shortcut_key_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }

        Log.d(TAG, "analysisExtraFunction");
        result = analysisExtraFunction();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.extra_function_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }


        Log.d(TAG, "analysisDriverConfig");
        result = analysisDriverConfig();
        message = mHandler.obtainMessage();
        message.what = MESSAGE;
        message.obj = getString(R.string.driver_config_write_fail);
        if (!result) {
            mHandler.sendMessage(message);
            return false;
        }


        // FINISH is posted only after all eight steps were acknowledged.
        mHandler.sendEmptyMessage(FINISH);
        return true;
    }
    /**
     * Sends the YY_sensibility value through SendCommandToTreadmill with the arguments 0xa3 and
     * 0x10 instead of through SendFunctionKey. The reply is checked in mStatus2, the ".value2"
     * extra, rather than mStatus. The value is cast to short, so only its low 16 bits are passed.
     * Without that key nothing is sent and the step counts as done.
     */
    private boolean analysisExtraFunction() {
        String key_value;
        boolean ack = false;
        //YY Sensi
        key_value = mParamList.get("YY_sensibility");
        if (key_value != null) {
            int value = Integer.decode(key_value);
            for (int i = 0; i < 3; i++) {
                // Cleared before each attempt so that a 0xa3 left from an earlier broadcast cannot
                // count as this attempt's reply.
                mStatus2 = (byte)0;
                Log.d(TAG, "send 0xa3");
                SerialPort.getInstance().SendCommandToTreadmill((short) 0xa3,
                        (short) 0x10, (short) value);
                synchronized (mLock) {
                    try {
                        mLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Sleep(500);
                    if (mStatus2 == 0xa3) {
                        ack = true;
                        Log.d(TAG, "recv " + "0xa3");
                        break;
                    }
                }
            }
        }
        else {
            ack = true;
        }
        return ack;
    }

    //0x21
    private boolean analysisEntertainmentKey() {
        // Fills the 0x21 frame with eleven key codes, value[0] home through value[10] switch;
        // absent keys and value[11] stay 0. Integer.parseInt accepts only decimal, so an entry
        // like "0x10" throws and ends the send with the ERROR toast through send()'s catch.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];
        key_value = mParamList.get("home_key");
        if (key_value != null) {
            value[0] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("return_key");
        if (key_value != null) {
            value[1] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("mute_key");
        if (key_value != null) {
            value[2] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("play_pause_key");
        if (key_value != null) {
            value[3] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("pre_song_key");
        if (key_value != null) {
            value[4] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("next_song_key");
        if (key_value != null) {
            value[5] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("volume_sub_key");
        if (key_value != null) {
            value[6] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("volume_add_key");
        if (key_value != null) {
            value[7] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("quick_key");
        if (key_value != null) {
            value[8] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("slow_key");
        if (key_value != null) {
            value[9] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("switch_key");
        if (key_value != null) {
            value[10] = Integer.parseInt(key_value);
        }

        // Same three-attempt exchange as analysisDriverConfig, matching on 0x21.
        for (int i = 0; i < 3; i++) {
            mStatus = (byte)0;
            Log.d(TAG, "send 0x21");
            SerialPort.getInstance().SendFunctionKey(0x21, value);
            synchronized (mLock) {
                try {
                    mLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Sleep(500);
                if (mStatus == 0x21) {
                    ack = true;
                    Log.d(TAG, "recv " + "0x21");
                    break;
                }
            }
        }
        return ack;
    }
    //0x22
    private boolean analysisSpecialKey() {
        // Builds the 0x22 frame from twelve special key codes, fan first and special12 last, one
        // per slot; a missing key leaves 0. Entries are parsed as decimal, and the step succeeds
        // only when mStatus reads 0x22 within three attempts.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];

        key_value = mParamList.get("fan_key");
        if (key_value != null) {
            value[0] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("ble_key");
        if (key_value != null) {
            value[1] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("oil_key");
        if (key_value != null) {
            value[2] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("power_key");
        if (key_value != null) {
            value[3] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("up_key");
        if (key_value != null) {
            value[4] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("down_key");
        if (key_value != null) {
            value[5] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("left_key");
        if (key_value != null) {
            value[6] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("right_key");
        if (key_value != null) {
            value[7] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("enter_key");
        if (key_value != null) {
            value[8] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("hotsup_key");
        if (key_value != null) {
            value[9] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("cooldown_key");
        if (key_value != null) {
            value[10] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("special12_key");
        if (key_value != null) {
            value[11] = Integer.parseInt(key_value);
        }

        for (int i = 0; i < 3; i++) {
            mStatus = (byte)0;
            Log.d(TAG, "send 0x22");
            SerialPort.getInstance().SendFunctionKey(0x22, value);
            synchronized (mLock) {
                try {
                    mLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Sleep(500);
                if (mStatus == 0x22) {
                    ack = true;
                    Log.d(TAG, "recv " + "0x22");
                    break;
                }
            }
        }
        return ack;
    }
    //0x20
    public boolean analysisFunctionKey() {
        // Builds the 0x20 frame from twelve entries: start, stop, program and mode, the speed and
        // incline keys, then the hand speed and hand incline entries. Parsing and retrying follow
        // analysisEntertainmentKey, and success needs mStatus to read 0x20.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];
        key_value = mParamList.get("start_key");
        if (key_value != null) {
            value[0] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("stop_key");
        if (key_value != null) {
            value[1] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("program_key");
        if (key_value != null) {
            value[2] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("mode_key");
        if (key_value != null) {
            value[3] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("speed_add_key");
        if (key_value != null) {
            value[4] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("speed_sub_key");
        if (key_value != null) {
            value[5] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("incline_add_key");
        if (key_value != null) {
            value[6] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("incline_sub_key");
        if (key_value != null) {
            value[7] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("hand_speed_add");
        if (key_value != null) {
            value[8] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("hand_speed_sub");
        if (key_value != null) {
            value[9] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("hand_incline_add");
        if (key_value != null) {
            value[10] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("hand_incline_sub");
        if (key_value != null) {
            value[11] = Integer.parseInt(key_value);
        }

        for (int i = 0; i < 3; i++) {
            mStatus = (byte)0;
            Log.d(TAG, "send 0x20");
            SerialPort.getInstance().SendFunctionKey(0x20, value);
            synchronized (mLock) {
                try {
                    mLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Sleep(500);
                if (mStatus == 0x20) {
                    ack = true;
                    Log.d(TAG, "recv " + "0x20");
                    break;
                }
            }
        }
        return ack;
    }

    //0x50
    public boolean analysisTreadmillParameter() {
        // Builds the 0x50 parameter frame. The speeds and max_incline are parsed as decimal and
        // the rest with Integer.decode, so hex is allowed for those. unit and incline_reset pass
        // only exactly 0xA5 or 0x69, and any other number becomes 0. ble_model_id splits into
        // bytes; for example, 0x1234 gives 0x12 and 0x34. value[10] example: DefaultIncline 2 and
        // MinIncline -3 give (2<<8)|3 = 515.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];
        key_value = mParamList.get("min_speed");
        if (key_value != null) {
            value[0] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("max_display_speed");
        if (key_value != null) {
            value[1] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("max_real_speed");
        if (key_value != null) {
            value[2] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("max_incline");
        if (key_value != null) {
            value[3] = Integer.parseInt(key_value);
        }

        key_value = mParamList.get("unit");
        if (key_value != null) {
            value[4] = Integer.decode(key_value);
            if (value[4] != 0xA5) {
                value[4] = 0;
            }
        }

        key_value = mParamList.get("incline_reset");
        if (key_value != null) {
            value[5] = Integer.decode(key_value);
            if (value[5] != 0x69) {
                value[5] = 0;
            }
        }

        key_value = mParamList.get("ble_customer_id");
        if (key_value != null) {
            value[6] = Integer.decode(key_value);
        }

        key_value = mParamList.get("ble_model_id");
        if (key_value != null) {
            int temp = Integer.decode(key_value);
            value[7] = (temp >> 8) & 0xff;
            value[8] = temp & 0xff;
        }

        key_value = mParamList.get("adjust_speed");
        if (key_value != null) {
            value[9] = Integer.decode(key_value);
        }

        //AppConfig.DefaultIncline左移8位，低位为AppConfig.MinIncline的绝对值
        value[10] = ((AppConfig.DefaultIncline << 8) | (Math.abs(AppConfig.MinIncline)));

        // start_key_pause fills only the low two bits of value[11] and ble_type only bits
        // 0x04-0x80, so the two never overlap. For example, 1 and 0x14 give 0x15. Bits above 0xff
        // of either value are dropped.
        key_value = mParamList.get("start_key_pause");
        if (key_value != null) {
            value[11] = Integer.decode(key_value) & 0x03;
        }

        key_value = mParamList.get("ble_type");
        if (key_value != null) {
            int temp = Integer.decode(key_value);
            //value[11]低两位为开始键事件
            if ((temp & 0xfc) != 0) {
                value[11] |= (temp & 0xfc);
            }
        }

        // Retried like the other frames; success needs mStatus to read 0x50.
        for (int i = 0; i < 3; i++) {
            mStatus = (byte)0;
            Log.d(TAG, "send 0x50");
            SerialPort.getInstance().SendFunctionKey(0x50, value);
            synchronized (mLock) {
                try {
                    mLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Sleep(500);
                if (mStatus == 0x50) {
                    ack = true;
                    Log.d(TAG, "recv " + "0x50");
                    break;
                }
            }
        }
        return ack;
    }

    //0x30 0x31 0x32
    private boolean analysisSpeedQuick() {
        // Sends up to eighteen speed shortcuts as frames 0x30, 0x31 and 0x32 of six entries each.
        // Present entries are packed into desc in order, so a gap in N moves later entries
        // forward. Each "a,b" entry fills two slots, and slots after the last entry are 0.
        // Example: 7 entries give len = 7/6 + 1 = 2 frames, 0x30 with entries 1-6 and 0x31 with
        // entry 7 plus zeros. With no entries nothing is sent and the step succeeds.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];

        String[] desc = new String[18];
        int count = 0;

        // Keys are looked up as speed_1_key through speed_18_key.
        for (int i = 1; i <= 18; i++) {
            key_value = mParamList.get(String.format(Locale.US, "speed_%d_key", i));
            if (key_value != null) {
                desc[count] = key_value;
                count++;
            }
        }

        int[] cmdid = {0x30, 0x31, 0x32};
        int len = 0;
        int i, j;
        int k = 0;

        len = (count / 6) + (((count % 6) > 0) ? 1 : 0);
        for (j = 0; j < len; j++) {
            for (i = 0; i < 6; i++) {
                // desc slots past count are null and become zero pairs. An entry without a comma
                // throws ArrayIndexOutOfBoundsException, and a space such as "10, 20" makes
                // parseInt throw NumberFormatException; either ends the send with the ERROR toast.
                if ((desc[k] == null) || desc[k].isEmpty()) {
                    value[i*2] = 0;
                    value[i*2 + 1] = 0;
                }
                else {
                    String[] temp = desc[k].split(",");
                    value[i*2] = Integer.parseInt(temp[0]);
                    value[i*2 + 1] = Integer.parseInt(temp[1]);
                }
                k++;
            }
            // ack is reset for each frame, so every frame needs its own acknowledgement; the first
            // frame that gets none fails the whole step.
            ack = false;
            for (int repeat = 0; repeat < 3; repeat++) {
                mStatus = (byte)0;
                Log.d(TAG, "send 0x" + Integer.toHexString(cmdid[j]));
                SerialPort.getInstance().SendFunctionKey(cmdid[j], value);
                synchronized (mLock) {
                    try {
                        mLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Sleep(500);
                    // Compared with this frame's own ID, so a late reply naming the previous frame
                    // does not count.
                    if (mStatus == cmdid[j]) {
                        ack = true;
                        Log.d(TAG, "recv " + "0x" + Integer.toHexString(mStatus));
                        break;
                    }
                }
            }
            if (!ack)
                return false;

        }
        return true;
    }

    //0x40-0x42
    private boolean analysisInclineQuick() {
        // Same packing and frame logic as analysisSpeedQuick, reading incline_1_key through
        // incline_18_key and sending with IDs 0x40, 0x41 and 0x42.
        boolean ack = false;
        String key_value;
        int value[] = new int[12];

        String[] desc = new String[18];
        int count = 0;

        for (int i = 1; i <= 18; i++) {
            key_value = mParamList.get(String.format(Locale.US, "incline_%d_key", i));
            if (key_value != null) {
                desc[count] = key_value;
                count++;
            }
        }

        int[] cmdid = {0x40, 0x41, 0x42};
        int len = 0;
        int i, j;
        int k = 0;

        // Frame count rounds up: 12 entries give 2 frames and 13 give 3. k never passes 18,
        // because desc holds at most 18 entries and len is at most 3.
        len = (count / 6) + (((count % 6) > 0) ? 1 : 0);
        for (j = 0; j < len; j++) {
            for (i = 0; i < 6; i++) {
                if ((desc[k] == null) || desc[k].isEmpty()) {
                    value[i*2] = 0;
                    value[i*2 + 1] = 0;
                }
                else {
                    String[] temp = desc[k].split(",");
                    value[i*2] = Integer.parseInt(temp[0]);
                    value[i*2 + 1] = Integer.parseInt(temp[1]);
                }
                k++;
            }
            // Each frame starts unacknowledged and gets up to three attempts before the whole step
            // returns false.
            ack = false;
            for (int repeat = 0; repeat < 3; repeat++) {
                mStatus = (byte)0;
                Log.d(TAG, "send 0x" + Integer.toHexString(cmdid[j]));
                SerialPort.getInstance().SendFunctionKey(cmdid[j], value);
                synchronized (mLock) {
                    try {
                        mLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Sleep(500);
                    if (mStatus == cmdid[j]) {
                        ack = true;
                        Log.d(TAG, "recv " + "0x" + Integer.toHexString(mStatus));
                        break;
                    }
                }
            }
            if (!ack)
                return false;

        }
        return true;
    }
}
