/*
 * Shows a single grid of nine icons in an AlertDialog and returns the position of the chosen one
 * to a caller's Handler. The constructor builds the fixed icon list and highlights the middle
 * entry. displaySelector inflates the grid and calls initGrid to attach the adapter and click
 * listener. Taps only move mHightLight and redraw the grid; the confirm button then posts that
 * index in arg1 with the caller's what code.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrano.mani.R;

import java.util.ArrayList;
import java.util.List;

public class XIconSelector {
	private int 					mWhat;
	private Context 				mCntx;
	private Handler					mHandler = null;
	private GridView        		mGridView;
	private List<XQIcon>			mQIcons;
	/**
	 * Index into mQIcons of the highlighted cell. It is shared by the click listener, the
	 * adapter's getView and doSelect.
	 */
	private int						mHightLight;
	private XIconAdapter        	mAdapter;

	public XIconSelector(Context cntx, Handler handler, int what)
	{
		mWhat = what;
		mCntx = cntx;
		mHandler = handler;
		mQIcons = new ArrayList<XQIcon>();
		mQIcons.add(new XQIcon(R.drawable.a01, "微笑"));
		mQIcons.add(new XQIcon(R.drawable.a02, "爱心"));
		mQIcons.add(new XQIcon(R.drawable.a03, "鬼脸"));
		mQIcons.add(new XQIcon(R.drawable.a04, "发怒"));
		mQIcons.add(new XQIcon(R.drawable.a05, "沮丧"));
		mQIcons.add(new XQIcon(R.drawable.a06, "大笑"));
		mQIcons.add(new XQIcon(R.drawable.a07, "老鼠"));
		mQIcons.add(new XQIcon(R.drawable.a08, "猫咪"));
		mQIcons.add(new XQIcon(R.drawable.a09, "老虎"));
		// Integer division gives 9 / 2 = 4, so the fifth icon starts highlighted.
		mHightLight = mQIcons.size()/2;
	}
	
	/**
	 * Sends a position rather than any icon data, so the receiver must know the list order.
	 * Nothing is sent when the handler is null.
	 */
	private void doSelect() 
	{
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = mWhat;
			msg.arg1 = mHightLight;
			msg.sendToTarget();
		}
	}

	/**
	 * Must run after displaySelector has assigned mGridView, because it calls methods on it.
	 */
	private void initGrid() 
	{
        mAdapter = new XIconAdapter(mCntx);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                // Only the index changes here; notifyDataSetChanged makes the grid rebind its
                // visible cells so the highlight follows the tap.
                mHightLight = position;
                mAdapter.notifyDataSetChanged();
            }
        });
	}

	public void displaySelector() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		builder.setTitle("选择要发送的表情图");
		
		LayoutInflater  li = LayoutInflater.from(mCntx);
		View view = li.inflate(R.layout.icon_selector, null);
		mGridView = (GridView) view.findViewById(R.id.iconGrid);
		initGrid();
		
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				doSelect();
                dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
                dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
	
	private class XQIcon 
	{
		int		icon;
		String	text;
		
		public XQIcon(int icon, String text) {
			this.icon = icon;
			this.text = text;
		}
	}
	
	/**
	 * Keeps the cell's TextView in the view tag so recycled cells skip another findViewById.
	 */
	private class XQIHolder 
	{
		TextView	text;
	}
	
    public class XIconAdapter extends BaseAdapter 
    {
        /**
         * Shadows the outer mCntx; it holds the context the selector passes in.
         */
        private Context mCntx;
     
        public XIconAdapter(Context cntx) {
            mCntx = cntx;
        }
     
        @Override
        public int getCount() {
            return mQIcons.size();
        }
     
        @Override
        public Object getItem(int position) {
            return mQIcons.get(position);
        }
     
        @Override
        public long getItemId(int position) {
            return position;
        }
     
        /**
         * Icon and label are drawn by one TextView. The drawable is given bounds from its minimum
         * size because setCompoundDrawables uses the bounds as set, and it is placed in the top
         * slot above the text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	XQIHolder holder = null;
            if (convertView == null)
            {
        		LayoutInflater  li = LayoutInflater.from(mCntx);
        		convertView = li.inflate(R.layout.grid_qicon, null);
        		holder = new XQIHolder();
        		holder.text = (TextView)convertView.findViewById(R.id.qicon);
        		convertView.setTag(holder);
            } else {
            	holder = (XQIHolder)convertView.getTag();
            }
            XQIcon qi = (XQIcon)getItem(position);
            // The background is set on every bind, so a recycled cell cannot keep a stale
            // highlight.
            if (mHightLight == position) {
            	holder.text.setBackgroundColor(mCntx.getResources().getColor(R.color.list_selector));
            } else {
            	holder.text.setBackgroundColor(Color.TRANSPARENT);
            }
            Drawable icon = mCntx.getResources().getDrawable(qi.icon);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            holder.text.setCompoundDrawables(null, icon, null, null);
			holder.text.setText(qi.text);
            return convertView;            
        }
    }
}
