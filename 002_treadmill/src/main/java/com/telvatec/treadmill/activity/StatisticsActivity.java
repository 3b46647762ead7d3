/*
 * Shows the user's treadmill history as a scrolling bar chart of distance per day, week or month,
 * with lifetime totals above it. onResume rebuilds the empty buckets for the current mode through
 * select_show_type, which fills item_list and map_datetime and then calls equery_local to add
 * local database rows into them; HistoryAdapter reads item_list to draw each column. initDBData
 * shows the local totals and, when logged in, starts a background fetch of server totals, while
 * noUpload sends rows not yet uploaded in parallel tasks. A local broadcast receiver reacts to
 * login, logout and upload actions, and loadTempHistory copies a session cached in preferences
 * into the database at startup.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.db.HistorySum_db;
import com.telvatec.treadmill.db.History_db;
import com.telvatec.treadmill.util.HistoryUtil;
import com.telvatec.treadmill.util.NetConnect;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.view.HistoryColumn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StatisticsActivity extends  BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener
{

	private Gallery gallery;
	/**
	 * Buckets in display order, oldest first; HistoryAdapter reads this list directly, so each
	 * change is followed by notifyDataSetChanged.
	 */
	List<HistoryItemEntity> item_list = new ArrayList<HistoryItemEntity>();
	/**
	 * The same bucket entities keyed for lookup: "yyyy-MM-dd" in day and week modes, "yyyy-MM" in
	 * month mode, so equery_local can add each database row to its bucket.
	 */
	HashMap<String, HistoryItemEntity> map_datetime = new HashMap<String, HistoryItemEntity>();
	/**
	 * Date label of the highlighted gallery item, turned back to black when another item is
	 * selected.
	 */
	TextView textDateSelected = null;
	
	
	HistoryAdapter historyAdapter;
	
	TextView runtime_count_text;
	TextView distance_count_text;
	TextView calories_count_text;
	TextView text_day;
	TextView text_week;
	TextView text_month;
	View line_red;
	/**
	 * Unit text as set in the layout, put back when imperial units are off.
	 */
	private CharSequence distance_unit_default;
	
	
	History_db db ;
	private NetConnect mConnect = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		
		init();
		intentFilter();

		
	}

	

	protected void init()
	{
		text_day = findViewById(R.id.text_day);
		text_day.setOnClickListener(this);
		text_week = findViewById(R.id.text_week);
		text_week.setOnClickListener(this);
		text_month = findViewById(R.id.text_month);
		text_month.setOnClickListener(this);
		
		line_red = findViewById(R.id.line_red);
		
		runtime_count_text = findViewById(R.id.runtime_text);
		distance_count_text = findViewById(R.id.distance_text);
		calories_count_text = findViewById(R.id.calories_text);
		distance_unit_default = ((TextView)findViewById(R.id.tvDistanceUnit)).getText();
		
		db = new History_db(this);
		
		gallery = findViewById(R.id.gallery);
		gallery.setUnselectedAlpha((float)100.0);
		historyAdapter = new HistoryAdapter(this);
		gallery.setAdapter(historyAdapter);
		// item_list is still empty at this point; the real selection is made by equery_local once
		// buckets are filled.
		gallery.setSelection(item_list.size()-1);
		gallery.setOnItemSelectedListener(this);
		mConnect = new NetConnect(this);
		//------------检查本地缓存是否要读取------------------------------------
		loadTempHistory();
	}
	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	 if (view != null)	{
		 
		 HistoryItemEntity selected_entity = item_list.get(position);
		 
	 			if(textDateSelected!=null){textDateSelected.setTextColor(Color.BLACK);} 
	 						textDateSelected = view.findViewById(R.id.date_item);
	 						textDateSelected.setTextColor(Color.RED);
	 						
		 
		if(selectHistoryColumn!=null){
			selectHistoryColumn.setSelected(false);
			selectHistoryColumn.invalidate();
		}
		
		if(selected_entity.getDistance()>0){		
		selectHistoryColumn = view.findViewById(R.id.HistoryColumn);
		selectHistoryColumn.setSelected(true);
		selectHistoryColumn.invalidate();
		}
		 
	 }
	 
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	
	/**
	 * Column currently drawn as selected; null until an item with distance has been chosen.
	 */
	HistoryColumn selectHistoryColumn;

	
	
	/**
	 * db.distance_sum returns distance, runtime and calories at indexes 0, 1 and 2, for the
	 * logged-in uid or for "0" when no one is logged in. Distance is shown divided by 1000 with
	 * two decimals, e.g. 5230 shows "5.23"; in imperial mode it is first scaled by 0.6213712, so
	 * 5230 shows "3.25" with the mi unit.
	 */
	private void initDBData(){
		int tmp[]=null;
		if(Utility.isLogin){
		  tmp = db.distance_sum(Utility.PERSON.getUid());
		}else{
		  tmp = db.distance_sum("0");
		}
		if(GlobleConfig.ImperialUnit)
		{
			TextView unit = findViewById(R.id.tvDistanceUnit);
			unit.setText(R.string.mi);
			distance_count_text.setText(String.format(Locale.US, "%.2f",(double)(tmp[0]*0.6213712f)/1000.0)); 
		}else
		{
			((TextView) findViewById(R.id.tvDistanceUnit)).setText(distance_unit_default);
			distance_count_text.setText(String.format(Locale.US, "%.2f",(double)tmp[0]/1000.0)); 
		}
		runtime_count_text.setText(HistoryUtil.runtime(tmp[1]+""));
		calories_count_text.setText(tmp[2]+"");
		// Server totals are requested only for a logged-in user; guests see local sums only.
		if(Utility.isLogin){
			new DowmloadSumData().execute();
		}
	}
	
	@Override
	public void onResume() 
	{
		// The list is cleared first so the early return in select_show_type (same mode, non-empty
		// list) cannot skip the rebuild; buckets and totals are recomputed on every resume.
		super.onResume();		
		item_list.clear();
		select_show_type(showty);
		initDBData();
		noUpload();
	}
	@Override
	public void onPause()
	{
		
		// Emptying the list and notifying the adapter leaves the gallery with no items while
		// paused; onResume refills it.
		item_list.clear();
		historyAdapter.notifyDataSetChanged();
		
		super.onPause();
	}

	/**
	 * Fetches the logged-in user's totals from getrank_url with myself=1 and type=0 and stores the
	 * "myself" distance, calories and runtime strings in HistorySum_db. Every path returns null,
	 * and nothing is stored when the network is down, the reply is empty or "myself" is absent.
	 */
	class DowmloadSumData extends AsyncTask<String,String,String>	
	{
		String distanceSum  = null;
		String caloriesSum = null;
		String runtimeSum = null;
		
		@Override
		protected String doInBackground(String... params) 
		{
			if(!mConnect.isNetOpen() || !mConnect.isNetAvailable()){
				return null;
			}
			
			try
			{
				if(Utility.isLogin)
				{
				   List<NameValuePair> parms = new ArrayList<NameValuePair>();
				   parms.add(new BasicNameValuePair("uid", Utility.PERSON.getUid()));
				   parms.add(new BasicNameValuePair("username", Utility.PERSON.getUsername()));
				   parms.add(new BasicNameValuePair("myself", "1"));
					 parms.add(new BasicNameValuePair("type", "0"));
					 
				   String json = mConnect.sendHttp(Utility.getrank_url, parms);

				   if(json==null || json.length()==0){
					   return null;
				   }
				   
				   JSONObject getjson = new JSONObject(json);
				   if( getjson.has("myself") ){
					   JSONObject getson = getjson.getJSONObject("myself");
					   distanceSum = getson.getString("distance");
					   caloriesSum = getson.getString("calories");
					   runtimeSum = getson.getString("runtime");
					   //--------把网络得到的总和计数放入数据库-------------------------------------------------------------------
					   HistorySum_db db = new HistorySum_db(StatisticsActivity.this);
					   db.add(distanceSum, caloriesSum, runtimeSum,Utility.PERSON.getUid());	
				   }
				}
			}catch(Exception e){}
			
			return null;
		}
		@Override
		protected void onPostExecute(String result)
		{

				super.onPostExecute(result);
				
				//----------从数据库读出总和-------------------------------------------------------------------------------
				if(Utility.isLogin){
				HistorySum_db db_sum = new HistorySum_db(StatisticsActivity.this);
				db_sum.distanceSum_caloriesSum_runtimeSum(Utility.PERSON.getUid());
				}
				
		}
	}
	
	
	
    /**
     * Starts one Update_local_data per pending row for the logged-in uid. THREAD_POOL_EXECUTOR
     * lets these uploads run side by side instead of one after another; guests upload nothing.
     */
    public void noUpload(){
	    	
	    	if(Utility.isLogin){
	    	List<HistoryItemEntity> no_up_list = new History_db(this).no_up(Utility.PERSON.getUid());
	    	
			for(int count=0;count<no_up_list.size();count++){
				new Update_local_data().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,no_up_list.get(count));
			}	
	    	}
    }

	// ----上传数据 , 可并行
	class Update_local_data extends AsyncTask<HistoryItemEntity, String, String> 
	{

		/**
		 * Holds the raw server reply, parsed below for the record id and error code.
		 */
		String result = "";
		@Override
		protected String doInBackground(HistoryItemEntity... params) 
		{
			// Sends every field of one local row, with mid and score fixed to "0", to
			// saverecord_url. Nothing is sent when the network is closed or unavailable, and the
			// task returns "0" on every path.
			List<NameValuePair> parm = new ArrayList<NameValuePair>();
			parm.add(new BasicNameValuePair("uid", Utility.PERSON.getUid()));
			parm.add(new BasicNameValuePair("username", Utility.PERSON.getUsername()));
			parm.add(new BasicNameValuePair("datetime", params[0].getDatetime()));
			parm.add(new BasicNameValuePair("mid", "0"));
			parm.add(new BasicNameValuePair("type", params[0].getType()));
			parm.add(new BasicNameValuePair("model", params[0].getModel()));
			parm.add(new BasicNameValuePair("serial", params[0].getSerial()));
			parm.add(new BasicNameValuePair("runtime", params[0].getRuntime()+""));
			parm.add(new BasicNameValuePair("distance", params[0].getDistance()+""));
			parm.add(new BasicNameValuePair("calories", params[0].getCalories()+""));
			parm.add(new BasicNameValuePair("steps", params[0].getSteps()+""));
			parm.add(new BasicNameValuePair("score", "0"));
			parm.add(new BasicNameValuePair("sportdata", params[0].getSportData()));
			if(mConnect.isNetOpen() && mConnect.isNetAvailable())
			{
				result = mConnect.sendHttp(Utility.saverecord_url, parm);
				
				if(result==null || result.length()==0){
					return "0";
				}			
				
				// /——————————根据返回值，更新本地记录------------------------------------------–
				String rid_local = "";
				String code = "";
				
				try {
					JSONObject js = new JSONObject(result);
					rid_local = js.optString("rid", "");
					code = js.optString("err");
					
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
				// The local row gets the server rid only when the reply parsed to a non-empty rid
				// and the err code is not "21"; otherwise it stays as it was for a later noUpload
				// pass.
				if (!"21".equals(code) && !"".equals(rid_local) && !result.equals("")) {
					History_db db_up = new History_db(StatisticsActivity.this);
					db_up.update_info(rid_local, params[0].getUid() + "", params[0].getDatetime());
				}
			
			}
			
			return "0";
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}

	}

	
	
	/**
	 * Fills the buckets built by select_show_type with sums of distance, runtime, calories and
	 * steps from the local database, for the logged-in uid or "0".
	 */
	private void equery_local() 
	  {	  
		String temp=null;
		List<HistoryItemEntity> getlist=null;
		if(Utility.isLogin){
		  getlist = db.select(Utility.PERSON.getUid());		 
		}else{
		  getlist = db.select("0");
		}
		int d=0;
		int r=0;
		int c=0;
		int s=0;
		switch(showty){			
		   // Running sums reset whenever a row's date differs from the previous row's, so rows are
		   // expected grouped by date as db.select returns them. Rows for days A, A, B give A the
		   // sum of both and B its own values. Rows outside the 366 buckets only update temp,
		   // which forces a reset on the next matching row.
		   case SHOW_DAY:
		 	 	for(int w=0;w<getlist.size();w++){
					  String cur = getlist.get(w).getDatetime().split(" ")[0];
					  if(!map_datetime.containsKey(cur)){temp = cur; continue;}
		            if(!cur.equals(temp)){d=0; r=0; c=0; s=0;}
			    		  d=d+getlist.get(w).getDistance();
			    		  r=r+getlist.get(w).getRuntime();
			    		  c=c+getlist.get(w).getCalories();
			    		  s=s+getlist.get(w).getSteps();		    			    		
			    		  map_datetime.get(cur).setDistance(d);
			    		  map_datetime.get(cur).setRuntime(r);
			    		  map_datetime.get(cur).setCalories(c);
			    		  map_datetime.get(cur).setSteps(s);  
			    		  temp = cur;
					    	  
				 }				
		   	break;

		   // Each bucket is filled by its own range query, from one day before its date to six
		   // days after. For bucket day D that is D-1 to D+6, and the range bounds are applied by
		   // select_week. The millisecond offsets, 86,400,000 and 518,400,000, both fit in an int.
		   case SHOW_WEEK:
		   	d=0; r=0; c=0; s=0;
		   	for(int w=0;w<item_list.size();w++){
		   		HistoryItemEntity h_entity = item_list.get(w);
		   		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");   
		   		long time;
				try {
					time = sdf.parse(h_entity.getYY_MM_DD()).getTime();				
			   		String s_time = sdf.format(time-24*3600*1000);
			   		String e_time = sdf.format(time+6*24*3600*1000);
			   		List<HistoryItemEntity> list;
			   		if(Utility.isLogin){
			   		  list = db.select_week(s_time,e_time,Utility.PERSON.getUid());
			   		}else{
			   	      list = db.select_week(s_time,e_time,"0");
			   		}
			   		for(int n=0;n<list.size();n++){
		 			    		  d=d+list.get(n).getDistance();
				    		  r=r+list.get(n).getRuntime();
				    		  c=c+list.get(n).getCalories();
				    		  s=s+list.get(n).getSteps();
				    		  map_datetime.get(h_entity.getYY_MM_DD()).setDistance(d);
				    		  map_datetime.get(h_entity.getYY_MM_DD()).setRuntime(r);
				    		  map_datetime.get(h_entity.getYY_MM_DD()).setCalories(c);
				    		  map_datetime.get(h_entity.getYY_MM_DD()).setSteps(s);			    			    		  
		 			  }
		   			  // Sums reset after each bucket so weeks do not add up into each other.
		   			  d=0; r=0; c=0; s=0;
		   			
				} catch (ParseException e) {
					e.printStackTrace();
				}	    	
		    
		   	  }
		   
 	       break;
		   case SHOW_MONTH:
		     	 // Same grouping as day mode, but the last three characters ("-dd") are cut from
		     	 // the date to match the "yyyy-MM" month keys.
		     	 for(int w=0;w<getlist.size();w++){
					 	 String cur = getlist.get(w).getDatetime().split(" ")[0];
					  cur = cur.substring(0, cur.length()-3);
					  if(!map_datetime.containsKey(cur)){temp = cur; continue;}
				            if(!cur.equals(temp)){d=0; r=0; c=0; s=0;}
				    		  d=d+getlist.get(w).getDistance();
				    		  r=r+getlist.get(w).getRuntime();
				    		  c=c+getlist.get(w).getCalories();
				    		  s=s+getlist.get(w).getSteps();      
				    		  map_datetime.get(cur).setDistance(d);
				    		  map_datetime.get(cur).setRuntime(r);
				    		  map_datetime.get(cur).setCalories(c);
				    		  map_datetime.get(cur).setSteps(s);
				    		  temp = cur;					    	  
						 }					
			   			break;			   				   
		}
		//------------放到中间------------------------------------------------
		gallery.setSelection(item_list.size()/2);
		
		historyAdapter.notifyDataSetChanged();
		// After first centring the gallery, this moves the selection to the newest bucket with
		// distance. The scan stops before index 0, so the oldest bucket is never chosen here.
		for(int f=item_list.size()-1;f>0;f--){
			if(item_list.get(f).getDistance()>0){
				gallery.setSelection(f);
				historyAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	
 /**
  * Binds each bucket to a gallery item with a date label and a HistoryColumn whose height is
  * distance scaled per mode.
  */
 public class HistoryAdapter extends BaseAdapter {
	private Context mContext;

	public HistoryAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return item_list.size();
	}

	@Override
	public Object getItem(int position) {
		return item_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryItemEntity model = item_list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_statistics_item, parent,false);
			holder = new ViewHolder();
			holder.text = convertView.findViewById(R.id.date_item);
			holder.linear = convertView.findViewById(R.id.HistoryColumn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A recycled view keeps the previous bucket's column state, so it is reset before new
		// values are set.
		holder.linear.init_data();
		
		// The numbers 0, 1 and 2 match SHOW_DAY, SHOW_WEEK and SHOW_MONTH. Height is distance/100
		// for a day, e.g. 2500 gives height 25.0 and label 2.5.
		if(showty==0){
			int distance = model.getDistance();
			if(distance>0){
			   holder.linear.setHeightParm(distance/100.0f);		
			   holder.linear.setData_text(distance/1000.0f);
			}else{
			   holder.linear.setHeightParm(0.0f);	
			}
			holder.text.setText(model.getMonth()+"-"+model.getDay());			
			
		}else if(showty==1){
			int distance = model.getDistance();
			if(distance>0){
			   // Weeks are scaled by 200 instead of 100, e.g. 4500 gives height 22.5 and label
			   // 4.5.
			   holder.linear.setHeightParm(distance/200.0f);	
			   holder.linear.setData_text(distance/1000.0f);
			}else{  holder.linear.setHeightParm(0.0f);  }
		   holder.text.setText(model.getMonth()+"-"+model.getDay());
		}else if(showty==2){
			  int distance = model.getDistance();
			  if(distance>0){
			  // Months are scaled by 300 and labelled with the month number only.
			  holder.linear.setHeightParm(distance/300.0f);	
			  holder.linear.setData_text(distance/1000.0f);
			  }else{
				 holder.linear.setHeightParm(0.0f);	
			  }
		      holder.text.setText(model.getMonth());
		      
		}
		
		// Every bound item starts unselected; onItemSelected marks the chosen one afterwards.
		holder.linear.setSelected(false);
		holder.linear.invalidate();
			 
		return convertView;
	}

	class ViewHolder {
		TextView text;
		HistoryColumn linear;
		}
	}

	
	   /**
	    * Current mode, one of the SHOW_ constants; day view is shown first.
	    */
	   int showty = SHOW_DAY;	

	    @Override
	    public void onClick(View v) {
			int id = v.getId();
			if(id == R.id.text_day){
				  select_show_type(SHOW_DAY);
			}else if(id == R.id.text_week){
				select_show_type(SHOW_WEEK);
			}else if(id == R.id.text_month){
				select_show_type(SHOW_MONTH);
			}
	    }

	
	   public static final int SHOW_DAY = 0;
	   public static final int SHOW_WEEK = 1;
	   public static final int SHOW_MONTH = 2;
	   
	  /**
	   * Switches the chart to the given mode and rebuilds all buckets, unless the mode is
	   * unchanged and buckets already exist.
	   */
	  public void select_show_type(int showty) {
			  
		  if(showty==this.showty && item_list.size()!=0){
			  return ;
		  }
		   
		  // The red underline slides between three equal tabs. With a parent 900 wide each tab is
		  // 300, so going from day to month moves it from 0 to 600. this.showty still holds the
		  // old mode here, which is why it is assigned only after the animation is set up.
		  int parent_width= ((ViewGroup)line_red.getParent()).getMeasuredWidth();
		  int col_width = parent_width/3;	
		  int old_left = this.showty*col_width;
		  int new_left = showty*col_width;			  
		  Animation ani = new TranslateAnimation(old_left, new_left, 0, 0);
		  ani.setFillAfter(true);
		  ani.setDuration(500);
		  line_red.startAnimation(ani);
		    
		  if(showty==SHOW_DAY){
			 text_day.setTextColor(getResources().getColor(R.color.red_title));
			 text_week.setTextColor(Color.BLACK);
			 text_month.setTextColor(Color.BLACK);
		  }else if(showty==SHOW_WEEK){
			 text_day.setTextColor(Color.BLACK);
			 text_week.setTextColor(getResources().getColor(R.color.red_title));
			 text_month.setTextColor(Color.BLACK);
		  }else if(showty==SHOW_MONTH){
			 text_day.setTextColor(Color.BLACK);
			 text_week.setTextColor(Color.BLACK); 
			 text_month.setTextColor(getResources().getColor(R.color.red_title));
		  }  
		  this.showty = showty;
		 
		  //------------初始化list Data
		   map_datetime.clear();
		   // Buckets are cleared before rebuilding so keys from the previous mode cannot remain in
		   // the map.
		   item_list.clear();
		   historyAdapter.notifyDataSetChanged();
		  
		  HistoryItemEntity entity;	

		  if(showty==SHOW_DAY){
				  // Builds 366 daily buckets, from 365 days ago to today, oldest first.
				  for(int i=365;i>=0;i--){ 
					  Date date = new Date();
					  Calendar tempc = Calendar.getInstance();
					  tempc.setTime(date);
					  tempc.add(Calendar.DAY_OF_MONTH, -i);
					  entity = new HistoryItemEntity(); 
					  entity.setYear(String.format(Locale.US, "%02d",tempc.get(Calendar.YEAR)));  								
					  entity.setMonth(String.format(Locale.US, "%02d",tempc.get(Calendar.MONTH)+1)); 
					  entity.setDay(String.format(Locale.US, "%02d",tempc.get(Calendar.DAY_OF_MONTH))); 
					  entity.setYY_MM_DD(entity.getYear()+"-"+entity.getMonth()+"-"+entity.getDay()); 
					  map_datetime.put(entity.getYY_MM_DD(), entity);
					  item_list.add(entity);
				 }						  
		  }else if(showty==SHOW_WEEK){
			    // For current year N, cal starts on January 1 of N-1 and the loop bounds are
			    // January 1 of N-2 and January 1 of N+1.
			    Calendar cal = Calendar.getInstance();
			    int n_year = cal.get(Calendar.YEAR);

			    cal.set(n_year-1, 0, 1);			    
			    int start_y = cal.get(Calendar.YEAR)-1;
			    int end_y = cal.get(Calendar.YEAR)+2;
			    //--------计算两头的时间
			    Calendar e_start_year = Calendar.getInstance();
			    Calendar e_end_year = Calendar.getInstance();
			    e_start_year.set(start_y,0,1);
			    e_end_year.set(end_y,0,1);
			    //----------起始日期设为1月1日的前一天
			    cal.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.MONTH)+1));
			    
		        
		        while(cal.before(e_end_year)&&cal.after(e_start_year)){
		        	 entity = new HistoryItemEntity();
					 entity.setYear(String.format(Locale.US, "%02d",cal.get(Calendar.YEAR)));  								
					 entity.setMonth(String.format(Locale.US, "%02d",cal.get(Calendar.MONTH)+1)); 
					 entity.setDay(String.format(Locale.US, "%02d",cal.get(Calendar.DAY_OF_MONTH))); 

					 entity.setYY_MM_DD(entity.getYear()+"-"+entity.getMonth()+"-"+entity.getDay()); 
					 map_datetime.put(entity.getYY_MM_DD(), entity);  
					 item_list.add(entity);
					 //---加7天
					 cal.add(Calendar.DAY_OF_YEAR, 7);	
		        }
			  
		  }else if(showty==SHOW_MONTH){
			  // Starts on January 1 of N-1 and each pass adds the month's length before building
			  // the entry, so the first of the 24 buckets is February of N-1 and the last is
			  // January of N+1.
			  Calendar cal = Calendar.getInstance();
			  int n_year= cal.get(Calendar.YEAR);

			    cal.set(n_year-1, 0, 1);
			    for(int i=0;i<24;i++){
			        int dayNum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			        cal.add(Calendar.DAY_OF_YEAR, dayNum);
			        entity = new HistoryItemEntity();
					entity.setYear(String.format(Locale.US, "%02d",cal.get(Calendar.YEAR)));  								
					entity.setMonth(String.format(Locale.US, "%02d",cal.get(Calendar.MONTH)+1)); 
					entity.setDay(String.format(Locale.US, "%02d",cal.get(Calendar.DAY_OF_MONTH))); 
							 
					entity.setYY_MM_DD(entity.getYear()+"-"+entity.getMonth()+"-"+entity.getDay()); 
					// Month buckets are keyed by year and month only, matching the trimmed dates
					// in equery_local.
					map_datetime.put(entity.getYear()+"-"+entity.getMonth(), entity);  
					item_list.add(entity);					
				}		 
		  }		  
		   equery_local();
	}
	  
	  public void intentFilter(){
			// Listens for three local actions; the receiver is unregistered in onDestroy.
			IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.telvatec.treadmill.action.UPLOAD_DATA");
				intentFilter.addAction("com.telvatec.treadmill.action.LOGIN");
				intentFilter.addAction("com.telvatec.treadmill.action.LOGOUT");
			LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);		
		}
		
		@Override	
	    public void onDestroy() {
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	        super.onDestroy();
	    }

	    public final BroadcastReceiver mReceiver = new BroadcastReceiver()
	    {
	        @Override
	        public void onReceive(Context context, Intent intent)
	        {
	            String action = intent.getAction();
	            // A login only refreshes the totals. A logout clears the list so select_show_type
	            // rebuilds the buckets for the guest uid "0". An upload action retries pending
	            // uploads.
	            if (action.equals("com.telvatec.treadmill.action.LOGIN")) {
	            	initDBData();
	            }else if(action.equals("com.telvatec.treadmill.action.LOGOUT")){
	            	item_list.clear();
	            	select_show_type(showty);	            	
	            } else if (action.equals("com.telvatec.treadmill.action.UPLOAD_DATA")){
	            	noUpload();
	            }
	        }
	    };
	    
		//----------把本地缓存的上一次纪录载入数据库-SharedPreferences-----------------------------------------------
		public void loadTempHistory(){
			 
			 // A cached session is loaded only when the isload flag is "1", its distance is at
			 // least 100 and a datetime was stored; the defaults make a missing entry fail this
			 // check. Numeric fields must hold integer strings, as Integer.valueOf throws
			 // otherwise.
			 SharedPreferences sharedPref = getSharedPreferences("temp_history",MODE_PRIVATE);		
			 String isnotload    = sharedPref.getString("isload","-1");
			 String distance    = sharedPref.getString("distance","0");			 
			 String datetime    = sharedPref.getString("datetime","0");
			 
			 if(isnotload.equals("1") && Integer.valueOf(distance)>=100 && !datetime.equals("0"))
			 {				 			 
				String uid        = sharedPref.getString("uid","0");			 
				String username    = sharedPref.getString("username","0");			 
				String mid        = sharedPref.getString("mid","0");			 
				String type        = sharedPref.getString("type","0");			 
				String model    = sharedPref.getString("model","0");							 			 
				String serial    = sharedPref.getString("serial","0");			 
				String runtime        = sharedPref.getString("runtime","0");			 
				String calories    = sharedPref.getString("calories","0");				 			 
				String steps    = sharedPref.getString("steps","0");					 			 
				String score    = sharedPref.getString("score","0");					 			 
				String sportdata    = sharedPref.getString("sportdata","0");
				//---isload-------------------
				isnotload    = sharedPref.getString("isload","0");
				 
				
				 HistoryItemEntity model_db = new HistoryItemEntity();;		
				 model_db.setIs_upload(1);
				 // The current time in milliseconds serves as the local rid until an upload
				 // replaces it with the server's.
				 model_db.setRid(System.currentTimeMillis()+"");
				 model_db.setUid(Integer.valueOf(uid));
				 model_db.setUsername(username);
				 model_db.setDatetime(datetime);
				 model_db.setMid(Integer.valueOf(mid));
				 model_db.setType(type);	
				 model_db.setModel(model);
				 model_db.setSerial(serial);
				 model_db.setRuntime(Integer.valueOf(runtime));
				 model_db.setDistance(Integer.valueOf(distance));
				 model_db.setCalories(Integer.valueOf(calories));
				 model_db.setSteps(Integer.valueOf(steps));
				 model_db.setScore(score);				 
				 model_db.setSportData(sportdata);
				 History_db db_his = new History_db(this);
				 db_his.tempDataLoad(model_db);				 

				 //---------设置temp锁为0
				 SharedPreferences.Editor temp_his = getSharedPreferences("temp_history", MODE_PRIVATE).edit();
				 // Setting the flag to "0" after the insert stops the same cached session from
				 // being inserted again on the next start; commit writes it synchronously.
				 temp_his.putString("isload","0");			
				 temp_his.commit();
			 }
			
		}
	    
	    
}
