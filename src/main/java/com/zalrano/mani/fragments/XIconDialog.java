/*
 * Builds a modal picker that lists icon items under group headers and reports the chosen item's
 * value code to a caller's Handler. The constructor fills a fixed catalog of four groups.
 * display() inflates an ExpandableListView with every group kept open, wires the adapter and click
 * listeners, and shows it in an AlertDialog. A tap on a child stores its group and child index in
 * mGroupHigh and mChildHigh, and the adapter reads them on each redraw to paint one highlighted
 * row. Confirming sends that item's value string as msg.obj, tagged with the caller-supplied what
 * code.
 */
package com.zalrano.mani.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrano.mani.R;

import java.util.ArrayList;
import java.util.List;

public class XIconDialog 
{
	/**
	 * Message code copied into every result message, so a Handler shared by several callers can
	 * tell which one opened this picker.
	 */
	private int 					mWhat;
	private Context 				mCntx;
	/**
	 * When this is null, confirming only closes the dialog and sends nothing.
	 */
	private Handler					mHandler = null;
	
	/**
	 * Group and child index of the highlighted icon, which together address one XIcon in mGroups.
	 * The child click listener writes them, and doSelect and getChildView read them.
	 */
	private int						mGroupHigh;
	private int						mChildHigh;
	/**
	 * Built once in the constructor and never changed afterwards, so the adapter's group and child
	 * counts stay fixed.
	 */
	private List<XGroup> 			mGroups;
	private XIconAdapter        	mAdapter;
	private ExpandableListView		mListView;
	
	private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			mGroupHigh = groupPosition;
			mChildHigh = childPosition;
			mAdapter.notifyDataSetChanged();			
			
			return false;
		}
		
	};

	public XIconDialog(Context cntx, Handler handler, int what)
	{
		mWhat = what;
		mCntx = cntx;
		mHandler = handler;
		// The highlight starts at group 0, child 0, so confirming without any tap sends the first
		// icon of the first group ("A01").
		mChildHigh = 0;
		mGroupHigh = 0;
		initGroups();
	}

	/**
	 * Creates four groups of 9, 8, 5 and 7 icons. Each XIcon takes a drawable id, a display title
	 * and the value code sent on confirm. The order of groups and of icons within a group defines
	 * the indices stored in mGroupHigh and mChildHigh.
	 */
	private void initGroups() {
		mGroups = new ArrayList<XGroup>();
		
		XGroup group = new XGroup();
		group.name = "鼓励";
		group.icons = new ArrayList<XIcon>();
		group.icons.add(new XIcon(R.drawable.a01, "你很棒", "A01"));
		group.icons.add(new XIcon(R.drawable.a02, "相信你", "A02"));
		group.icons.add(new XIcon(R.drawable.a03, "赞", "A03"));
		group.icons.add(new XIcon(R.drawable.a04, "你可以", "A04"));
		group.icons.add(new XIcon(R.drawable.a05, "聪明", "A05"));
		group.icons.add(new XIcon(R.drawable.a06, "加油", "A06"));
		group.icons.add(new XIcon(R.drawable.a07, "试一试", "A07"));
		group.icons.add(new XIcon(R.drawable.a08, "强壮", "A08"));
		group.icons.add(new XIcon(R.drawable.a09, "超人", "A09"));
		mGroups.add(group);
		
		group = new XGroup();
		group.name = "提醒";
		group.icons = new ArrayList<XIcon>();
		group.icons.add(new XIcon(R.drawable.b01, "吃饭", "B01"));
		group.icons.add(new XIcon(R.drawable.b02, "回家", "B02"));
		group.icons.add(new XIcon(R.drawable.b03, "吃水果", "B03"));
		group.icons.add(new XIcon(R.drawable.b04, "爱护眼睛", "B04"));
		group.icons.add(new XIcon(R.drawable.b05, "别睡懒觉", "B05"));
		group.icons.add(new XIcon(R.drawable.b06, "注意安全", "B06"));
		group.icons.add(new XIcon(R.drawable.b07, "刷牙", "B07"));
		group.icons.add(new XIcon(R.drawable.b08, "冷静", "B08"));
		mGroups.add(group); 
		
		group = new XGroup();
		group.name = "要求";
		group.icons = new ArrayList<XIcon>();
		group.icons.add(new XIcon(R.drawable.c01, "珍惜时间", "C01"));
		group.icons.add(new XIcon(R.drawable.c02, "独立", "C02"));
		group.icons.add(new XIcon(R.drawable.c03, "别贪玩", "C03"));
		group.icons.add(new XIcon(R.drawable.c04, "写作业", "C04"));
		group.icons.add(new XIcon(R.drawable.c05, "懂礼貌", "C05"));
		mGroups.add(group);
		
		group = new XGroup();
		group.name = "爱的表达";
		group.icons  = new ArrayList<XIcon>();
		group.icons.add(new XIcon(R.drawable.d01, "生气", "D01"));
		group.icons.add(new XIcon(R.drawable.d02, "爱你", "D02"));
		group.icons.add(new XIcon(R.drawable.d03, "微笑", "D03"));
		group.icons.add(new XIcon(R.drawable.d04, "开心", "D04"));
		group.icons.add(new XIcon(R.drawable.d05, "生气", "D05"));
		group.icons.add(new XIcon(R.drawable.d06, "抱抱", "D06"));
		group.icons.add(new XIcon(R.drawable.d07, "安慰", "D07"));
		mGroups.add(group);
	}

	/**
	 * Each call builds a fresh view, adapter and dialog. The highlight indices live on this
	 * object, so a second call shows the previous selection.
	 */
	public void display() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
		builder.setTitle("选择要发送的表情图");
		
		LayoutInflater  li = LayoutInflater.from(mCntx);
		View view = li.inflate(R.layout.icon_list, null);
		mListView = (ExpandableListView) view.findViewById(R.id.iconList);
		mAdapter = new XIconAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnChildClickListener(mChildClickListener);
		// All groups are expanded after the adapter is set so every icon is visible at once. The
		// group click listener below returns true to consume header taps so no group can collapse.
		for (int i = 0; i < mGroups.size(); ++i)
			mListView.expandGroup(i);
		// keep all groups expanded: swallow group clicks
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		
		builder.setView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// doSelect runs before dismiss, so the message is queued with the selection as it
				// stood when the button was pressed.
				doSelect();
                dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
	
	/**
	 * Looks up the highlighted icon and posts its value. For example, tapping group 1, child 2 and
	 * confirming sends "B03". sendToTarget only queues the message; the Handler processes it later
	 * on its own thread.
	 */
	private void doSelect() 
	{
		if (mHandler != null) {
			XIcon sel = mGroups.get(mGroupHigh).icons.get(mChildHigh);
			Message msg = mHandler.obtainMessage();
			msg.what = mWhat;
			msg.obj = sel.value;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Maps mGroups onto the list, with groups as headers and icons as rows. Ids are plain
	 * positions, and hasStableIds reports false.
	 */
	public class XIconAdapter extends BaseExpandableListAdapter
	{
		@Override
		public int getGroupCount() {
			return mGroups.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mGroups.get(groupPosition).icons.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mGroups.get(groupPosition).icons.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Reuses convertView when the list supplies one and inflates icon_group otherwise.
			// Each newly inflated header gets full width and a fixed height of 42 pixels.
			if (convertView == null)
			{
				LayoutInflater li =  LayoutInflater.from(mCntx);
				convertView = li.inflate(R.layout.icon_group, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, 42));
			}
			TextView text = (TextView)convertView.findViewById(R.id.text);
			XGroup group = (XGroup)getGroup(groupPosition);
			text.setText(group.name);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null)
			{
				LayoutInflater li =  LayoutInflater.from(mCntx);
				convertView = li.inflate(R.layout.icon_child, null);
			}
			LinearLayout bk = (LinearLayout)convertView.findViewById(R.id.iconBackground); 
			// Rows are recycled, so the background must be set on every bind. Only the row
			// matching both indices gets the selector colour; every other row is reset to
			// transparent so a reused view does not keep an old highlight.
			if (groupPosition == mGroupHigh && childPosition == mChildHigh) {
				bk.setBackgroundColor(mCntx.getResources().getColor(R.color.list_selector));
			} else {
				bk.setBackgroundColor(Color.TRANSPARENT);
			}
			TextView  text = (TextView)convertView.findViewById(R.id.text);
			ImageView icon =( ImageView)convertView.findViewById(R.id.icon);
			XIcon child = (XIcon)getChild(groupPosition, childPosition);
			text.setText(child.title);
			icon.setImageResource(child.icon);
			return convertView;
			
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}	
		
	}
	
	/**
	 * Plain holder for a header name and its icons; initGroups sets the public fields directly.
	 */
	public class XGroup 
	{
		public String						name;
		public List<XIcon> 					icons;
	}
	
	public class XIcon 
	{
		public int 		icon;
		public String 	value;
		public String	title;
		
		/**
		 * The second argument becomes title, the text shown under the icon. The third becomes
		 * value, the code sent on confirm.
		 */
		public XIcon(int icon, String name, String value) {
			this.icon = icon;
			this.title = name;
			this.value = value;
		}

	}
}
