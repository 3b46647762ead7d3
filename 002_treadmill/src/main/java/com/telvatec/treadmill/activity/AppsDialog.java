/*
 * A dialog showing a grid of app icons that launches the chosen app. getAppList builds the rows.
 * It starts from a built-in package list, switched to a second list when the locale is simplified
 * Chinese (China). A user custom list from AppConfig replaces it when enabled; otherwise a
 * matching locale entry from /etc/app.lst does. Only installed, enabled packages get a row, each
 * holding its label, package name and, when loadable, its icon. A click sends a music command to
 * ControlerService, then launches the package. When a launch intent exists, it also stops other
 * apps, shows the floating window and dismisses the dialog.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.util.memInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsDialog extends Dialog {
    private static final String TAG = "AppsDialog";
    /**
     * Parsed from /etc/app.lst at most once per process and keyed by locale string, such as
     * "zh_CN". It stays null if the file cannot be opened, so each later dialog tries again.
     */
    static HashMap<String, String[]> customAppList;
    
    /**
     * One map per row with the keys appName, packageName and, when the icon loads, appIcon.
     */
    List<Map<String,Object>> mAppList =  new ArrayList<Map<String,Object>>();;
    List<String> mDisplayAppList =  new ArrayList<String>();;
    public AppsDialog(Context context) {
        super(context, R.style.FolderDialog);
    }

    public AppsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AppsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_internet);
        
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setCanceledOnTouchOutside(true);
        getAppList();
        
        GridView AppGrid = findViewById(R.id.gridView);
        // Binds the "appIcon" and "appName" keys to R.id.icon and R.id.appName in each grid cell.
        SimpleAdapter gridviewAdapter = new SimpleAdapter(getContext(), mAppList, R.layout.gridview_apps_item, new String[] { "appIcon", "appName" }, new int[] {R.id.icon, R.id.appName });

        // SimpleAdapter cannot bind a Drawable on its own. This binder sets it directly and
        // returns false for everything else, so the text falls back to default binding.
        gridviewAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){  
            @Override  
            public boolean setViewValue(View view, Object data, String textRepresentation) {  
                if (view instanceof ImageView && data instanceof Drawable) {  
                    ImageView iv = (ImageView) view;  
                    iv.setImageDrawable((Drawable) data);  
                    return true;  
                } else  
                    return false;  
            }  
        }); 
        
        AppGrid.setAdapter(gridviewAdapter);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.list_anim);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // Each grid item starts its animation 0.2 of the animation's duration after the previous
        // one.
        controller.setDelay(0.2f); // 1/5 of duration
        AppGrid.setLayoutAnimation(controller);
        
        
        AppGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id){
                // The music command is sent on every click, even when the package turns out to
                // have no launch intent.
                Intent startMusic = new Intent(getContext(), ControlerService.class);
                startMusic.setAction("com.telvatec.treadmill.action.LocalMusic");
                startMusic.putExtra("music_command", 50);
                getContext().startService(startMusic);
    
                String packageName = (String) mAppList.get(position).get("packageName");
                Intent startAPP = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                // A package with no launcher activity gives null here; nothing else happens and
                // the dialog stays open.
                if (startAPP != null) {
                    // Records the launched component's class as the current activity, the same
                    // field BaseActivity keeps for its own screens.
                    ControlerService.mCurrentActivityName = startAPP.getComponent().getClassName();
                    memInfo.KillOtherAppExclude(getContext(),packageName);
                    getContext().startActivity(startAPP); 
                    FloatWindowManager.showFloatWindow(getContext().getApplicationContext()); 
                    dismiss();
                }
    
            }
        });
    }

    private void getAppList() {
        mAppList.clear();
        
        String[] AppListDefault = {
                "com.google.android.youtube" ,
                "com.twitter.android",
                "com.android.chrome",
                "com.netflix.mediaclient",
                "com.facebook.katana",
                "com.spotify.music",
                "com.amazon.avod.thirdpartyclient",
        };
        String[] AppListZH = {
            "com.youku.phone",
            "com.qiyi.video.pad",
            "com.tencent.qqmusic",
            "com.tencent.qqmusicpad",
            "com.tencent.mm",
            "com.tencent.mtt",
            "com.ss.android.article.news",
            "com.elinkway.tvlive2",
            "com.dianshijia.newlive",
            "com.hpplay.happyplay.aw",
        };
        String[] AppList = AppListDefault;
        String appLang = getContext().getResources().getConfiguration().locale.toString();
        // Either the locale string "zh_CN" or the language tag "zh-Hans-CN" selects the Chinese
        // list.
        if(appLang.equals("zh_CN") || getContext().getResources().getConfiguration().locale.toLanguageTag().equals("zh-Hans-CN")){
            AppList = AppListZH;
        }
        getCustomAppList();
        
        // The user list wins when enabled and non-null. Otherwise the file entry is looked up by
        // the locale's toString form, not its language tag. For example, a line "zh_CN=a,b" yields
        // {a, b} under a zh_CN locale.
        if(AppConfig.CustomAppEnabled && AppConfig.UserCustomAppList != null){
            AppList = AppConfig.UserCustomAppList.toArray(new String[0]);
        }else{
            if(customAppList != null && customAppList.containsKey(appLang)){
                AppList = customAppList.get(appLang);
            }
        }
        PackageManager pm = getContext().getPackageManager();
        for(int i=0;i<AppList.length;i++){
            ApplicationInfo appInfo  = null;
            try {
                // A missing package leaves appInfo null, and it is skipped below along with
                // disabled apps.
                appInfo = pm.getApplicationInfo(AppList[i], 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if( appInfo == null || appInfo.enabled == false){
                continue;
            }
            Map<String,Object> appAdapter=  new HashMap<String,Object>();
            appAdapter.put("appName", appInfo.loadLabel(pm).toString());
            appAdapter.put("packageName", AppList[i]);
            Resources resource = null;
            try {
                resource = pm.getResourcesForApplication(appInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(resource != null){
                try {
                    // Asks for the icon drawn for 480 dpi; on failure the row has no appIcon key
                    // and the grid cell shows no icon from this row.
                    Drawable drawable = resource.getDrawableForDensity(appInfo.icon, 480);
                    appAdapter.put("appIcon", drawable);
                } catch (Exception e) {
                }
            }
            mAppList.add(appAdapter);
        }
    }
    private void getCustomAppList(){
        if(customAppList != null){
            return;
        }
        String line = null;
        try {
            File app_lst = new File("/etc/app.lst");
            BufferedReader br = new BufferedReader(new FileReader(app_lst));
            customAppList = new HashMap<String, String[]>();
            while ((line = br.readLine()) != null) {
                // Each line needs exactly one "=". "en_US=a,b" is kept, while "x=y=z" or a line
                // without "=" is skipped. Nothing is trimmed, so spaces stay part of the package
                // names.
                String lng[] = line.split("=");
                if(lng == null || lng.length != 2){
                    continue;
                }
                String items[] = lng[1].split(",");
                customAppList.put(lng[0], items);
            }
            br.close();
        }catch (IOException e) { 
        }
    }
}
