/*
 * Shows a grid of launchable apps picked from one of two fixed package whitelists, chosen by
 * whether the current locale string is exactly zh_CN, and launches the tapped one. getAppList
 * fills mAppList in place, the SimpleAdapter reads that same list, and pkgReceiver rebuilds it and
 * notifies the adapter when a whitelisted package is installed or removed. Before launching, the
 * click handler stops the host activity's music, clears ControlerService.mCurrentActivityName and
 * opens floating windows over the launched app. It adds the sport data window only while the
 * treadmill runs or is paused. Treadmill mode is shared static state, and showing this fragment
 * while idle switches it to manual mode.
 */
package com.telvatec.treadmill.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.MainActivity;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.memInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFragment extends BaseFragment {
    private View mContentView;
    private SimpleAdapter adapter;
    private GridView mGridView;
    private List<Map<String, Object>> mAppList;
    /**
     * Whitelist for every locale other than zh_CN; array order is the order tiles appear in the
     * grid, since getAppList walks it front to back.
     */
    private final String[] appsEN = new String[]{"com.google.android.youtube",
            "com.twitter.android",
            "com.android.chrome",
            "com.netflix.mediaclient",
            "com.facebook.katana",
            "com.spotify.music",
            "com.amazon.avod.thirdpartyclient",
            "com.actionsmicro.ezscreen",};
    /**
     * Used only when the locale string equals zh_CN exactly, so any other Chinese locale falls
     * back to appsEN.
     */
    private final String[] appsCN = new String[]{
            "com.baidu.searchbox",
            "com.elinkway.tvlive2",
            "com.dianshijia.newlive",
            "com.hpplay.happyplay.aw",
    };
    private final BroadcastReceiver pkgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "recv:" + intent.toString());
            // The data string has the form package:<name>, so cutting the prefix length leaves the
            // bare name, e.g. package:com.a.b becomes com.a.b.
            String packageName = intent.getDataString().substring("package:".length());
            // Same locale choice as getAppList, so only changes to packages on the shown whitelist
            // trigger a rebuild; other installs and removals are ignored.
            final String[] apps = getResources().getConfiguration().locale.toString()
                    .equals("zh_CN") ? appsCN : appsEN;
            for (int i = 0; i < apps.length; i++) {
                if (apps[i].equals(packageName)) {
                    // getAppList clears and refills mAppList in place, and the adapter holds that
                    // same list object, so notifying the adapter is enough to redraw the grid.
                    getAppList();
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.layout_apps, container, false);
        // The list must exist before getAppList, which starts by clearing it, and before the
        // adapter is built around this same reference.
        mAppList = new ArrayList<>();
        getAppList();
        mGridView = mContentView.findViewById(R.id.gridView);
        adapter = new SimpleAdapter(getActivity(), mAppList,
                R.layout.gridview_apps_item,
                new String[]{"appIcon", "appName"},
                new int[]{R.id.icon, R.id.appName});
        // SimpleAdapter's default binding does not accept a Drawable for an ImageView, so icons
        // are set here; returning false hands every other view and value back to the default
        // binding.
        final SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data,
                                        String textRepresentation) {
                if (view instanceof ImageView && data instanceof Drawable) {
                    ImageView iv = (ImageView) view;
                    iv.setImageDrawable((Drawable) data);
                    return true;
                } else
                    return false;
            }
        };
        adapter.setViewBinder(binder);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The package name is stored in the map but bound to no view; it tells which app
                // the tapped tile stands for.
                String packageName = (String) mAppList.get(position).get("packageName");

                // On API level 22 or lower the special-cased package is not launched directly: its
                // tile opens the mobile site in a Custom Tab instead, matching how getAppList
                // built that tile.
                if (Build.VERSION.SDK_INT <= 22) {
                    if (packageName.equals("com.google.android.youtube")) {
                        stopMusic();
                        ControlerService.mCurrentActivityName = "";
                        openYoutube();

                        FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());
                        if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                            FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());
                        }
                        return;
                    }
                }

                PackageManager packageManager = getActivity().getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                // A package with no launcher activity yields a null intent, and the tap then does
                // nothing at all.
                if (intent != null) {
                    // memInfo.KillOtherAppExclude runs for every launched package except the one
                    // named in this condition.
                    if (!packageName.equals("com.hpplay.happyplay.aw"))
                        memInfo.KillOtherAppExclude(getActivity(), packageName);
                    stopMusic();
                    getActivity().startActivity(intent);

                    ControlerService.mCurrentActivityName = "";
                    FloatWindowManager.createTouchFloatView(getActivity().getApplicationContext());
                    // The sport data window is added only while a session is running or paused, so
                    // an idle treadmill gets just the touch float view.
                    if (Treadmill.isTreadmillRunning() || Treadmill.getStatus() == Treadmill.PAUSE) {
                        FloatWindowManager.createSportDataWindow(getActivity().getApplicationContext());
                    }
                }
            }
        });


        // Listening for both add and remove with the package scheme keeps the grid in step with
        // installs; onDestroyView unregisters, pairing one registration with each created view.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        getActivity().registerReceiver(pkgReceiver, filter);
        return mContentView;
    }

    /**
     * Requires the host activity to be MainActivity; any other host fails the cast.
     */
    public void stopMusic() {
        ((MainActivity) getActivity()).stopMusic();
    }


    private void updateDisplay() {

    }


    private void openYoutube() {
        try {
            // The tab is pinned to the browser package with share, download and star buttons
            // turned off; if launching fails, the exception is printed and the tap has no effect.
            final CustomTabsIntent.Builder tabIntentBuilder = new CustomTabsIntent.Builder();
            tabIntentBuilder.setShowTitle(true);
            tabIntentBuilder.setInstantAppsEnabled(false);
            CustomTabsIntent tabIntent = tabIntentBuilder.build();
            tabIntent.intent.putExtra(CustomTabsIntent.EXTRA_DEFAULT_SHARE_MENU_ITEM, false);
            tabIntent.intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 2);
            tabIntent.intent.putExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, true);
            tabIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON", true);
            tabIntent.intent.putExtra("org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON", true);
            tabIntent.intent.putExtra("android.support.customtabs.extra.SEND_TO_EXTERNAL_HANDLER", false);
            tabIntent.intent.setPackage("com.android.chrome");
            tabIntent.launchUrl(getActivity(), Uri.parse("https://m.youtube.com"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getAppList() {
        // Clearing first makes each call a full rebuild, so repeated receiver broadcasts never
        // duplicate tiles.
        mAppList.clear();
        final String[] apps = getResources().getConfiguration().locale.toString()
                .equals("zh_CN") ? appsCN : appsEN;
        final PackageManager pm = getActivity().getPackageManager();
        for (int i = 0; i < apps.length; i++) {
            if (Build.VERSION.SDK_INT <= 22) {
                // On old systems YouTube is offered through Chrome
                if (apps[i].equals("com.google.android.youtube")) {
                    // This tile depends on the browser package rather than its own: it appears
                    // only if the browser is installed, and uses a bundled icon and a fixed label.
                    ApplicationInfo info = null;
                    try {
                        info = pm.getApplicationInfo("com.android.chrome", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        info = null;
                    }
                    if (info == null)
                        continue;
                    Map<String, Object> map = new HashMap<>();
                    map.put("appName", "Youtube");
                    map.put("packageName", "com.google.android.youtube");
                    map.put("appIcon", getActivity().getResources().getDrawable(R.drawable.app_youtube));
                    mAppList.add(map);
                    continue;
                }
            }

            // Packages that are not installed, or installed but disabled, are left out of the
            // grid.
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(apps[i], 0);
            } catch (PackageManager.NameNotFoundException e) {
                info = null;
            }
            if (info == null)
                continue;
            if (!info.enabled)
                continue;
            Map<String, Object> map = new HashMap<>();
            map.put("appName", info.loadLabel(pm).toString());
            map.put("packageName", apps[i]);
            // The icon is loaded from the app's own resources at density 480; if the resources or
            // the drawable cannot be loaded, the entry is still added, just without an appIcon
            // key.
            Resources resources = null;
            try {
                resources = pm.getResourcesForApplication(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (resources != null) {
                try {
                    map.put("appIcon", resources.getDrawableForDensity(info.icon, 480));
                } catch (Exception e) {
                }
            }
            mAppList.add(map);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown while the treadmill is idle, the shared mode is reset to
        // manual; a running or paused session keeps its mode.
        if (!hidden) {
            if (Treadmill.getStatus() == Treadmill.STATIC) {
                Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(pkgReceiver);
    }
}
