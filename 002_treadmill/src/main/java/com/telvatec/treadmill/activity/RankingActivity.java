/*
 * Shows a leaderboard of treadmill runners in three tabs (all-time, month and week), fetched page
 * by page from a ranking web service. A background task builds each request from the selected tab,
 * that tab's list size and the myself flag, then parses the JSON reply. It takes each runner's
 * photo from a local folder or downloads and caches it, and posts every row to a main-thread
 * Handler tagged with its tab. The Handler appends rows to that tab's list, fills the pinned
 * header row with the user's own standing, and rebinds the single adapter to the selected tab's
 * list. Tab clicks, pull-down (reload from the top) and pull-up (next page) each start a new task,
 * and they share RANK_TYPE and myself with it.
 */
package com.telvatec.treadmill.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.adapters.RankAdpter;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.RankModel;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.view.PullToRefreshView;
import com.telvatec.treadmill.view.RoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener
                ,PullToRefreshView.OnFooterRefreshListener{
    /**
     * Raised at the start of each doInBackground and lowered in onPostExecute, so it counts
     * downloads begun but not yet finished on the main thread.
     */
    private int loadDataCount;
    /**
     * Holds only the most recent task; each trigger replaces it, so onDestroy can cancel only that
     * one.
     */
    private DowmloadData mDowmloadData;
    ListView rank_list;
    TextView all_rank;
    TextView month_rank;
    TextView week_rank;
    View line_red;
    RankAdpter rankadpter;
    PullToRefreshView mPullToRefreshView;
    /**
     * One list per tab. Their sizes set the "start" offset of the next page request, so a page is
     * asked for from the row after the last one held.
     */
    List<RankModel> AllList = new ArrayList<RankModel>();
    List<RankModel> MonthList = new ArrayList<RankModel>();
    List<RankModel> WeekList = new ArrayList<RankModel>();
    View Header;
    Handler message;
    /**
     * Handler codes: 1 carries one ranking row and 3 carries the user's own row. Any other code,
     * such as the empty message 0, only rebinds the adapter to the selected tab's list.
     */
    int ITEM_DATA = 1;
    int Refresh_DATA = 2;
    int ITEM_DATA_MYSELF = 3;
    ProgressDialog mWaitingDialog = null;
    /**
     * The user's own row for each tab, kept so a tab switch can refill the header without a new
     * download. Each stays null until a response for that tab included it.
     */
    RankModel myself_All;
    RankModel myself_Month;
    RankModel myself_Week;
    /**
     * Selected tab: 0 all-time, 1 month, 2 week. The same value is sent as the request's "type".
     */
    int RANK_TYPE = 0;
    /**
     * Sent as the "myself" request field: 1 also asks for the user's own row, 0 asks only for
     * ranking rows. It is set to 1 for the first load, tab switches and pull-down, and to 0 for
     * pull-up and at the end of each task.
     */
    int myself = 1;
    private static final String TAG = "RankingActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking);
        loadDataCount = 0;
        mDowmloadData = new DowmloadData();
        mDowmloadData.execute((RANK_TYPE)+"");
        // Created on the main thread, so rows posted by the background task are applied to the
        // lists and the adapter there, in the order they were sent.
        message = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what==ITEM_DATA)
                {
                    // Each row goes into the list of the tab it was downloaded for (arg1), even
                    // when another tab is selected by now. The adapter is only re-pointed when that
                    // tab is selected and the adapter holds a different list.
                    RankModel item = (RankModel) msg.obj;
                    if(msg.arg1 == 0) { //all
                        AllList.add(item);
                        if(RANK_TYPE == 0 && rankadpter.getItemlist() != AllList)
                            rankadpter.setItemlist(AllList);
                    }
                    else if (msg.arg1 == 1) { //month
                        MonthList.add(item);
                        if(RANK_TYPE == 1 && rankadpter.getItemlist() != MonthList)
                            rankadpter.setItemlist(MonthList);
                    }
                    else if(msg.arg1 == 2) {  //week
                        WeekList.add(item);
                        if(RANK_TYPE == 2 && rankadpter.getItemlist() != WeekList)
                            rankadpter.setItemlist(WeekList);
                    }
                }else if(msg.what==ITEM_DATA_MYSELF)
                {
                    RankModel item = (RankModel) msg.obj;
                    // The own row is shown only if it belongs to the tab still selected. The task
                    // has already cached it in myself_*, so a later switch to that tab still shows
                    // it.
                    if(msg.arg1 == RANK_TYPE)
                        setHead(item);
                }
                else
                {
                    // Rebinding here is what makes a tab switch show the right list even when no
                    // download is needed.
                    if(RANK_TYPE == 0) { //all
                        rankadpter.setItemlist(AllList);
                    }
                    else if (RANK_TYPE == 1) { //month
                        rankadpter.setItemlist(MonthList);
                    }
                    else if(RANK_TYPE == 2) {  //week
                        rankadpter.setItemlist(WeekList);
                    }
                }
                // Every message ends in a redraw, including own-row and rebind messages.
                rankadpter.notifyDataSetChanged();
            }
        };
        // The adapter starts on AllList because RANK_TYPE starts at 0.
        rankadpter = new RankAdpter(this,AllList);
        rank_list = findViewById(R.id.rank_list);
        rank_list.setAdapter(rankadpter);
        all_rank = findViewById(R.id.all_rank);
        all_rank.setOnClickListener(new ClickEvent());
        month_rank = findViewById(R.id.month_rank);
        month_rank.setOnClickListener(new ClickEvent());
        week_rank = findViewById(R.id.week_rank);
        week_rank.setOnClickListener(new ClickEvent());
        line_red = findViewById(R.id.line_red);
        addHead();
        select_show_type(RANK_TYPE);
        mPullToRefreshView = findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        // Cancelling the wait dialog with Back closes the whole screen, while touches outside it
        // are ignored.
        mWaitingDialog = new ProgressDialog(this,R.style.waiting_dialog);
        mWaitingDialog.setCancelable(true);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setMessage(getResources().getString(R.string.getdataing));
        mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        mWaitingDialog.show();
        // These flags keep the system bars hidden while the dialog has focus.
        mWaitingDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // This only warns; the task checks the network itself and posts no rows if it is down.
        isNetDaiog();
    }

    /**
     * Builds the header row with the user's nickname and photo, plus placeholders for distance,
     * speed and rank until the own row arrives. It is added as a list header, so it sits above the
     * ranking rows and scrolls with them.
     */
    private void addHead()
    {
        LayoutInflater mInflater = this.getLayoutInflater();
        Header = mInflater.inflate(R.layout.listview_myself_rank_item, null);
        TextView username_text = Header.findViewById(R.id.username_text);
        TextView distance_text = Header.findViewById(R.id.distance_text);
        RoundImageView photo = Header.findViewById(R.id.photo);
        TextView rank_id = Header.findViewById(R.id.rank_id);
        TextView speed_hour = Header.findViewById(R.id.speed_hour);
        ImageView rankNumberPhoto = Header.findViewById(R.id.rankNumberphoto);

        username_text.setText(Utility.PERSON.getNickname());
        // distance
        if(GlobleConfig.ImperialUnit) {
            distance_text.setText("-- mi");
            speed_hour.setText("-- mi/h");
        }
        else {
            distance_text.setText("-- km");
            speed_hour.setText("-- km/h");
        }
        photo.setImageBitmap(Utility.PERSON.getPhoto_bitmap());
        rank_id.setVisibility(View.VISIBLE);
        rankNumberPhoto.setVisibility(View.GONE);
        rank_id.setText("--");
        rank_list.addHeaderView(Header);
    }
    /**
     * Fills the header from one own row. A null row resets it to placeholders, as happens when
     * switching to a tab whose own row was never received.
     */
    private void setHead(RankModel item)
    {
        if(Header == null)
            return ;
        TextView username_text = Header.findViewById(R.id.username_text);
        TextView distance_text = Header.findViewById(R.id.distance_text);
        RoundImageView photo = Header.findViewById(R.id.photo);
        TextView rank_id = Header.findViewById(R.id.rank_id);
        TextView speed_hour = Header.findViewById(R.id.speed_hour);
        ImageView rankNumberPhoto = Header.findViewById(R.id.rankNumberphoto);
        if (item == null) {
            if(GlobleConfig.ImperialUnit) {
                distance_text.setText("-- mi");
                speed_hour.setText("-- mi/h");
            }
            else {
                distance_text.setText("-- km");
                speed_hour.setText("-- km/h");
            }
            rank_id.setVisibility(View.VISIBLE);
            rankNumberPhoto.setVisibility(View.GONE);
            rank_id.setText("--");
        } else {
            // distance
            String distance;
            String speed;
            if(GlobleConfig.ImperialUnit) {
                // Distance arrives in metres and runtime in seconds. Speed is metres per hour
                // divided by 1000, times 0.6213712 for miles. Example: 5000 m in 1800 s shows
                // 3.107 mi and 6.2 mi/h.
                distance = String.format(Locale.US, "%.3f %s", Float.valueOf(item.getDistance()) * 0.6213712f / 1000, "mi");
                distance_text.setText(distance);
                speed = String.format(Locale.US, "%.1f %s", (Float.valueOf(item.getDistance()) / (Float.valueOf(item.getRuntime()) / 3600.0f)) * 0.6213712f / 1000, "mi/h");
                speed_hour.setText(speed);
            }
            else {
                // The same example in metric: 5000 / 1000 shows 5.000 km, and 5000 / (1800 / 3600)
                // / 1000 shows 10.0 km/h. This is float division, so a zero runtime yields
                // Infinity or NaN rather than an exception.
                distance = String.format(Locale.US, "%.3f %s", Float.valueOf(item.getDistance()) / 1000, "km");
                distance_text.setText(distance);
                speed = String.format(Locale.US, "%.1f %s", (Float.valueOf(item.getDistance()) / (Float.valueOf(item.getRuntime()) / 3600.0f)) / 1000, "km/h");
                speed_hour.setText(speed);
            }
            // Ranks are compared as strings. "1" to "3" replace the number with a medal image; any
            // other value, such as "17", is shown as text.
            if (item.getRank().equals("1")) {
                rank_id.setVisibility(View.GONE);
                rankNumberPhoto.setVisibility(View.VISIBLE);
                rankNumberPhoto.setImageResource(R.drawable.user_rank_x_one);
            }
            else if (item.getRank().equals("2")) {
                rank_id.setVisibility(View.GONE);
                rankNumberPhoto.setVisibility(View.VISIBLE);
                rankNumberPhoto.setImageResource(R.drawable.user_rank_two);
            }
            else if (item.getRank().equals("3")) {
                rank_id.setVisibility(View.GONE);
                rankNumberPhoto.setVisibility(View.VISIBLE);
                rankNumberPhoto.setImageResource(R.drawable.user_rank_three);
            }
            else {
                rank_id.setVisibility(View.VISIBLE);
                rankNumberPhoto.setVisibility(View.GONE);
                rank_id.setText(item.getRank());
            }
        }

    }
    /**
     * One listener class serves all three tabs. Each click saves the old tab index before
     * switching, so the underline can slide from the old tab to the new one.
     */
    class ClickEvent implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // The underline moves one third of the tab row's width per tab. With a 900 px row,
            // moving from week (2) to all (0) slides from 600 to 0.
            int width = (int) (((ViewGroup)line_red.getParent()).getMeasuredWidth()/3);
            int tab_last_Index = RANK_TYPE;
            if (view == all_rank) {
                // The header shows the cached own row for the new tab, or placeholders when it is
                // null.
                setHead(myself_All);
                myself = 1;
                RANK_TYPE = 0; //All
                // Empty message 0 rebinds the adapter to this tab's list. The list is downloaded
                // only when it is empty, so a tab already loaded is shown from memory.
                message.sendEmptyMessage(0);
                if(AllList.size() <= 0) {
                    mWaitingDialog.show();
                    mDowmloadData = new DowmloadData();
                    mDowmloadData.execute((RANK_TYPE) + "");
                }
                select_show_type(RANK_TYPE);
                TranslateAnimation animation = new TranslateAnimation(tab_last_Index*width, RANK_TYPE*width, 0, 0);
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(500);
                line_red.startAnimation(animation);
            }else if (view == month_rank) {
                setHead(myself_Month);
                myself = 1;
                RANK_TYPE = 1; //month
                message.sendEmptyMessage(0);
                if(MonthList.size() <= 0) {
                    mWaitingDialog.show();
                    mDowmloadData = new DowmloadData();
                    mDowmloadData.execute((RANK_TYPE) + "");
                }
                select_show_type(RANK_TYPE);
                TranslateAnimation animation = new TranslateAnimation(tab_last_Index*width, RANK_TYPE*width, 0, 0);
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(500);
                line_red.startAnimation(animation);
            }
            else if(view == week_rank) {
                setHead(myself_Week);
                myself = 1;
                RANK_TYPE = 2; //week
                message.sendEmptyMessage(0);
                if(WeekList.size() <= 0) {
                    mWaitingDialog.show();
                    mDowmloadData = new DowmloadData();
                    mDowmloadData.execute((RANK_TYPE) + "");
                }
                select_show_type(RANK_TYPE);
                TranslateAnimation animation = new TranslateAnimation(tab_last_Index*width, RANK_TYPE*width, 0, 0);
                animation.setFillAfter(true);// True:图片停在动画结束位置
                animation.setDuration(500);
                line_red.startAnimation(animation);
            }
        }
    }
    /**
     * Resolves both the photo folder and folder plus name to canonical paths, and accepts the name
     * only if the result lies strictly below the folder. A name such as "../x.png", a name
     * resolving to the folder itself, or any IOException returns false. An empty folder setting is
     * checked against the working directory.
     */
    private static boolean isInPhotoFolder(String bitName) {
        try {
            String basePath = Utility.photo_SDcare.length() == 0 ? "." : Utility.photo_SDcare;
            String base = new File(basePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(Utility.photo_SDcare + bitName).getCanonicalPath();
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a downloaded bitmap into the photo folder under the server's file name, so the next
     * load reads it from disk. Names rejected by isInPhotoFolder are not written, and the same
     * bitmap is returned.
     */
    public Bitmap set_photo(String bitName,Bitmap mBitmap) {
        if (bitName == null || !isInPhotoFolder(bitName)) {
            return mBitmap;
        }
        // When the folder is first created, an empty .nomedia file is added so the Android media
        // scanner leaves the cached photos out of galleries.
        File f = new File(Utility.photo_SDcare);
        if (!f.exists()) {
            f.mkdirs();
            try {
                File nomedia = new File(Utility.photo_SDcare+".nomedia");
                nomedia.createNewFile();
            }catch (IOException e) {

            }
        }
        f = new File(Utility.photo_SDcare+bitName);
        try {
            f.createNewFile();
        } catch (Exception e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // PNG is lossless, so the quality argument 100 does not change the output.
        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Colours the selected tab's label red and the others black; values outside 0 to 2 change
     * nothing.
     */
    public void select_show_type(int tag)
    {
        if(tag == 0) {
            all_rank.setTextColor(getResources().getColor(R.color.red_title));
            week_rank.setTextColor(Color.BLACK);
            month_rank.setTextColor(Color.BLACK);
        }
        else if(tag == 1) {
            all_rank.setTextColor(Color.BLACK);
            week_rank.setTextColor(Color.BLACK);
            month_rank.setTextColor(getResources().getColor(R.color.red_title));
        }
        else if(tag == 2) {
            all_rank.setTextColor(Color.BLACK);
            week_rank.setTextColor(getResources().getColor(R.color.red_title));
            month_rank.setTextColor(Color.BLACK);
        }
    }

    /**
     * Pull-up requests the next page of the current tab, starting from that list's current size,
     * without the own row.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        myself = 0;
        mDowmloadData = new DowmloadData();
        mDowmloadData.execute((RANK_TYPE)+"");
        isNetDaiog();
    }

    /**
     * Pull-down clears the current tab's list, which resets the request's start to 1, and asks for
     * the own row again.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        myself = 1;
        if(RANK_TYPE == 0) {
            AllList.clear();
            mDowmloadData = new DowmloadData();
            mDowmloadData.execute((RANK_TYPE)+"");
        }
        else if(RANK_TYPE == 1) {
            MonthList.clear();
            mDowmloadData = new DowmloadData();
            mDowmloadData.execute((RANK_TYPE)+"");
        }
        else if(RANK_TYPE == 2) {
            WeekList.clear();
            mDowmloadData = new DowmloadData();
            mDowmloadData.execute((RANK_TYPE)+"");
        }
        isNetDaiog();
    }

    /**
     * Shows a one-button alert when the device reports no open or no available network; it blocks
     * nothing else.
     */
    public void isNetDaiog() {
        NetConnect netConnect = new NetConnect(RankingActivity.this);
        if (!netConnect.isNetOpen() || !netConnect.isNetAvailable()) {
            AlertDialog ad = new AlertDialog.Builder(RankingActivity.this)
                    .setMessage(getResources().getString(R.string.NetworkIsNot))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
            ad.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
    /**
     * Cancels the task only if it is still running, then dismisses and drops the wait dialog. A
     * null dialog is how onPostExecute knows not to touch it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (mDowmloadData != null && mDowmloadData.getStatus() == AsyncTask.Status.RUNNING) {
            mDowmloadData.cancel(true);
            mDowmloadData = null;
        }
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }

    /**
     * Downloads one page for one tab on a worker thread; type[0] is the tab index as a string.
     * Views are never touched here: every row goes through the handler, and onPostExecute on the
     * main thread ends the refresh.
     */
    class DowmloadData extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... type) {
            String content = null;
            loadDataCount++;
            NetConnect nc = new NetConnect(RankingActivity.this);
            if(nc.isNetOpen() && nc.isNetAvailable()) {
                List<NameValuePair> param = new ArrayList<NameValuePair>();
                // Signed-out users send "0" for both uid and username.
                if(Utility.isLogin) {
                    param.add(new BasicNameValuePair("uid",Utility.PERSON.getUid())); //uid
                    param.add(new BasicNameValuePair("username",Utility.PERSON.getUsername())); //username
                }
                else {
                    param.add(new BasicNameValuePair("uid","0")); //uid
                    param.add(new BasicNameValuePair("username","0")); //username
                }
                param.add(new BasicNameValuePair("type",type[0])); //type
                // All-time uses target "0". Month and week send the current period, formatted from
                // the device clock.
                if(type[0].equals("0")) { // all
                    param.add(new BasicNameValuePair("target","0")); //target
                    // Start is one-based: with 20 rows held, the next request asks from row 21.
                    param.add(new BasicNameValuePair("start",(AllList.size()+1)+"")); //start
                }
                else if(type[0].equals("1")) { // month
                    param.add(new BasicNameValuePair("start",(MonthList.size()+1)+"")); //start
                    Date mDate = new Date();
                    // 设置日期格式
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
                    // The month target is the four-digit year followed by the two-digit month.
                    param.add(new BasicNameValuePair("target",df.format(mDate))); //target
                }
                else if(type[0].equals("2")) { // week
                    param.add(new BasicNameValuePair("start",(WeekList.size()+1)+"")); //start
                    Date mDate = new Date();
                    // SimpleDateFormat's "ww" is the week of the year, so the target is the year
                    // followed by the two-digit week, in the device's default locale and time
                    // zone.
                    SimpleDateFormat df = new SimpleDateFormat("yyyyww");
                    param.add(new BasicNameValuePair("target",df.format(mDate))); //target
                }
                // Each request asks for 20 rows.
                param.add(new BasicNameValuePair("length","20")); //length
                // The flag is read here and again when parsing. onPostExecute resets it to 0, so
                // only the first request after a tab switch or pull-down asks for the own row.
                param.add(new BasicNameValuePair("myself",myself+"")); //myself
                Log.v(TAG,"start sendHttp"+System.currentTimeMillis()/1000);
                content = nc.sendHttp(Utility.getrank_url,param);
                Log.v(TAG,"finish sendHttp"+System.currentTimeMillis()/1000);
                if(content != null) {
                    try {
                        JSONObject response = new JSONObject(content);
                        // getJSONArray throws if "ranking" is absent, so such a response goes
                        // straight to the catch and posts nothing, not even the own row.
                        JSONArray rankingRows = response.getJSONArray("ranking");
                        // The own row is parsed only if it is present and the flag is still 1. It
                        // is cached per tab and posted with the tab index, so the handler can skip
                        // showing it if another tab is now selected.
                        if(response.has("myself")  && (myself==1)) {
                            JSONObject myself = response.getJSONObject("myself");
                            String username = myself.getString("nickname"); // username
                            String photo_str = myself.getString("photo"); // photo
                            String metres_day = myself.getString("distance"); //distance
                            String target = myself.getString("rank"); //rank
                            String runtime = myself.getString("runtime"); //步跑时间 second
                            String nickName = myself.getString("nickname"); //nickname
                            Resources res=getResources();
                            // Each photo starts as the default icon and is replaced by the cached
                            // file or the downloaded image.
                            Bitmap bmp = BitmapFactory.decodeResource(res,R.drawable.usericon2x);
                            File file_photo = new File(Utility.photo_SDcare+photo_str);
                            // A cached file is read only if the name stays inside the photo folder
                            // and the file exists; otherwise the photo is fetched from the server.
                            if(isInPhotoFolder(photo_str) && file_photo.exists()) {
                                bmp = BitmapFactory.decodeFile(Utility.photo_SDcare+photo_str);
                            }
                            else {
                                // a failed photo download keeps the default icon
                                try {
                                    URL aURL = new URL(System.getProperty("treadmill.host", "https://oldapi.treadmill-cloud.example") + "/interface/"+Utility.photo_url+"&image="+photo_str);
                                    URLConnection conn = aURL.openConnection();
                                    // Connecting waits at most 2 s, and each read at most 20 s.
                                    conn.setConnectTimeout(2000);
                                    conn.setReadTimeout(20000);
                                    conn.connect();
                                    InputStream is = conn.getInputStream();
                                    if(is != null) {
                                        try {
                                            bmp = BitmapFactory.decodeStream(is);
                                        } finally {
                                            is.close();
                                        }
                                        // The downloaded photo is saved to disk, so the next load
                                        // skips the network.
                                        set_photo(photo_str,bmp);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            RankModel items=new RankModel();
                            items.setDistance(metres_day);
                            items.setUsername(username);
                            items.setImage(bmp);
                            items.setRank(target);
                            items.setMyself(1);
                            items.setRuntime(runtime);
                            items.setNickname(nickName);
                            // The tab index picks which own-row cache is filled and is passed to
                            // the handler.
                            int last_type = Integer.parseInt(type[0]);
                            if(last_type == 0) //All
                               myself_All = items;
                            else if(last_type == 1) //month
                               myself_Month = items;
                            else if(last_type == 2) //week
                               myself_Week = items;
                            Message message =new Message();
                            message.obj=items;
                            message.what=ITEM_DATA_MYSELF;
                            message.arg1=last_type;
                            RankingActivity.this.message.sendMessage(message);
                            Log.d(TAG,"rank="+target);
                        }
                        if(!response.has("ranking"))
                            return null;
                        for(int i=0;i<rankingRows.length();i++) {
                            String username = rankingRows.getJSONObject(i).getString("nickname"); // username
                            String photo_str = rankingRows.getJSONObject(i).getString("photo"); // photo
                            String metres_day = rankingRows.getJSONObject(i).getString("distance"); //distance
                            String target = rankingRows.getJSONObject(i).getString("rank"); //rank
                            String runtime = rankingRows.getJSONObject(i).getString("runtime"); //步跑时间 second
                            String nickName = rankingRows.getJSONObject(i).getString("nickname"); //nickname
                            Resources res=getResources();
                            Bitmap bmp = BitmapFactory.decodeResource(res,R.drawable.usericon2x);
                            File file_photo = new File(Utility.photo_SDcare+photo_str);
                            if (isInPhotoFolder(photo_str) && file_photo.exists()) {
                                bmp = BitmapFactory.decodeFile(Utility.photo_SDcare+photo_str);
                            }
                            else {
                                // Rows whose photo is "0.png", empty or "null" keep the default
                                // icon without any request.
                                if (!photo_str.equals("0.png") && photo_str.length() != 0 && !photo_str.equals("null")){
                                    // a failed photo download keeps the default icon
                                    try {
                                        URL aURL = new URL(System.getProperty("treadmill.host", "https://oldapi.treadmill-cloud.example") + "/interface/"+Utility.photo_url+"&image="+photo_str);
                                        Log.d(TAG, username + " download photo");
                                        URLConnection conn = aURL.openConnection();
                                        conn.setConnectTimeout(2000);
                                        conn.setReadTimeout(20000);
                                        conn.connect();
                                        InputStream is = conn.getInputStream();
                                        if(is != null) {
                                            try {
                                                bmp = BitmapFactory.decodeStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            set_photo(photo_str,bmp);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            RankModel items=new RankModel();
                            items.setDistance(metres_day);
                            items.setUsername(username);
                            items.setImage(bmp);
                            items.setRank(target);
                            items.setMyself(0);
                            items.setRuntime(runtime);
                            items.setNickname(nickName);
                            Message message =new Message();
                            message.obj=items;
                            message.what=ITEM_DATA;
                            // arg1 tells the handler which tab's list the row belongs to, since
                            // the user may switch tabs while the task runs.
                            message.arg1=Integer.parseInt(type[0]);
                            RankingActivity.this.message.sendMessage(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any parse failure the raw response is logged. Rows posted before the
                        // failure stay in their list.
                        Log.d(TAG,content);
                    }
                }
            }
            // The result is not used by onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Resetting the flag here means a later pull-up will not ask for the own row.
            myself = 0;
            // An earlier task queued before the screen closed still ends here after onDestroy.
            if (mWaitingDialog != null)
                mWaitingDialog.dismiss();
            // Both refresh indicators are stopped, because the task does not record which gesture
            // started it.
            mPullToRefreshView.onHeaderRefreshComplete();
            mPullToRefreshView.onFooterRefreshComplete();
            // Message 0 rebinds and redraws once more after the last row has been posted.
            message.sendEmptyMessage(0);
            super.onPostExecute(result);
            loadDataCount--;
        }
    }
}
