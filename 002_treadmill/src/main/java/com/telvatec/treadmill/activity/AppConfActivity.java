/*
 * A settings screen whose fragment is built from the preferences XML. It fills read-only summaries
 * with the app, meter and OS versions and the treadmill model. Click handlers open the check and
 * test screens or send fixed serial commands to the treadmill. While the fragment is resumed,
 * edits to shared preferences are copied into static AppConfig fields. Changes to either incline
 * preference also re-run Treadmill.initTreadmillParameter. A hidden gesture of five taps on the
 * app version opens a password dialog that turns serial logging on or off. The activity ignores
 * key 71 only while it is in the foreground.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.widget.EditText;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.controler.TreadmillConfig;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.util.SysProp;

public class AppConfActivity extends BaseActivity {
    
    private static final String TAG = "AppConfActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_conf);

        // replace rather than add, so a recreated activity swaps in a fresh SettingsFragment
        // instead of stacking a second one in R.id.content.
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Key 71 is ignored only between onResume and onPause; the matching restoreKey in onPause
        // hands it back to other screens.
        KeyProcess.ignoreKey(71);
        Log.v(TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyProcess.restoreKey(71);
        Log.v(TAG, "OnPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }

    /**
     * Registered as a shared-preference listener only in onResume and unregistered in onPause, so
     * stored values reach AppConfig only while this fragment is visible.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
        /**
         * Counts taps on APPVersion; it is reset to 0 in onCreate and after every fifth tap.
         */
        private int mClickTimes = 0;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);
            SharedPreferences sharedPreferences = this.getPreferenceScreen().getSharedPreferences();
            Preference pf_MaintenancePeriod = findPreference("MaintenancePeriod");
            // Shows the stored period, or "300" when nothing is saved yet;
            // onSharedPreferenceChanged keeps it current afterwards.
            pf_MaintenancePeriod.setSummary(sharedPreferences.getString("MaintenancePeriod","300"));
            
            String appVerion = "v1.6.0 220921  08:43:30";
            Preference ApkVersion = findPreference("APPVersion");
            ApkVersion.setSummary(appVerion);
            
            Preference pf_MeterVersion = findPreference("MeterVersion");
            pf_MeterVersion.setSummary(GlobleConfig.MeterVersion);
            
            Preference pf_OSVersion = findPreference("OSVersion");
            pf_OSVersion.setSummary(Build.DISPLAY);
            
            // The model comes from a new TreadmillConfig. Its summary and click handler are set
            // only when the model string is non-empty. A model starting with "None" gets the
            // summary but no click handler.
            TreadmillConfig config = new TreadmillConfig();
            String TreadmillModel = config.getTreadmillModel();
            if(TreadmillModel != null && !TreadmillModel.isEmpty()){
                Preference pf_TreadmillModel = findPreference("TreadmillModel");
                pf_TreadmillModel.setSummary(TreadmillModel);
                if(!TreadmillModel.startsWith("None")){
                    pf_TreadmillModel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                        
                        @Override
                        public boolean onPreferenceClick(Preference preference){
                            TreadmillConfig mTreadmillConfig = new TreadmillConfig();
                            // Each click builds a fresh TreadmillConfig and calls Init with the
                            // hosting activity and the argument 2.
                            mTreadmillConfig.Init(getActivity(), 2);
                            return true;
                        }
                    });
                }
            }
            Preference pf_CheckDevice= findPreference("CheckDevice");
            pf_CheckDevice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Intent intent = new Intent(getActivity(),CheckActivity.class);
                    startActivity(intent);
                    // Finishing here keeps the settings screen off the back stack beneath
                    // CheckActivity; the key and screen tests below do not finish, so Back returns
                    // here.
                    getActivity().finish();
                    return true;
                }
            });
            Preference pf_TestKey = findPreference("TestKey");
            pf_TestKey.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Intent intent = new Intent(getActivity(),TestKeyActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            Preference pf_TestScreen= findPreference("TestScreen");
            pf_TestScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    Intent intent = new Intent(getActivity(),TestScreenActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
            Preference pf_AddOil= findPreference("AddOil");
            pf_AddOil.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    // Sends a fixed command through the SerialPort singleton without waiting for a
                    // reply; returning true marks the click as handled.
                    SerialPort.getInstance().SendCommandToTreadmill((short)0xA3, (short)0x3,(short)40);
                    return true;
                }
            });
            
            Preference pf_SelfCheck= findPreference("SelfCheck");
            pf_SelfCheck.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    SerialPort.getInstance().SendCommandToTreadmill((short)0xA3, (short)0x20,(short)00);
                    return true;
                }
            });
            Preference pf_TestMode = findPreference("TestMode");
            // The instanceof check guards the cast; if TestMode is not a SwitchPreference, the
            // switch is not wired and GlobleConfig.TestMode is left alone.
            if(pf_TestMode != null && pf_TestMode instanceof SwitchPreference){
                SwitchPreference mSwitchPreference = (SwitchPreference)pf_TestMode;
                // The switch shows the runtime flag rather than the stored value; the change
                // listener writes it back, and returning true lets the preference save the new
                // state.
                mSwitchPreference.setChecked(GlobleConfig.TestMode);
                pf_TestMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Log.d(TAG,"newValue="+newValue);
                        GlobleConfig.TestMode = (Boolean)newValue;
                        return true;
                    }
                });
            }
            
            Preference pf_APPVersion = findPreference("APPVersion");
            // Taps 1 to 4 only increment; tap 5 resets the count to 0 and shows the dialog, so tap
            // 10 shows it again.
            mClickTimes = 0;
            pf_APPVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                
                @Override
                public boolean onPreferenceClick(Preference preference){
                    mClickTimes++;
                    if(mClickTimes >= 5){
                        mClickTimes = 0;
                        final EditText editText = new EditText(getActivity());
                        editText.setSingleLine();
                        editText.requestFocus();
                        editText.setFocusable(true);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.theDialog);
                        builder.setTitle(R.string.password);
                        builder.setView(editText);
                        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                                String pwd = editText.getText().toString();
                                // Empty input is ignored; any other text goes to applyLogCommand,
                                // which acts only on two exact strings.
                                if(!pwd.isEmpty())
                                applyLogCommand(pwd);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel,null);
                        AlertDialog dialog = builder.show();
                        // getButton returns the buttons only after the dialog is shown, which is
                        // why the text is enlarged after builder.show().
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30);
                    }
                    return true;
                }
            });
        }

        /**
         * Sets both the in-memory flag and the persist.* system property, so the choice outlasts
         * this process. Any string other than "openlog" or "closelog" does nothing.
         */
        private void applyLogCommand(String command){
            if("openlog".equals(command)){
                GlobleConfig.ShowSerialLog = true;
                SysProp.set("persist.show_serial_log","1");
            } else if("closelog".equals(command)){
                GlobleConfig.ShowSerialLog = false;
                SysProp.set("persist.show_serial_log","0");
            }
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The generic summary update runs first for any EditTextPreference; the per-key
            // branches below may overwrite it.
            Preference pref_item = findPreference(key);
            // 更新summary
            if (pref_item instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference)pref_item;
                pref_item.setSummary(editTextPreference.getText());
            }
            // An empty DefaultIncline counts as 0, so "" gives 0 and "5" gives 5. Treadmill
            // parameters are then re-initialised to pick up the new value.
            if(key.equals("DefaultIncline") ){
                String defIncline = sharedPreferences.getString(key, "0");
                AppConfig.DefaultIncline = Integer.parseInt(defIncline.isEmpty() ? "0": defIncline);
                Treadmill.initTreadmillParameter();
            }else if(key.equals("MaintenancePeriod") ){
                String period = sharedPreferences.getString(key, "300");
                // An empty entry falls back to "300". A non-numeric entry such as "abc" lands in
                // the catch: AppConfig keeps its previous period, and the summary shows that
                // number instead of the typed text.
                period = period.isEmpty() ? "300": period;
                try{
                    AppConfig.MaintenancePeriod = Integer.parseInt(period);
                    pref_item.setSummary(""+AppConfig.MaintenancePeriod);
                }catch(Exception e){
                    pref_item.setSummary(""+AppConfig.MaintenancePeriod);
                }
            }else if(key.equals("MinMemory") ){
                AppConfig.MinMemory = Integer.parseInt(sharedPreferences.getString(key, "200"));
            }else if(key.equals("HaveIncline") ){
                AppConfig.HaveIncline = sharedPreferences.getBoolean(key, true);
                Treadmill.initTreadmillParameter();
            }else if(key.equals("HaveTTS") ){
                AppConfig.HaveTTS = sharedPreferences.getBoolean(key, false);
            }else if(key.equals("BootAnimation")){
                // BootAnimation is only logged; no field is updated.
                Log.d(TAG,sharedPreferences.getString(key, "TELVATEC"));
            }else if(key.equals("DisplayQRCode")){
                AppConfig.DisplayQRCode = sharedPreferences.getBoolean(key, true);
            }else if(key.equals("MinIncline")){
                String defIncline = sharedPreferences.getString(key, "0");
                AppConfig.MinIncline = Integer.parseInt(defIncline.isEmpty() ? "0": defIncline);
            }
        }
        
        @Override
        public void onResume(){
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        @Override
        public void onPause(){
            // Unregistering before super.onPause means edits made while paused are saved but not
            // copied into AppConfig here.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
        
        }
    }
