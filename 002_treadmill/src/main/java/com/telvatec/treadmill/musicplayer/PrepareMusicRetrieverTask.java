/*
 * Builds the music list from USB storage on a worker thread, then on the main thread appends the
 * results to the list it was given and notifies the listener. MusicPlay passes in its own list and
 * acts as the listener.
 */
package com.telvatec.treadmill.musicplayer;

import android.os.AsyncTask;
import android.util.Log;

import com.telvatec.treadmill.bean.MusicBean;
import com.telvatec.treadmill.util.GetAllMusicFromSD;

import java.util.ArrayList;

/**
 * 获取Sdcard上的音乐文件的异步任务
 *
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void>
{

	MusicRetrieverPreparedListener mListener;

	/**
	 * The caller's list, written only in onPostExecute, so it always changes on the main thread.
	 */
	private ArrayList<MusicBean> fileList;
	private ArrayList<MusicBean> list;

	public PrepareMusicRetrieverTask(ArrayList<MusicBean> fileList,
			MusicRetrieverPreparedListener listener)
	{
		this.fileList = fileList;
		mListener = listener;

	}

	/**
	 * 在后台线程收集播放列表信息
	 */
	@Override
	protected Void doInBackground(Void... arg0)
	{

		// Results are held in a separate field and moved into fileList only after the background
		// work ends; the log below shows fileList's size before that append.
		list = new GetAllMusicFromSD().getUSBMusicList();
		
		
		Log.d("MusicRetriever", "size=" + fileList.size());

		return null;
	}

	/** 一旦信息检索是完成，通知监听器 */
	@Override
	protected void onPostExecute(Void result)
	{
		if (! isCancelled())
		{
			fileList.addAll(list);

		}

		// Called after the append, so the listener sees the filled list.
		mListener.onMusicRetrieverPrepared();
	}

	// PrepareMusicRetrieverTask 完成后的回调方法接口

	public static interface MusicRetrieverPreparedListener
	{
		public void onMusicRetrieverPrepared();
	}
}
