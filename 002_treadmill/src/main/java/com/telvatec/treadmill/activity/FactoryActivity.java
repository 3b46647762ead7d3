/*
 * A service menu that routes six buttons to other apps, system settings, a password screen, the
 * custom-app screen and a language picker. When it launches settings or another app by package, it
 * records the target in ControlerService.mCurrentActivityName and shows the float window. Picking
 * a language calls LangChange. That stops a fixed package's process or calls memInfo.KillApp when
 * the index changes, then stores it in AppConfig.LangID. If the device locale differs, it switches
 * the locale through SuUtil and restarts the home screen. It then enables and sets a pinyin or
 * latin input method with shell commands.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.memInfo;

import java.util.List;
import java.util.Locale;

public class FactoryActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Parallel to strLang: the dialog's clicked index selects both the label and the locale, and
     * both arrays have nine entries.
     */
    private static final Locale[] lang={
            Locale.SIMPLIFIED_CHINESE,
            Locale.US,
            Locale.GERMAN,
            Locale.ITALIAN,
            Locale.FRENCH,
            new Locale("es"),
            new Locale("ru"),
            new Locale("tr"),
            new Locale("pt"),
    };

    private static final String[] strLang={
            "中文 (简体)",
            "English (United States)",
            "Deutsch",
            "Italiano",
            "Français",
            "Español",
            "Русский",
            "Türkiye",
            "Português",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_factory);
        initView();
    }

    public void initView()
    {
        View btnApkInstall=findViewById(R.id.btnApkInstall);
        View btnSelectLang=findViewById(R.id.btn_langselect);
        View btnNativeSetting=findViewById(R.id.btnNativeSetting);
        View btnExplorer=findViewById(R.id.btnExplorer);
        View btnVerifyXGZ=findViewById(R.id.btnVerifyXGZ);
        View btnCustomApp=findViewById(R.id.btnCustomApp);


        btnApkInstall.setOnClickListener(this);
        btnSelectLang.setOnClickListener(this);
        btnNativeSetting.setOnClickListener(this);
        btnExplorer.setOnClickListener(this);
        btnVerifyXGZ.setOnClickListener(this);
        btnCustomApp.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids not listed fall through and do nothing.
        switch (v.getId())
        {
            case R.id.btn_langselect:
                showLanguageDialog();
                break;
            case R.id.btnApkInstall:
                toOtherApp("com.android.apkinstaller");
                break;
            case R.id.btnNativeSetting:
                // Set before starting the activity so the recorded name is already in place when
                // settings opens.
                ControlerService.mCurrentActivityName=Settings.ACTION_SETTINGS;
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                FloatWindowManager.showFloatWindow(getApplicationContext());//显示悬浮窗，提供开始运动功能
                break;
            case R.id.btnExplorer:
                toOtherApp("com.android.rk");
                break;
            case R.id.btnVerifyXGZ:
                startActivity(new Intent(this,XGZPassActivity.class));
                break;
            case R.id.btnCustomApp:
                startActivity(new Intent(this,CustomAppActivity.class));
                break;

        }
    }

    private void LangChange(int langid){
        // Wraps the index into range, e.g. 10 % 9 = 1; dialog indices 0 to 8 are unchanged.
        langid=langid%lang.length;
        if(AppConfig.LangID != langid)
        {
            // The process stop runs only when the index actually changes. API 23 and later use
            // SuUtil.killProcess on a fixed package, older releases use memInfo.KillApp.
            if (Build.VERSION.SDK_INT >= 23)
                SuUtil.killProcess("com.tencent.qqmusicpad");
            else
                memInfo.KillApp(getApplicationContext());
        }
        AppConfig.LangID = langid;

        if(!getResources().getConfiguration().locale.equals(lang[langid]))
        {
            // Passes the locale string, e.g. "en_US" for Locale.US. restartApplication only starts
            // an activity, so the input method setup below still runs.
            SuUtil.execSupertool("setlang "+lang[langid].toString());
            restartApplication();
        }

        //配置输入法，中文时启用拼音输入法，其他语言时启用拉丁输入法
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        List<InputMethodInfo> mThirdIMEList = imm.getInputMethodList();
        // -1 means not found. When several ids match, the last one in the list wins.
        int cnIME=-1;
        int enIME=-1;
        for(int i = 0; i < mThirdIMEList.size();i++){
            String pkg = mThirdIMEList.get(i).getId();
            // Checked first, so an id containing both "pinyin" and "latin" counts as pinyin.
            if(pkg.toLowerCase().contains("pinyin")) {
                cnIME=i;
            }
            else if(pkg.toLowerCase().contains("latin")) {
                enIME=i;
            }
        }
        if(enIME==-1  && cnIME!=-1)
            enIME=cnIME;

        // Only Simplified Chinese, whose locale string is "zh_CN", takes this branch; every other
        // language prefers the latin method.
        if( lang[langid].toString().equals("zh_CN") )//中文输入法开，英文输入法关
        {
            if(cnIME!=-1)
            {
                // Each method is enabled before it is set as default. Output is discarded, so a
                // failing command goes unreported.
                SuUtil.exec("ime enable "+mThirdIMEList.get(cnIME).getId()+ " >/dev/null 2>&1");
                SuUtil.exec("ime set "+mThirdIMEList.get(cnIME).getId()+ " >/dev/null 2>&1");
            }
            if(enIME!=-1)
                SuUtil.exec("ime disable "+mThirdIMEList.get(enIME).getId()+ " >/dev/null 2>&1");
        }else{
            if(enIME!=-1)
            {
                SuUtil.exec("ime enable "+mThirdIMEList.get(enIME).getId()+ " >/dev/null 2>&1");
                SuUtil.exec("ime set "+mThirdIMEList.get(enIME).getId()+ " >/dev/null 2>&1");
            }
            if(cnIME!=-1)
                SuUtil.exec("ime disable " + mThirdIMEList.get(cnIME).getId() + " >/dev/null 2>&1");
        }
    }

    private void showLanguageDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.theDialog);

        alertDialogBuilder.setTitle(R.string.language_control);
                final AlertDialog alertDialog = alertDialogBuilder.setItems(strLang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into strLang and therefore into lang.
                        LangChange(which);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
                // Dialog buttons exist only after show(); the size is 30 in sp, the default unit
                // of setTextSize.
                Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextSize(30);
    }

    private void restartApplication() {
        final Intent intent = new Intent(this, XGZHomeActivity.class);
        // CLEAR_TOP removes activities above an existing XGZHomeActivity in the task instead of
        // stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Finds the first launcher activity whose label equals either name and opens its package.
     * Unlike the package-name overload, it neither records mCurrentActivityName nor shows the
     * float window.
     */
    public void toOtherApp(String AppName_zh,String AppName_eh) {
        int targetAppindex=-1;
        Intent intent=new Intent();
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent,0);
        //按显示名称判断是否安装了此应用
        for (int i=0;i<appList.size();i++)
        {
            if(appList.get(i).loadLabel(getPackageManager()).equals(AppName_zh) || appList.get(i).loadLabel(getPackageManager()).equals(AppName_eh)) {
                targetAppindex=i;
                break;
            }
        }
        if(targetAppindex==-1){
            Toast toast = Toast.makeText(this,getText(R.string.app_not_installed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }else {
            ResolveInfo info = appList.get(targetAppindex);
            Intent intent1=pm.getLaunchIntentForPackage(info.activityInfo.packageName);

            startActivity(intent1);
        }
    }

    /**
     * A null launch intent means the package is missing or has no launcher activity, so a centered
     * toast is shown and nothing starts.
     */
    public void toOtherApp(String packageName) {
        PackageManager pm = getPackageManager();
        Intent intent1= pm.getLaunchIntentForPackage(packageName);
        if (intent1 == null)
        {
            Toast toast = Toast.makeText(this,getText(R.string.app_not_installed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // Records the launch activity's class name before starting it, and the float window is
        // shown over the launched app.
        ControlerService.mCurrentActivityName=intent1.getComponent().getClassName();
        startActivity(intent1);
        FloatWindowManager.showFloatWindow(getApplicationContext());//显示悬浮窗，提供开始运动功能
    }

    @Override
    public boolean canCreateSportData() {
        return false;
    }
}
