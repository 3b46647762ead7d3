/*
 * Shows a login dialog with two ways to sign in to the treadmill's web service: a
 * username/password form and a QR code. The form path posts the credentials once through
 * NetConnect. The QR path encodes a device code and serial into an image and starts a chain of
 * long-poll requests, re-issued until the server returns a user id. On success, both paths fill
 * the shared Utility.PERSON profile, set Utility.isLogin, load a profile photo, send the local
 * LOGIN and UPLOAD_DATA broadcasts and dismiss. The two task fields make sure only one task of
 * each kind runs at a time; onStop cancels both, and onStart restarts QR polling.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.Person;
import com.telvatec.treadmill.util.ImageUtil;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.QRCodeUtil;
import com.telvatec.treadmill.util.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialog extends Dialog implements View.OnClickListener{
    private static final String TAG = "LoginDialog";
    SharedPreferences share=null;
    EditText lgoinAccounts;
    EditText loginPassword;
    Button loginButtom;
    NetConnect netConnect;

    ImageView img_QRCode;

    /**
     * The value ends in "?", so InitQRCode appends its query parameters straight after it. The
     * same string is also the POST target for the polling task. The host can be overridden with
     * the "treadmill.host" system property.
     */
    private static final String QRLogin_url  = System.getProperty("treadmill.host", "https://oldapi.service.example") + "/qr/?";

    /**
     * uuid is the timestamp token sent as the "t" poll parameter. Only InitQRCode assigns it, so
     * it stays null until that method has run.
     */
    private String uuid,mDevice,mSerial;

    /**
     * A field is replaced only when it is null or its task has FINISHED, which stops a second
     * concurrent login or poll from starting.
     */
    Login_req mLogin_req;
    QRCodeLogin_req mQRCodeLogin_req;

    /**
     * Uses the R.style.FolderDialog theme when no theme is given.
     */
    public LoginDialog(Context context) {
        super(context, R.style.FolderDialog);
    }

    public LoginDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected LoginDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Immersive-sticky flags hide the navigation and status bars. The screen is kept on and
        // the soft keyboard starts hidden.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.dialog_login);

        // mDevice and mSerial must be set before initView, because InitQRCode reads both when it
        // builds the QR text and starts the first poll. The device code is sent unchanged as the
        // "m" parameter.
        mDevice = "552";
        mSerial = getSerial();

        initView();
    }

    public void initView(){
        share=getContext().getSharedPreferences("login", Context.MODE_PRIVATE);

        lgoinAccounts = findViewById(R.id.lgoin_accounts);
        loginPassword = findViewById(R.id.login_password);
        findViewById(R.id.img_close).setOnClickListener(this);

        // username_tmp and password are written by Login_req after a successful password login, so
        // the form is pre-filled with the last account used.
        String user=share.getString("username_tmp", "");
        String password=share.getString("password", "");
        // A stored username of "0" is treated as "no remembered user" and leaves both fields
        // blank.
        if(user.equals("0")){
            lgoinAccounts.setText("");
            loginPassword.setText("");
        }
        else{
            lgoinAccounts.setText(user);
            loginPassword.setText(password);
        }

        loginButtom=findViewById(R.id.login_btn);
        loginButtom.setOnClickListener(this);

        netConnect = new NetConnect(getContext());

        img_QRCode = findViewById(R.id.QRCode);

        // The QR code is shown and polled only when no one is logged in and the network is both
        // open and available. Otherwise its container keeps the visibility set in the layout.
        if(!Utility.isLogin && this.netConnect.isNetOpen() && this.netConnect.isNetAvailable()) {
            InitQRCode();
        }

        hideKeyboard();
    }

    private void InitQRCode(){
        ((LinearLayout)img_QRCode.getParent()).setVisibility(View.VISIBLE);

        // The QR bitmap is generated at the pixel width and height taken from the view's layout
        // parameters.
        ViewGroup.LayoutParams layoutParams = img_QRCode.getLayoutParams();
        Bitmap logo = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.logo);

        uuid = getUUID();
        Log.d(TAG,"UUID="+uuid);

        // For example, with serial "123" the text is QRLogin_url followed by "m=552&s=123". The
        // timestamp token is not part of the QR text; it is sent only in the poll request.
        String qr = String.format(Locale.US,"%sm=%s&s=%s",QRLogin_url, mDevice,mSerial);
        Log.d(TAG,qr);
        Bitmap bitmap = QRCodeUtil.createQRImage(qr,layoutParams.width,layoutParams.height, logo);
        // The logo is needed only while createQRImage draws the code, so it is recycled right
        // after.
        logo.recycle();

        img_QRCode.setImageBitmap(bitmap);

        // On the first show, this task is already running by the time onStart checks the same
        // field, so onStart does not start a duplicate.
        if(mQRCodeLogin_req == null || mQRCodeLogin_req.getStatus() == AsyncTask.Status.FINISHED) {
            mQRCodeLogin_req = new QRCodeLogin_req();
            mQRCodeLogin_req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDevice, mSerial, uuid);
        }
    }

    /**
     * Returns the current time in milliseconds as a decimal string, for example "1234567890123".
     */
    private String getUUID(){
        String uuid = "" + System.currentTimeMillis();
        return uuid;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. A name such as "../x.png" therefore ends up
     * outside the base and returns false. Adding the separator to the prefix stops a sibling
     * folder whose name merely starts with the base name from matching. An IOException also
     * returns false, and the caller then shows the default icon.
     */
    private static boolean isPhotoInFolder(String photo) {
        try {
            String base = new File(Utility.photo_SDcare).getCanonicalPath();
            String target = new File(Utility.photo_SDcare + photo).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Generates the serial once and keeps it in AppConfig.UUID and in the default preferences
     * under "UUID"; later calls return the kept value. It takes characters 1 to 7 of a random
     * UUID, all hex, because the first hyphen sits at index 8. It parses them as hex and prints
     * them in decimal. Example: "a3f9c2e1-..." gives "3f9c2e1", which becomes "66700001". Seven
     * hex digits peak at 268435455, well within a long.
     */
    public String getSerial(){
        if(AppConfig.UUID.isEmpty()) {
            UUID uuid = UUID.randomUUID();
            String mUUID = uuid.toString().substring(1, 8);
            Log.d(TAG, "uuid=" + mUUID);
            AppConfig.UUID = Long.toString(Long.parseLong(mUUID, 16));
            Log.d(TAG, "uuid=" + AppConfig.UUID);

            SharedPreferences.Editor shared = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            shared.putString("UUID", AppConfig.UUID);
            shared.apply();
        }
        return AppConfig.UUID;
    }

    /**
     * Posts the pairs as a UTF-8 form using a new client on each call. The connect timeout is 4 s
     * and the read timeout is 35 s, long enough to wait out a server long-poll. It returns the
     * body only on HTTP 200; any other status, or any exception, yields null.
     */
    public String sendHttp(String url, List<NameValuePair> pairs){
        String result = null;
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams()
                .setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 4000)
                .setParameter(CoreConnectionPNames.SO_TIMEOUT, 35000);
        //HttpPost连接对象
        HttpPost httpRequest = new HttpPost(url);
        //UrlEncodedFormEntity 编码
        try {
            if(pairs != null)   httpRequest.setEntity(new UrlEncodedFormEntity(pairs,"utf-8"));
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if(httpResponse.getStatusLine().getStatusCode() == 200)
                result = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_btn:
                hideKeyboard();
                if(isUsernameLoginNet()){
                    // Taps are ignored while a password login is still running, so repeated taps
                    // do not send parallel requests.
                    if(mLogin_req == null || mLogin_req.getStatus() == AsyncTask.Status.FINISHED) {
                        Utility.showToast(getContext(),R.string.logining, Toast.LENGTH_LONG);
                        Log.d(TAG, "click to login");
                        mLogin_req = new Login_req();
                        // The untrimmed field text is sent, even though isUsernameLoginNet checks
                        // the trimmed lengths.
                        mLogin_req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                lgoinAccounts.getText().toString(),
                                loginPassword.getText().toString());
                    }
                }
                break;
            case R.id.img_close:
                dismiss();
                break;
        }
    }

    /**
     * Login proceeds only if the network is open and available, the trimmed username has at least
     * 2 characters and the trimmed password at least 6. For example, "ab" with "12345" returns
     * false. A false result shows no message, so the tap simply does nothing.
     */
    public boolean isUsernameLoginNet(){
        if(!netConnect.isNetOpen())return false;
        if(!netConnect.isNetAvailable())return false;

        if(lgoinAccounts.getText().toString().trim().length()==0)return false;
        if(loginPassword.getText().toString().trim().length()==0)return false;
        if(lgoinAccounts.getText().toString().trim().length()<2)return false;
        if(loginPassword.getText().toString().trim().length()<6)return false;

        return true;
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when some view in the dialog has focus; with no focus, the
        // call is skipped.
        View v = getCurrentFocus();
        if(v != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the background thread. Setting the fields to null lets the next
        // onStart create a fresh task.
        if(mLogin_req != null){
            mLogin_req.cancel(true);
            mLogin_req = null;
        }

        if(mQRCodeLogin_req != null){
            mQRCodeLogin_req.cancel(true);
            mQRCodeLogin_req = null;
        }

        // The fields are emptied each time the dialog stops. initView, which fills them from
        // preferences, runs only from onCreate, so a reopened dialog shows blank fields.
        lgoinAccounts.setText("");
        loginPassword.setText("");
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Restarts polling with the same device, serial and uuid after onStop has cancelled the
        // previous chain. The status check avoids clashing with a task InitQRCode has just
        // started.
        if(!Utility.isLogin && this.netConnect.isNetOpen() && this.netConnect.isNetAvailable()) {
            if(mQRCodeLogin_req == null || mQRCodeLogin_req.getStatus() == AsyncTask.Status.FINISHED) {
                mQRCodeLogin_req = new QRCodeLogin_req();
                mQRCodeLogin_req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDevice, mSerial, uuid);
            }
        }
    }

    /**
     * Success is signalled through Utility.isLogin rather than the return value. doInBackground
     * returns null both on failure and on success, and returns "2" only when cancelled.
     */
    class Login_req  extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg) {
            Log.d(TAG,"Login ...");

            String result=null;
            JSONObject json=null;

            // Network state is checked again on the worker thread, since it may have changed since
            // the click.
            NetConnect netConnect = new NetConnect(getContext());

            if(!netConnect.isNetOpen()) return null;

            if (!netConnect.isNetAvailable()) return null;

            String username=arg[0];
            String password=arg[1];
            // These profile-context fields are always sent as empty strings.
            String system="";
            String version="";
            String language="";
            String timezone="";
            String cityzone="";

            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("username", username));
            pairs.add(new BasicNameValuePair("password", password));
            pairs.add(new BasicNameValuePair("system",system));
            pairs.add(new BasicNameValuePair("version",version));
            pairs.add(new BasicNameValuePair("language",language));
            pairs.add(new BasicNameValuePair("timezone",timezone));
            pairs.add(new BasicNameValuePair("cityzone",cityzone));
            result = netConnect.sendHttp(Utility.Login_url, pairs);

            // Checked right after the network call. The "2" marker makes onPostExecute return
            // without any toast.
            if (isCancelled()) return "2";
            if(result == null) return null;

            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A reply that is not JSON or lacks "uid" counts as a failed login, and
            // Utility.isLogin is left unchanged.
            if(json == null || !json.has("uid")) return null;

            try {
                // A new Person replaces the shared profile before any fields are read, so no
                // values from an earlier session carry over.
                Utility.PERSON = new Person();
                String email = "";
                String birthday = "";
                String gender = "";
                String height = "";
                String nickname = "";
                String username2 = "";
                String weight = "";
                String uid = "";
                String summary = "";
                String photo = "";
                String signature = "";
                String interest = "";
                String disease = "";

                if(json.has("email")) email = json.getString("email");
                if (json.has("birthday")) birthday   = json.getString("birthday");
                if (json.has("gender"))   gender = json.getString("gender");
                if(json.has("height")) height = json.getString("height");
                if(json.has("nickname")) nickname  = json.getString("nickname");
                if(json.has("username")) username2  = json.getString("username");
                if(json.has("weight")) weight = json.getString("weight");
                if(json.has("summary")) summary = json.getString("summary");
                uid = json.getString("uid");
                if(json.has("photo")) photo = json.getString("photo");
                if(json.has("signature")) {
                    signature = json.getString("signature");
                }
                if(json.has("interest")) {
                    interest = json.getString("interest");
                }
                if(json.has("disease")) {
                    disease = json.getString("disease");
                }

                // JSONObject.getString returns the text "null" for JSON null values. These three
                // fields are turned back into empty strings.
                if(email.equals("null")) email="";
                if(nickname.equals("null")) nickname="";
                if(signature.equals("null")) signature="";

                Utility.PERSON.setEmail(email);
                Utility.PERSON.setBirthday(birthday);
                Utility.PERSON.setGender(gender);
                Utility.PERSON.setHeight(height);
                Utility.PERSON.setNickname(nickname);
                Utility.PERSON.setUsername(username2);
                Utility.PERSON.setWeight(weight);
                Utility.PERSON.setUid(uid);
                Utility.PERSON.setPhoto(photo);
                Utility.PERSON.setSignature(signature);
                Utility.PERSON.setSummary(summary);
                Utility.PERSON.setDisease(disease);
                Utility.PERSON.setInterest(interest);

                // The login is marked successful before the photo step, so a failed download does
                // not undo it; the outer catch only logs.
                Utility.isLogin = true;

                // "0.png" and any name that resolves outside the photo folder both get the bundled
                // default icon.
                if(!photo.equals("0.png") && isPhotoInFolder(photo)) {
                    Bitmap bmp = null;
                    File file = new File(Utility.photo_SDcare + photo);
                    // A missing or empty cached file triggers a download from the photo endpoint,
                    // and the result is cached through ImageUtil.set_photo. Otherwise the cached
                    // file is decoded, bounded to 256x256.
                    if(!file.exists() || file.length() <= 0){
                        Log.d(TAG, "get photo");
                        try {
                            URL url = new URL(System.getProperty("treadmill.host", "https://oldapi.service.example") + "/interface/" + Utility.photo_url + "&image=" + photo);
                            URLConnection conn = url.openConnection();
                            conn.connect();
                            InputStream in = conn.getInputStream();
                            try {
                                bmp = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            ImageUtil.set_photo(photo, bmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        bmp = ImageUtil.get_photo(Utility.photo_SDcare + photo, 256, 256);
                    }
                    // A null bitmap, or one under 10 bytes, is treated as a failed decode and
                    // replaced by the default icon.
                    if(bmp == null || bmp.getByteCount() < 10){
                        Log.d(TAG,"get photo fail");
                        Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.usericon2x));
                    }else {
                        Log.d(TAG,"get photo sucess");
                        Utility.PERSON.setPhoto_bitmap(bmp);
                    }
                }else{
                    Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.usericon2x));
                }

                // Credentials are saved only when the password is non-empty. commit() writes
                // synchronously, which is acceptable here because this runs off the UI thread.
                // username_tmp is what initView reads to pre-fill the form.
                if (!password.isEmpty()) {
                    SharedPreferences.Editor share=getContext().getSharedPreferences("login", Context.MODE_PRIVATE).edit();
                    share.putString("password", password);
                    share.putString("username", username);
                    share.putString("username_tmp", username);
                    share.putString("uid", uid);
                    share.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            if("2".equals(result)) return;
            // Any path that left Utility.isLogin false, including no network, an HTTP error or a
            // reply without uid, ends in the failure toast.
            if (Utility.isLogin == false) {
                Log.d(TAG,"Login fail");
                Utility.showToast(getContext(), R.string.login_fail, Toast.LENGTH_LONG);
            } else {
                Log.d(TAG,"Login sucess");

                Intent intent = new Intent("com.telvatec.treadmill.action.LOGIN");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                Intent intent1 = new Intent("com.telvatec.treadmill.action.UPLOAD_DATA");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent1);

                Utility.showToast(getContext(), R.string.login_success, Toast.LENGTH_LONG);
                dismiss();
            }
        }
    }

    /**
     * Polling codes: "0" means not logged in yet, so poll again; "1" means logged in; "2" means
     * stop without doing anything.
     */
    class QRCodeLogin_req  extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... arg) {

            NetConnect netConnect = new NetConnect(getContext());
            // While offline, the task waits 3 s before returning "0", so the retry loop does not
            // spin. An interrupt from cancel(true) returns "2" and ends the chain.
            if(!netConnect.isNetOpen() || !netConnect.isNetAvailable()) {
                // offline: wait before onPostExecute polls again
                try { Thread.sleep(3000); } catch (InterruptedException e) { return "2"; }
                return "0";
            }

            String m = arg[0];
            String s = arg[1];
            String t = arg[2];

            final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("m", m));
            pairs.add(new BasicNameValuePair("s", s));
            pairs.add(new BasicNameValuePair("t", t));

            Log.d(TAG,"begin send");
            // Blocks for up to the 35 s read timeout while the server waits for the code to be
            // scanned. A null or empty reply returns "0", and onPostExecute then polls again.
            String result = sendHttp(QRLogin_url, pairs);
            Log.d(TAG,"recv 0");

            // If the dialog has been closed while the request was waiting, the chain stops here,
            // before any reply is applied.
            if (!isShowing()) return "2";

            if(result == null || result.isEmpty()) {
                Log.d(TAG,"time out");
                return "0";
            }

            JSONObject json=null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                return "0";
            }

            if(!json.has("uid")) return "0";

            Log.d(TAG,"recv 1");

            try {
                // Unlike the password path, this reuses an existing Person. Email is not set here,
                // so an existing profile keeps its previous email.
                if( null == Utility.PERSON) Utility.PERSON = new Person();
                String birthday = json.optString("birthday");
                String gender =   json.optString("gender");
                String height =   json.optString("height");
                String nickname = json.optString("nickname");
                String username2 = json.optString("username");
                String weight =  json.optString("weight");
                String summary = json.optString("summary");
                String uid = json.getString("uid");
                // The photo name comes from the "image" key here, not "photo" as in Login_req.
                // optString returns "" for absent keys, and interest and disease default to "0".
                String photo = json.optString("image");
                String signature = json.optString("signature");
                String interest = json.optString("interest","0");
                String disease = json.optString("disease", "0");
                if(nickname.equals("null")) nickname="";
                if(signature.equals("null")) signature="";

                Utility.PERSON.setBirthday(birthday);
                Utility.PERSON.setGender(gender);
                Utility.PERSON.setHeight(height);
                Utility.PERSON.setNickname(nickname);
                Utility.PERSON.setUsername(username2);
                Utility.PERSON.setWeight(weight);
                Utility.PERSON.setUid(uid);
                Utility.PERSON.setPhoto(photo);
                Utility.PERSON.setSignature(signature);
                Utility.PERSON.setSummary(summary);
                Utility.PERSON.setDisease(disease);
                Utility.PERSON.setInterest(interest);

                // As in Login_req, the flag is set before the photo step, so photo failures only
                // fall back to the default icon.
                Utility.isLogin = true;

                if(!photo.equals("0.png") && isPhotoInFolder(photo)) {
                    Bitmap bmp = null;
                    File file = new File(Utility.photo_SDcare + photo);
                    if(!file.exists() || file.length() <= 0){
                        try {
                            URL url = new URL(System.getProperty("treadmill.host", "https://oldapi.service.example") + "/interface/" + Utility.photo_url + "&image=" + photo);
                            URLConnection conn = url.openConnection();
                            conn.connect();
                            InputStream in = conn.getInputStream();
                            try {
                                bmp = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                            ImageUtil.set_photo(photo, bmp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        bmp = ImageUtil.get_photo(Utility.photo_SDcare + photo, 256, 256);
                    }
                    if(bmp == null || bmp.getByteCount() < 10){
                        Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.usericon2x));
                    }else {
                        Utility.PERSON.setPhoto_bitmap(bmp);
                    }
                }else{
                    Utility.PERSON.setPhoto_bitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.usericon2x));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reaching this point returns "1", which sends the success broadcasts in
            // onPostExecute.
            return "1";
        }

        protected void onPostExecute(String result) {
            // A new task is started at once with the same parameters and stored in
            // mQRCodeLogin_req, so onStop can still cancel the current link of the chain. The only
            // delay between polls is the server's own wait or the 3 s offline sleep.
            if(result.equals("0")){
                // not logged in yet: poll the server again
                mQRCodeLogin_req = new QRCodeLogin_req();
                mQRCodeLogin_req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mDevice, mSerial, uuid);
            }else if(result.equals("2")){
                //do nothing
            }else {
                // These are the same LOGIN and UPLOAD_DATA broadcasts, toast and dismiss as after
                // a successful password login.
                Intent intent = new Intent("com.telvatec.treadmill.action.LOGIN");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                Intent intent1 = new Intent("com.telvatec.treadmill.action.UPLOAD_DATA");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent1);

                Utility.showToast(getContext(), R.string.login_success, Toast.LENGTH_LONG);

                dismiss();
            }
        }
    }

}
