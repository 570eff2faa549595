/*
 * Lets the user pick a small audio file from a list filled through MediaLibrary and returns it
 * through a Handler. displayFindor builds and shows a non-cancelable dialog. startFindor then
 * shows the waiting view, disables both buttons and hands mFiles and the inner mHandler to
 * MediaLibrary. That handler starts the spinner on what 1 and calls stopFindor on what 2, which
 * re-enables the buttons and shows either the list or the empty text. Row taps set mIndex, which
 * the adapter uses for highlighting and the positive button checks before posting the file.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrano.mani.R;

import java.util.ArrayList;
import java.util.List;

public class XFileFinder {
	private  MediaLibrary mMedialoader;
	private  List<MediaLibrary.XFile>  mFiles;
	/**
	 * Position of the highlighted row in mFiles; -1 means nothing has been tapped yet.
	 */
	private  int  mIndex = -1;
	private  Context mCntx;
	private  ListView mListView;
	private  TextView mEmpty;
	private  LinearLayout mWait;
	private  ImageView mWaitIcon;
	private  XFileAdapter mAdapter;
	private  Handler mFinishHandler = null;
	private  int mid;
	private  AlertDialog mDialog;
	/**
	 * Type filter for the search; null or empty means an empty type list is passed.
	 */
	private  String mAudioType;
	
	public XFileFinder(Context context) {
		mCntx  = context;
		mFiles = new ArrayList<MediaLibrary.XFile>();
	}
	
	public void displayFindor(int id, Handler handler, String strType) {
		mid = id;
		mFinishHandler = handler;
		mAudioType     = strType;
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		builder.setTitle("选择铃声");
		View view = LayoutInflater.from(mCntx).inflate(R.layout.find, null);
		mListView = (ListView) view.findViewById(R.id.fileList);
		mWait = (LinearLayout) view.findViewById(R.id.waiting);
		mWaitIcon = (ImageView) view.findViewById(R.id.waitIcon);
		mEmpty = (TextView) view.findViewById(R.id.empty);
		builder.setView(view);
		init();	
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mIndex == -1) {
					Toast.makeText(mCntx, "请先选择铃声!", Toast.LENGTH_SHORT).show();
				} else {
					MediaLibrary.XFile file = mFiles.get(mIndex);
					// The limit is 5*1024 = 5120 bytes, so a 6000-byte file is refused. A
					// 5120-byte file is sent with what 1, the caller's id in arg1 and the file in
					// obj.
					if (file.size > 5*1024) {
						Toast.makeText(mCntx, "请选择小于5K的铃声!", Toast.LENGTH_SHORT).show();
					} else {
						Message msg = mFinishHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = mid;
						msg.obj  = file;
						msg.sendToTarget();
						dialog.dismiss();
					}
				}
			}
			
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		mDialog = builder.create();
		mDialog.show();
		// startFindor must come after show, because changeButton reads the dialog's buttons, and
		// AlertDialog creates them only once it is shown.
		mDialog.setCancelable(false);
		startFindor();
	}
	
	
	private void init() {
		mAdapter = new XFileAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mIndex = position;
				mAdapter.notifyDataSetChanged();
			}
		});	
	}
	
	
	/**
	 * Both buttons are disabled during the search, and the dialog is non-cancelable, so it can be
	 * neither confirmed nor closed until results arrive.
	 */
	private void changeButton(boolean bEnable) {
		Button positive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negative = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		positive.setEnabled(bEnable);
		negative.setEnabled(bEnable);
	}
	
	private void startFindor() {
		mWait.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mEmpty.setVisibility(View.GONE);
		changeButton(false);
		List<String> types = new ArrayList<String>();
		if (!(mAudioType == null || mAudioType.isEmpty())) types.add(mAudioType);
		mMedialoader = new MediaLibrary(mHandler);
		mMedialoader.loadMediaItems(mFiles, types);
		
	}
	
	private void stopFindor() {
		changeButton(true);
		// With no files, the empty text replaces the list. The wait view is hidden in either case.
		if (mFiles.size() > 0) {
			mWait.setVisibility(View.GONE);
			mEmpty.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();			
		} else {
			mEmpty.setVisibility(View.VISIBLE);
			mWait.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);			
		}
		
	}
	
	/**
	 * Spins the wait icon about its centre once per second with no end, starting 100 ms after the
	 * call.
	 */
	private void startWaiting() {
		final Animation animation =new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		// 设置运行次数
		animation.setRepeatCount(Animation.INFINITE);
		// 设置插值器
		animation.setInterpolator(new LinearInterpolator());
		// 设置开始时间偏移
		animation.setStartOffset(0);
		animation.setRepeatMode(Animation.RESTART);
		animation.setDuration(1000);
		mWaitIcon.postDelayed(new Runnable(){
			@Override
			public void run() {
				mWaitIcon.startAnimation(animation);
			}
		}, 100);
	}
	
	
		 /**
		  * Created with the object, so it already exists when startFindor hands it to
		  * MediaLibrary. It runs on the thread that built this finder, which therefore needs a
		  * Looper.
		  */
		 Handler mHandler = new Handler() {
			 public void handleMessage(Message msg) {
				 if (msg.what == 1) {
					 startWaiting();
				 } else if (msg.what == 2) {
					 stopFindor();
				 }
			 }
		 };
		 
	
		 private class XFileAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				
				return mFiles.size();
			}

			@Override
			public Object getItem(int position) {
				
				return mFiles.get(position);
			}

			@Override
			public long getItemId(int position) {
				
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = LayoutInflater.from(mCntx).inflate(R.layout.audio_file, null);					
				
				LinearLayout line = (LinearLayout) convertView.findViewById(R.id.audioItem);
				// Rows are recycled, so the background is set in both branches; otherwise a reused
				// row could keep an old highlight.
				if (mIndex == position) {
					line.setBackgroundResource(R.drawable.mani_item_focus);
				} else {
					line.setBackgroundColor(Color.TRANSPARENT);
				}
				
				TextView tv = (TextView) convertView.findViewById(R.id.audioFile);
				MediaLibrary.XFile file = (MediaLibrary.XFile) getItem(position);
				tv.setText(file.name);
				tv = (TextView) convertView.findViewById(R.id.audioFileSize);
				// Sizes above 1024 bytes are shown in whole kilobytes by integer division, so 2500
				// bytes shows as 2 K. Sizes of 1024 bytes or less are shown in bytes.
				if (file.size > 1024) 
					tv.setText("文件大小: \t" + file.size/1024 + " K字节");
				else 
					tv.setText("文件大小: \t" + file.size + " 字节");
				return convertView;
			}
		 }
}
