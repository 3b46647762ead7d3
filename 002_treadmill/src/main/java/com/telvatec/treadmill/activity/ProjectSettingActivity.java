/*
 * Shows the admin preference screen inside this activity's content area through the nested
 * fragment. Its entries open system settings, other screens of this app, or external packages by
 * package name. Before handing control to another app, the code clears
 * ControlerService.mCurrentActivityName and recreates the touch float view. It also recreates the
 * sport data window when the treadmill is running or paused. Text preferences are emptied when
 * opened and show their stored value as a summary while the screen is visible.
 */
package com.telvatec.treadmill.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.Selection;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.KeyProcess;

public class ProjectSettingActivity extends BaseActivity {
    private TextView tv_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_setting);
        // replace swaps out any fragment already in R.id.content, so recreation still leaves a
        // single settings fragment.
        getFragmentManager().beginTransaction().replace(R.id.content, new PrefsFragement()).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatWindowManager.createTouchFloatView(getApplicationContext());
        FloatWindowManager.removeSportDataWindow(getApplicationContext());
        // KeyProcess ignores key code 71 only from here until onPause restores it, so the effect
        // lasts only while this screen is in front.
        KeyProcess.ignoreKey(71);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyProcess.restoreKey(71);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static nested, so the framework can recreate the fragment without an enclosing activity
     * instance.
     */
    public static class PrefsFragement extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_admin);
            getPreferenceScreen().getSharedPreferences();

            findPreference("AndroidSettings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    // Cleared before leaving, as in toOtherApp. The float windows are recreated
                    // right after the settings screen starts: the sport data window only when the
                    // treadmill is running or paused.
                    ControlerService.mCurrentActivityName = "";

                    // when return,create and show window
                    FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());
                    if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                        FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());
                    }
                    return true;
                }
            });

            findPreference("AppConfig").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), AppConfActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
            });

            findPreference("TreadmillInfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), TreadmillActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
            });

            findPreference("ApkInstaller").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    toOtherApp("com.android.apkinstaller");
                    return true;
                }
            });

            findPreference("Explorer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    toOtherApp("com.android.rk");
                    return true;
                }
            });
        }

        /**
         * getLaunchIntentForPackage returns null when the package has no launchable activity. In
         * that case only a centered toast is shown, and neither the activity name nor the float
         * windows change.
         */
        public void toOtherApp(String packageName) {
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                Toast toast = Toast.makeText(getActivity(), getText(R.string.app_not_installed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                startActivity(intent);
                ControlerService.mCurrentActivityName = "";
                // when return,create and show window
                FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());
                if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                    FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());
                }
            }
        }

        @Override
        public boolean onPreferenceTreeClick(
                PreferenceScreen preferenceScreen, Preference preference) {
            super.onPreferenceTreeClick(preferenceScreen, preference);
            // Each time a text preference is opened, its field is emptied and the cursor is placed
            // at the end (position 0), so the old value must be typed again. Returning true
            // consumes every click.
            if (preference instanceof EditTextPreference) {
                EditText editText = ((EditTextPreference) preference).getEditText();
                editText.setText("");
                Editable text = editText.getText();
                Selection.setSelection(text, text.length());
            }
            return true;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // findPreference returns null for keys not on this screen, and instanceof is false for
            // null, so such keys are ignored.
            Preference pref = findPreference(key);
            if (pref instanceof EditTextPreference) {
                EditTextPreference etp = (EditTextPreference) pref;
                pref.setSummary(etp.getText());
            }
        }

        @Override
        public void onResume() {
            // The listener is active only between onResume and onPause, so summaries update only
            // while the fragment is visible.
            super.onResume();
            // register the listener
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregister the listener
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();

        }
    }
}
