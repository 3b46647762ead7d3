/*
 * Lists installed non-system apps in a checkbox list and persists which package names the user
 * picked. getAppList fills appList, and AppAdapter copies it into dataList plus a parallel
 * isSelected flag list, which initView pre-sets from AppConfig.UserCustomAppList. Row clicks and
 * checkbox clicks both write into isSelected. The confirm button rebuilds
 * AppConfig.UserCustomAppList from those flags and saves it, the enabled flag and a timestamp to
 * the default SharedPreferences. The switch toggles AppConfig.CustomAppEnabled and shows the cover
 * view while the feature is off.
 */
package com.telvatec.treadmill.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomAppActivity extends BaseActivity{
    /**
     * Keyed by package name, so each package appears once. Rows follow HashMap iteration order,
     * which is not sorted.
     */
    HashMap<String,AppInfo> appList = new HashMap<>();

    private ListView appListView;
    private AppAdapter appAdapter;
    private View btn_sure;
    private View cover;//伪遮罩，禁用选择功能

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_app);
        initView();
    }

    private void initView()
    {
        String lang = getResources().getConfiguration().locale.toString();

        // Must run before the adapter is built, because the adapter copies the map only in its
        // constructor.
        getAppList();
        //显示全部应用列表
        appListView = findViewById(R.id.listView);
        appAdapter = new AppAdapter(this,appList);
        appListView.setAdapter(appAdapter);
        //恢复选择状态
        ArrayList<Boolean> isSelected = appAdapter.getIsSelected();
        ArrayList<AppInfo> dataList=appAdapter.getDataList();
        for (int i=0;i<dataList.size();i++) {
            // Saved packages that are no longer installed match no row. The next confirm rebuilds
            // the list from rows only, so those names are dropped.
            if(AppConfig.UserCustomAppList.contains(dataList.get(i).packageName)) {
                isSelected.set(i,true);
            }
        }

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                CheckBox cb = arg1.findViewById(R.id.select);
                cb.setChecked(!cb.isChecked());
                // arg2 is the row position, matching the index into isSelected and dataList.
                appAdapter.getIsSelected().set(arg2, cb.isChecked());
            }
        });

        //注册确认按钮
        btn_sure = findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存被选中的应用列表到AppConfig中
                AppConfig.UserCustomAppList.clear();
                // Only flagged rows are kept. For example, flags [true, false, true] store the
                // package names of rows 0 and 2.
                for (int i=0;i<appAdapter.getIsSelected().size();i++) {
                    if (appAdapter.getIsSelected().get(i)) {
                        AppInfo ai = (AppInfo) appAdapter.getItem(i);
                        AppConfig.UserCustomAppList.add(ai.packageName);
                    }
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CustomAppActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                // Saves the switch's current in-memory state. Toggling the switch alone is not
                // persisted until confirm is pressed.
                editor.putBoolean("CustomAppEnabled",AppConfig.CustomAppEnabled);
                // Stored as a new HashSet, so the saved set keeps no order.
                editor.putStringSet("CustomAppList",new HashSet<String>(AppConfig.UserCustomAppList));
                editor.putLong("CustomAppUpdateTime",System.currentTimeMillis());
                // commit() writes synchronously; its success result is ignored.
                editor.commit();

            }
        });

        cover=findViewById(R.id.cover);
        //开关控制列表的可选中状态
        Switch control=findViewById(R.id.switcher);
        control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes only the in-memory flag; the confirm button is what persists it.
                AppConfig.CustomAppEnabled=isChecked;
                cover.setVisibility(isChecked?View.INVISIBLE:View.VISIBLE);
            }
        });
        // The listener fires only if this call changes the switch state. If the flag already
        // matches the switch's initial state, the cover keeps its layout-defined visibility.
        control.setChecked(AppConfig.CustomAppEnabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getAppList()
    {
        PackageManager localPackageManager = getPackageManager();
        // Flags 0 requests no extra package details; only applicationInfo, versionName and
        // versionCode are read below.
        List<PackageInfo> appInstalledList = localPackageManager.getInstalledPackages(0);
        for (PackageInfo appInfo : appInstalledList) {
            // System apps are skipped, as are packages whose name contains "adialog" or
            // "telvatec".
            if ((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                continue;
            if(appInfo.packageName.contains("adialog"))
                continue;
            if(appInfo.packageName.contains("telvatec"))
                continue;

            AppInfo ai=new AppInfo();
            ai.appName=appInfo.applicationInfo.loadLabel(localPackageManager).toString();
            ai.packageName=appInfo.packageName;
            try {
                // Loads the icon through the app's own resources. Any exception falls back to
                // PackageManager.loadIcon.
                ai.appIcon=localPackageManager.getResourcesForApplication(appInfo.applicationInfo).getDrawable(appInfo.applicationInfo.icon);
            } catch (Exception e) {
                ai.appIcon = appInfo.applicationInfo.loadIcon(localPackageManager);
            }
            ai.versionName=appInfo.versionName;
            ai.versionCode=appInfo.versionCode;
            ai.print();
            // A later entry with the same package name replaces the earlier one.
            appList.put(ai.packageName,ai);
        }
    }

    private class AppAdapter extends  BaseAdapter {
        Context context;
        /**
         * dataList and isSelected are parallel: index i of each describes the same row, and both
         * always have the same length.
         */
        ArrayList<AppInfo> dataList=new ArrayList<>();
        private ArrayList<Boolean> isSelected=new ArrayList<>();

        public AppAdapter(Context context) {
            super();
            this.context = context;
        }

        public AppAdapter(Context context, HashMap<String, AppInfo> inputDataList) {
            this(context);
            setDataList(inputDataList,false);
        }

        /**
         * Rebuilds both lists from the map with every flag false. The constructor passes
         * isRefresh=false because the adapter is not attached to a list yet.
         */
        public void setDataList(HashMap<String, AppInfo> inputDataList,boolean isRefresh) {
            dataList.clear();
            isSelected.clear();
            Iterator<Map.Entry<String, AppInfo>> iterator = inputDataList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AppInfo> entry = iterator.next();
                AppInfo value = (AppInfo) entry.getValue();
                dataList.add(value);
                isSelected.add(false);
            }
            if(isRefresh)
            {
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            AppInfo ai = (AppInfo) dataList.get(position);

            // Inflates and caches child views only for new rows; recycled rows reuse the holder
            // stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_custom_app_item,parent,false);
                holder.appNameText = convertView.findViewById(R.id.appName);
                holder.appIcon = convertView.findViewById(R.id.icon);
                holder.checkBox = convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row text reads, for example, "Name v1.2 (com.example.app)". Locale.US keeps the
            // formatting independent of the device language.
            holder.appNameText.setText(String.format(Locale.US,"%s v%s (%s)",ai.appName,ai.versionName,ai.packageName));
            holder.appIcon.setImageDrawable(ai.appIcon);

            //checkbox 的点击监听
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    boolean isChecked = checkBox.isChecked();
                    Log.v(TAG,"Item: "+position+(isChecked?"selected":" unselected"));
                    isSelected.set(position, isChecked);
                }
            };

            // 在CheckBox设置监听事件
            holder.checkBox.setChecked(isSelected.get(position));
            holder.checkBox.setOnClickListener(listener);

            return convertView;
        }

        private class ViewHolder {
            TextView appNameText;
            ImageView appIcon;
            CheckBox checkBox;
        }

        /**
         * Returns the live list; callers that set entries change the adapter's state directly.
         */
        public ArrayList<Boolean> getIsSelected() {
            return isSelected;
        }

        public ArrayList<AppInfo> getDataList() {
            return dataList;
        }
    }
}
