/*
 * Shows the user's exercise history as a pull-to-refresh list backed by a local database and a
 * remote record service. On creation the views, adapter and waiting dialog are set up, then
 * LocalData reads the stored rows for the current uid (or "0" when logged out) and posts each one
 * as an ADD_DATA message to the handler, which appends it to the list shared with the adapter. If
 * a logged-in user has no local rows, DownloadData fetches a page from the server, stores each
 * record and posts it the same way. Pull-down refresh replaces the stored rows with a fresh
 * download, pull-up asks for the next page, and deletes go through DeleteData when logged in or
 * straight to the database otherwise. The state field tells DownloadData which pull gesture to
 * finish once it completes.
 */
package com.telvatec.treadmill.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.adapters.HistoryListAdapter;
import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.db.History_db;
import com.telvatec.treadmill.util.HistoryUtil;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.RequestDialog;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.view.HistoryListView;
import com.telvatec.treadmill.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史纪录列表
 * <p>
 * 不论是否登录，都先读取本地数据库中的历史记录；登录且本地没有记录时，通过网络加载历史记录，并更新数据库
 */
public class HistoryListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {
    private static final String TAG = "HistoryListActivity";
    /**
     * Row index of the pending delete. It is set when a DELETE_REQUEST is handled and read again
     * when DELETE_SUCCESS arrives, so only one delete can be tracked at a time. Being static, it
     * is shared by every instance of the activity.
     */
    private static int DELETE_POSTION = 0;// 删除运动记录时传递过来的position值
    private static int HANDLER_LOAD_DATA = 100;
    /**
     * The same list object is given to the adapter, so every change here must be followed by
     * notifyDataSetChanged. It is changed only in the handler and in onRefresh.
     */
    private List<HistoryItemEntity> data = new ArrayList<HistoryItemEntity>();
    private HistoryListAdapter mAdapter = null;
    private PullToRefreshLayout pullToRefreshLayout;
    public static final int ClEAR_DATA = 6;

    /**
     * Message codes compared with msg.what in the handler are DELETE_REQUEST 0, DELETE_SUCCESS 1,
     * DELETE_FAIL 2, Refresh_DATA 3, ADD_DATA 4, SHOWTYPE 5 and ClEAR_DATA 6. They must stay
     * distinct because the handler tests them in an if-else chain and the first match wins.
     */
    private final int DELETE_SUCCESS = 1;
    private final int DELETE_FAIL = 2;
    public static int DELETE_REQUEST = 0;
    /**
     * Also used by onRefresh as the smallest page length it requests.
     */
    final int DOWNLOAD_NUMBER = 13;// 每次获取13条记录
    final static int Refresh_DATA = 3;
    final int ADD_DATA = 4;
    public final static int SHOWTYPE = 5;

    private LocalData mLocalData;
    private DownloadData mDownloadData;
    private LinearLayout nohistoryView;
    private ProgressDialog mWaitingDialog = null;
    private HistoryListView mListView;// 历史记录列表

    /**
     * Sport type filter. -1 shows every type; any other value is the type number set by a SHOWTYPE
     * message.
     */
    private int showType = -1;
    /**
     * Which pull gesture is in progress: 0 none, 1 refresh, 2 load more.
     * DownloadData.onPostExecute reads it to finish the matching gesture, then resets it to 0.
     */
    private int state = 0;
    private int loadDataCount;// 用于记录当前正在运行的异步任务的数量
    private boolean loadingData = false;// 异步任务是否正在运行

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record);
        loadDataCount = 0;
        // initView must run first because it creates the adapter, views and waiting dialog that
        // the tasks started by initData use.
        initView();
        initData();
    }

    /**
     * 不论是否登录，都先读取本地数据库中的历史记录
     */
    private void initData() {
        mLocalData = new LocalData();
        // Runs on AsyncTask's shared thread pool instead of the default serial executor, so it
        // does not wait behind other queued tasks.
        mLocalData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView() {
        mListView = findViewById(R.id.listview);
        // Inflated with the list as layout parent but not attached, then handed to the list as its
        // pinned header.
        View mHistoryItemHeader = getLayoutInflater().inflate(R.layout.listview_item_header, mListView, false);
        mListView.setPinnedHeader(mHistoryItemHeader);
        // The adapter gets the same data list and this activity's message handler, so it shares
        // the rows and can post messages to the handler below.
        mAdapter = new HistoryListAdapter(HistoryListActivity.this, data, mListView.getRightViewWidth(), message);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);

        pullToRefreshLayout = findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);
        nohistoryView = findViewById(R.id.nohistoryView);
        mWaitingDialog = new ProgressDialog(HistoryListActivity.this, R.style.waiting_dialog);
        // The waiting dialog stays up until the first load finishes. Cancelling it with back
        // closes the activity, while touches outside it do not dismiss it.
        mWaitingDialog.setCancelable(true);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setMessage(getResources().getString(R.string.loading_data));
        mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mWaitingDialog.show();
    }

    /**
     * Parses the record's type and compares it with showType; for example "3" matches only when
     * showType is 3. A null string also returns false, because Integer.valueOf throws
     * NumberFormatException for it.
     */
    private boolean isShownType(String type) {
        try {
            return showType == Integer.valueOf(type);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Created with the activity, so it handles messages on the main looper. Background tasks post
     * records and results here instead of touching data or the adapter directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler message = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // msg.arg1 is the position of the row to delete.
            if (msg.what == DELETE_REQUEST) {
                if (Utility.isLogin) {
                    // Setting DELETE_POSTION after the task starts is still in time, because
                    // DeleteData reports back through onPostExecute and this handler, both on the
                    // main thread after this method returns.
                    new DeleteData().execute(data.get(msg.arg1).getRid());
                    DELETE_POSTION = msg.arg1;
                    RequestDialog.showRequestDialog(HistoryListActivity.this, getResources().getString(R.string.deleteing));
                } else {
                    // When logged out, records are stored under uid "0", so the row is removed
                    // from the database and the list at once, with no server call.
                    DELETE_POSTION = msg.arg1;

                    // 删除数据库中的信息
                    new History_db(HistoryListActivity.this).delete_info("0", data.get(msg.arg1).getRid());
                    // 删除列表信息
                    data.remove(DELETE_POSTION);
                    mAdapter.notifyDataSetChanged();
                }
            } else if (msg.what == DELETE_FAIL) {// 删除失败
                Toast.makeText(HistoryListActivity.this,
                        getResources().getString(R.string.delete_fail), Toast.LENGTH_LONG).show();
                RequestDialog.closeDialog();
            } else if (msg.what == DELETE_SUCCESS) {// 删除成功
                Toast.makeText(HistoryListActivity.this,
                        getResources().getString(R.string.delete_success), Toast.LENGTH_LONG)
                        .show();
                //删除列表信息
                data.remove(DELETE_POSTION);
                mAdapter.notifyDataSetChanged();
                RequestDialog.closeDialog();
            } else if (msg.what == ClEAR_DATA) {
                data.clear();
                mAdapter.notifyDataSetChanged();
            } else if (msg.what == Refresh_DATA) {
                mAdapter.notifyDataSetChanged();
            } else if (msg.what == ADD_DATA) {// 添加数据
                HistoryItemEntity entity = (HistoryItemEntity) msg.obj;
                // A getType() that is not an integer string matches no type filter.
                if (isShownType(entity.getType())) {
                    data.add(entity);
                } else if (showType == -1) {
                    data.add(entity);
                }
                mAdapter.notifyDataSetChanged();
            } else if (msg.what == SHOWTYPE) {// 不同的运动类型
                // Switching type reloads from the database only. The list is cleared and refilled
                // by HistoryTypeList for the chosen type and the current uid, or "0" when logged
                // out.
                showType = msg.arg1;
                mAdapter.setSporttype(showType + "");
                data.clear();
                History_db mHistory = new History_db(HistoryListActivity.this);

                if (Utility.isLogin) {
                    mHistory.HistoryTypeList(msg.arg1 + "", Utility.PERSON.getUid(), data);
                } else {
                    mHistory.HistoryTypeList(msg.arg1 + "", "0", data);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 在onRefresh(PullToRefreshLayout pullToRefreshLayout)方法中，
     * 先显示数据库中未上传的数据，再清空本地数据并通过网络重新加载
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // 清空之前的数据
        int size = data.size();
        // size is read before the list is cleared. The clear runs at once, before the
        // un-uploaded rows are added.
        data.clear();//清空列表中的数据

        // Requests at least one full page, or as many rows as were shown before: 5 rows give a
        // length of 13, 20 rows give 20.
        int _size = size >= DOWNLOAD_NUMBER ? size : DOWNLOAD_NUMBER;
        // Rows not yet uploaded are read and shown before delete_all runs below. Downloaded
        // records are appended after them by ADD_DATA messages.
        if (Utility.isLogin) {
            // 未上传的数据
            List<HistoryItemEntity> data1 = new History_db(HistoryListActivity.this).no_up(Utility.PERSON.getUid());
            for (int i = 0; i < data1.size(); i++) {
                data.add(data1.get(i));
            }
        } else {
            // 未上传的数据
            List<HistoryItemEntity> data1 = new History_db(HistoryListActivity.this).no_up("0");
            for (int i = 0; i < data1.size(); i++) {
                data.add(data1.get(i));
            }
        }

        mAdapter.notifyDataSetChanged();

        // 清空数据库中本地数据
        History_db history_db = new History_db(HistoryListActivity.this);
        // Clears this user's stored records. DownloadData then adds each downloaded record back to
        // the database.
        if (Utility.isLogin) {
            history_db.delete_all(Utility.PERSON.getUid());
        } else {
            history_db.delete_all("0");
        }

        // Marks a refresh, so DownloadData.onPostExecute calls refreshFinish.
        state = 1;
        mDownloadData = new DownloadData();
        mDownloadData.execute(0, _size);
    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        // Marks a load-more, so DownloadData.onPostExecute calls loadmoreFinish. It is reset to 0
        // below when no download starts.
        state = 2;
        if (showType == -1) {//再读取13条历史记录
            mDownloadData = new DownloadData();
            // Continues from the current row count. With 13 rows shown, the start is 13 and the
            // second value sent is 26.
            mDownloadData.execute(data.size(), data.size() + DOWNLOAD_NUMBER);
        } else {
            if (Utility.isLogin) {

                //获取本地数据库中最大和最小的id值
                String[] id = new History_db(HistoryListActivity.this).maxid_minid(Utility.PERSON.getUid());

                mDownloadData = new DownloadData();
                mDownloadData.execute(data.size(), data.size() + DOWNLOAD_NUMBER,
                        Integer.valueOf(id[0]), Integer.valueOf(id[1]));
            } else {
                // With a type filter and no login there is nothing to download, so the gesture is
                // finished at once.
                state = 0;
                pullToRefreshLayout.loadmoreFinish(0);
            }
        }
    }

    /**
     * 不论是否登录，都先读取本地数据库中的历史记录
     */
    class LocalData extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {
            History_db mHistory = new History_db(HistoryListActivity.this);

            // Counts this task as running; onPostExecute lowers the count again.
            loadDataCount++;
            loadingData = true;
            List<HistoryItemEntity> data1;

            // 登录时，获取uid相同的运动记录，未登录时，uid为0
            if (Utility.isLogin) {
                data1 = mHistory.select(Utility.PERSON.getUid());
            } else {
                data1 = mHistory.select("0");
            }
            // Each stored row gets its title from its datetime and is posted as an ADD_DATA
            // message, so the handler applies the showType filter and adds the row on the main
            // thread.
            for (HistoryItemEntity entity : data1) {
                entity.setDistance(entity.getDistance());
                entity.setRuntime(entity.getRuntime());
                entity.setmTitle(HistoryUtil.time_title(entity.getDatetime()));
                entity.setSteps(entity.getSteps());
                Message message1 = new Message();
                message1.obj = entity;
                message1.what = ADD_DATA;
                message.sendMessage(message1);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            //本地数据库没有记录时，通过网络读取在线数据
            if (data.size() < 1 && Utility.isLogin) {
                // The first page uses a literal length of 13, the same value as DOWNLOAD_NUMBER.
                // The waiting dialog stays up until DownloadData finishes.
                mDownloadData = new DownloadData();
                mDownloadData.execute(0, 13);
            } else {
                mWaitingDialog.dismiss();
                // data holds the rows the handler has added from the ADD_DATA messages, and its
                // size decides between showing the list and showing the empty view.
                if (data.size() > 0) {
                    mAdapter.notifyDataSetChanged();
                    nohistoryView.setVisibility(View.GONE);
                    pullToRefreshLayout.setVisibility(View.VISIBLE);
                } else {
                    nohistoryView.setVisibility(View.VISIBLE);
                    pullToRefreshLayout.setVisibility(View.GONE);
                }

                // Lowers the running-task count without letting it go below zero.
                if (loadDataCount != 0) {
                    loadDataCount--;
                }
                loadingData = false;
            }
        }
    }

    /**
     * 通过网络读取历史记录，并更新到本地数据库
     */
    class DownloadData extends AsyncTask<Integer, String, String> {

        @Override
        protected String doInBackground(Integer... params) {

            loadDataCount++;
            loadingData = true;

            NetConnect connect = new NetConnect(HistoryListActivity.this);

            // The request is sent only when the user is logged in and the network is both open and
            // available. Otherwise nothing is fetched, and onPostExecute only updates the views
            // and finishes the gesture.
            if (Utility.isLogin && connect.isNetOpen() && connect.isNetAvailable()) {
                // 获取网络连接
                List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
                rawParams.add(new BasicNameValuePair("uid", Utility.PERSON.getUid()));
                rawParams.add(new BasicNameValuePair("username", Utility.PERSON.getUsername()));
                // start is the row offset, and length is the second task parameter.
                rawParams.add(new BasicNameValuePair("start", params[0] + ""));
                rawParams.add(new BasicNameValuePair("length", params[1] + ""));

                // Four parameters come only from onLoadMore with a type filter; they add the id
                // range read from the database.
                if (params.length == 4) {
                    rawParams.add(new BasicNameValuePair("maxid", params[2] + ""));
                    rawParams.add(new BasicNameValuePair("minid", params[3] + ""));
                }

                // 获取服务端返回的信息
                String result = connect.sendHttp(Utility.record_url, rawParams);

                // A null or empty reply leaves the list unchanged.
                if (result != null && result.isEmpty() == false) {
                    JSONArray json_array = null;
                    try {
                        // A reply that does not start with "[" is treated as an empty array, so no
                        // records are processed.
                        json_array = new JSONArray();
                        if (result.startsWith("[")) {
                            json_array = new JSONArray(result);
                        }

                        for (int i = 0; i < json_array.length(); i++) {

                            JSONObject json_array_objec = json_array.getJSONObject(i);

                            // Fields missing from a record keep these defaults: "0" for numeric
                            // ones and an empty string for text ones.
                            String rid = "";
                            String mid = "0";
                            String model = "";
                            String runtime = "0";
                            String calories = "0";
                            String score = "";
                            String datetime = "";
                            String type = "";
                            String serial = "";
                            String distance = "0";
                            String step = "0";
                            String sportdata = "";

                            if (json_array_objec.has("rid")) {
                                rid = json_array_objec.getString("rid");
                            }
                            if (json_array_objec.has("mid")) {
                                mid = json_array_objec.getString("mid");
                            }
                            if (json_array_objec.has("model")) {
                                model = json_array_objec.getString("model");
                            }
                            if (json_array_objec.has("runtime")) {
                                runtime = json_array_objec.getString("runtime");
                            }
                            if (json_array_objec.has("calories")) {// 热量
                                calories = json_array_objec.getString("calories");
                            }
                            if (json_array_objec.has("score")) {// 积分
                                score = json_array_objec.getString("score");
                            }
                            if (json_array_objec.has("datetime")) {// 日期和时间
                                datetime = json_array_objec.getString("datetime");
                            }
                            if (json_array_objec.has("type")) {// 跑步类型
                                type = json_array_objec.getString("type");
                            }
                            if (json_array_objec.has("serial")) {
                                serial = json_array_objec.getString("serial");
                            }
                            if (json_array_objec.has("distance")) {// 距离
                                distance = json_array_objec.getString("distance");
                            }
                            if (json_array_objec.has("steps")) {// 步数
                                step = json_array_objec.getString("steps");
                            }
                            if (json_array_objec.has("sportdata")) {// 运动数据
                                sportdata = json_array_objec.getString("sportdata");
                            }

                            HistoryItemEntity item = new HistoryItemEntity();
                            item.setRid(rid);
                            // Numeric fields are converted with Integer.valueOf, so they must be
                            // integer strings. uid and username come from the logged-in person,
                            // not from the record.
                            item.setMid(Integer.valueOf(mid));
                            item.setUid(Integer.valueOf(Utility.PERSON.getUid()));
                            item.setModel(model);
                            item.setRuntime(Integer.valueOf(runtime));
                            item.setUsername(Utility.PERSON.getUsername());
                            item.setCalories(Integer.valueOf(calories));
                            item.setScore(score);
                            item.setDatetime(datetime);
                            item.setType(type);
                            item.setSerial(serial);
                            item.setDistance(Integer.valueOf(distance));
                            item.setSteps(Integer.valueOf(step));
                            item.setSportData(sportdata);

                            item.setIs_upload(0);

                            // 添加到数据库
                            new History_db(HistoryListActivity.this).add(item);

                            item.setDistance(item.getDistance());
                            item.setRuntime(item.getRuntime());
                            item.setmTitle(HistoryUtil.time_title(item.getDatetime()));
                            Message message1 = new Message();
                            message1.obj = item;
                            message1.what = ADD_DATA;
                            message.sendMessage(message1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The list or the empty view is shown depending on whether any row is present, whether
            // or not this fetch returned records.
            mAdapter.notifyDataSetChanged();
            if (data.size() > 0) {
                nohistoryView.setVisibility(View.GONE);
                pullToRefreshLayout.setVisibility(View.VISIBLE);
            } else {
                nohistoryView.setVisibility(View.VISIBLE);
                pullToRefreshLayout.setVisibility(View.GONE);
            }

            // Finishes the gesture recorded in state. For the first page started from LocalData,
            // state is 0, so only the waiting dialog is dismissed.
            if (state == 1) {
                pullToRefreshLayout.refreshFinish(0);
            } else if (state == 2) {
                pullToRefreshLayout.loadmoreFinish(0);
            }
            state = 0;
            mWaitingDialog.dismiss();
            super.onPostExecute(result);

            if (loadDataCount != 0) {
                loadDataCount--;
            }
            loadingData = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Running tasks are cancelled with interruption and their references cleared; tasks that
        // are pending or finished are left as they are.
        if (mLocalData != null && mLocalData.getStatus() == AsyncTask.Status.RUNNING) {
            mLocalData.cancel(true);
            mLocalData = null;
        }
        if (mDownloadData != null && mDownloadData.getStatus() == AsyncTask.Status.RUNNING) {
            mDownloadData.cancel(true);
            mDownloadData = null;
        }
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
        pullToRefreshLayout.release();
    }

    // 删除历史记录中的数据
    class DeleteData extends AsyncTask<String, String, String> {

        /**
         * The parsed server reply. It stays null when the user is logged out, the device is
         * offline, or the reply is empty or unparsable, and onPostExecute treats all of these as a
         * failure.
         */
        JSONObject json_result;

        @Override
        protected String doInBackground(String... params) {

            loadDataCount++;
            loadingData = true;
            // 获取网络连接
            NetConnect connect = new NetConnect(HistoryListActivity.this);

            if (Utility.isLogin && connect.isNetOpen() && connect.isNetAvailable()) {
                String result = null;
                List<NameValuePair> rawParams = new ArrayList<NameValuePair>();
                rawParams.add(new BasicNameValuePair("uid", Utility.PERSON.getUid()));
                rawParams.add(new BasicNameValuePair("username", Utility.PERSON.getUsername()));
                // params[0] is the rid of the row picked by the DELETE_REQUEST message.
                rawParams.add(new BasicNameValuePair("rid", params[0] + ""));

                result = connect.sendHttp(Utility.delete_history_url, rawParams);

                if (result != null && result.length() != 0) {
                    try {
                        json_result = new JSONObject(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Success is judged by the reply's JSON text containing "rid" anywhere, either as a
            // key or inside a value.
            if (json_result != null && json_result.toString().contains("rid")) {
                // The handler removes the row at DELETE_POSTION after this method returns. The
                // database copy is deleted here using the rid from the reply; a reply without a
                // rid key only logs the JSONException.
                message.sendEmptyMessage(DELETE_SUCCESS);
                // 删除详情中的信息
                History_db mHistory = new History_db(HistoryListActivity.this);
                try {
                    mHistory.delete_info(Utility.PERSON.getUid(), json_result.getString("rid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // 删除失败
                message.sendEmptyMessage(DELETE_FAIL);
            }
            super.onPostExecute(result);

            if (loadDataCount != 0) {
                loadDataCount--;
            }
            loadingData = false;
        }
    }
}
