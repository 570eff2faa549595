/*
 * Adapts a track set's list of time slices for a ListView: row 0 is a header toggle bound to the
 * set's bON flag, and each later row shows the slice at index position minus one. Slice rows show
 * the start and end time, the interval and seven day toggles. Clicks open time or interval picker
 * dialogs, and their callbacks write back into the shared slice list and call notifyDataSetChanged
 * to redraw. mSlices and mTrackSet.slices are the same list object, so every edit goes straight
 * into the set passed to the constructor.
 */
package com.zalrano.mani.structs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrano.mani.R;
import com.zalrano.mani.activities.XTrackCfgActivity;
import com.zalrano.mani.utils.XPickerDialog;
import com.zalrano.mani.utils.XTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class XTrackSliceAdapter extends BaseAdapter {
	private static final int ITEM_HEADER = 0;
	private static final int ITEM_LIST = 1;

	private List<XTrackSlice>					mSlices;
	private XTrackCfgActivity.XTrackSet			mTrackSet;
	private Context													mCntx;
	private XTimePickerDialog.XTimeSet			mTimeSet;

	/**
	 * The set argument must be an XTrackCfgActivity.XTrackSet, or the cast throws. A null slice
	 * list is replaced by an empty one so that getCount and the row lookups have a list to read.
	 */
	public XTrackSliceAdapter(Context cntx, Object set,ListView list) {
		mCntx = cntx;

		mTrackSet = (XTrackCfgActivity.XTrackSet) set;
		if ( mTrackSet.slices == null ) {
			mTrackSet.slices = new ArrayList<XTrackSlice>();
		}
		mSlices = mTrackSet.slices;
		
		// One XTimeSet is shared by both time dialogs, and its fields are overwritten before each
		// dialog is shown.
		mTimeSet = new XTimePickerDialog.XTimeSet();
	}

	@Override
	public int getCount() {
		// The extra row is the header, so an empty slice list still yields one row.
		return mSlices.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the slice.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private View getHeaderView(View convertView) {
		View v = convertView;
		XHeaderHolder holder;
		if (v == null) {
			v = LayoutInflater.from(mCntx).inflate(R.layout.header_track, null);
			holder = new XHeaderHolder();
			holder.status = (ToggleButton) v.findViewById(R.id.status);

			v.setTag(holder);
		} else {
			holder = (XHeaderHolder) v.getTag();
		}

		// The toggle is first set from the set's flag and then given a fresh listener, so a
		// recycled header view shows the current bON value.
		holder.status.setChecked(mTrackSet.bON);
		holder.status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				  mTrackSet.bON = isChecked;
				
			}});

		return v;
	}
	
	//定义按钮点击时间处理类
	private class XToggleClickListener implements View.OnClickListener{
		
		/**
		 * This is an index into mSlices, not a ListView position.
		 */
		int pos =0;
		XItemHolder h;
		
		public XToggleClickListener(int pos, XItemHolder h){
			this.pos=pos;
			this.h=h;
		}
		
		@Override
		public void onClick(View v) {
			if(h!=null)
			{
				ToggleButton btn;
				
				btn = (ToggleButton) v;
				
				XTrackSlice slice = mSlices.get(pos);
				// Finds which of the holder's seven toggles was clicked by comparing view ids,
				// then sets that toggle to the clicked button's checked state.
				int id = v.getId();
				if (id == h.w1.getId()){
					h.w1.setChecked(btn.isChecked());
				}else if (id == h.w2.getId()){
					h.w2.setChecked(btn.isChecked());
				}else if (id == h.w3.getId()){
					h.w3.setChecked(btn.isChecked());
				}else if (id == h.w4.getId()){
					h.w4.setChecked(btn.isChecked());
				}else if (id == h.w5.getId()){
					h.w5.setChecked(btn.isChecked());
				}else if (id == h.w6.getId()){
					h.w6.setChecked(btn.isChecked());
				}else if (id == h.w7.getId()){
					h.w7.setChecked(btn.isChecked());
				}
				//按钮状态集合
				slice.repeat="";//先清空重复时间
				if(h.w1.isChecked()){
					slice.repeat+="1";
				}
				if(h.w2.isChecked()){
					slice.repeat+="2";
				}
				if(h.w3.isChecked()){
					slice.repeat+="3";
				}
				if(h.w4.isChecked()){
					slice.repeat+="4";
				}
				if(h.w5.isChecked()){
					slice.repeat+="5";
				}
				if(h.w6.isChecked()){
					slice.repeat+="6";
				}
				if(h.w7.isChecked()){
					slice.repeat+="7";
				}	
			}
		}		
		
	}

	/**
	 * index is the slice index, which is the ListView position minus one.
	 */
	private View getListItemView(View convertView, int index) {
		View v = convertView;
		XItemHolder holder;

		final XTrackSlice slice = mSlices.get(index);

		if (v == null) {
			v = LayoutInflater.from(mCntx).inflate(R.layout.track_timeslice, null);
			holder = new XItemHolder();
			holder.title        = (TextView) v.findViewById(R.id.timeTitle);
			holder.delete       = (Button) v.findViewById(R.id.btnRemove);
			holder.startLine    = (LinearLayout) v.findViewById(R.id.startTimeLine);
			holder.start        = (TextView) v.findViewById(R.id.startTime);
			holder.endLine      = (LinearLayout) v.findViewById(R.id.endTimeLine);
			holder.end          = (TextView) v.findViewById(R.id.endTime);
			holder.intervalLine = (LinearLayout) v.findViewById(R.id.TrackIntervalLine);
			holder.interval     = (TextView) v.findViewById(R.id.TrackInterval);
			holder.w1		    = (ToggleButton) v.findViewById(R.id.w1);
			holder.w2		    = (ToggleButton) v.findViewById(R.id.w2);
			holder.w3		    = (ToggleButton) v.findViewById(R.id.w3);
			holder.w4		    = (ToggleButton) v.findViewById(R.id.w4);
			holder.w5		    = (ToggleButton) v.findViewById(R.id.w5);
			holder.w6		    = (ToggleButton) v.findViewById(R.id.w6);
			holder.w7		    = (ToggleButton) v.findViewById(R.id.w7);
			v.setTag(holder);
		} else {
			holder = (XItemHolder) v.getTag();
		}

		// Slice titles are numbered from 1.
		holder.title.setText("时间段 " + (index + 1));
		holder.start.setText(slice.startTime);
		holder.end.setText(slice.endTime);
		holder.interval.setText(slice.interval + " 分钟");

		final int pos = index;
		// One listener per row serves the remove button and the three setting lines, choosing its
		// action by view id. It captures pos from this bind.
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				int itemId = view.getId();
				if (itemId == R.id.btnRemove) {
					// The size check keeps a stale pos from removing past the end after an earlier
					// removal has shortened the list.
					if (mSlices.size() > pos) {
						mSlices.remove(pos);
						
						// The context must be an XTrackCfgActivity, or this cast throws.
						XTrackCfgActivity activity = (XTrackCfgActivity)mCntx;
						activity.updateAddButtonStatus();
						notifyDataSetChanged();
					}
				} else if (itemId == R.id.startTimeLine) {
					XTrackSlice item = mSlices.get(pos);

					// The id tells timeChanged whether to write startTime or endTime, and pos
					// tells it which slice to update.
					mTimeSet.id = R.id.startTimeLine;
					mTimeSet.pos = pos;
					mTimeSet.title = "设置开始时间";
					mTimeSet.time = item.startTime;
					mTimeSet.callback = timeChanged;
					XTimePickerDialog dlg = new XTimePickerDialog(mCntx, mTimeSet);
					dlg.show();
				} else if (itemId == R.id.endTimeLine) {
					XTrackSlice item = mSlices.get(pos);

					mTimeSet.id = R.id.endTimeLine;
					mTimeSet.pos = pos;
					mTimeSet.title = "设置结束时间";
					mTimeSet.time = item.endTime;
					mTimeSet.callback = timeChanged;
					XTimePickerDialog dlg = new XTimePickerDialog(mCntx, mTimeSet);
					dlg.show();
				} else if (itemId == R.id.TrackIntervalLine) {
					// The interval picker is limited to 1 to 10 minutes and starts at the slice's
					// current value.
					XPickerDialog.XPickerSet set = new XPickerDialog.XPickerSet();
					set.id = itemId;
					set.index = pos;
					set.title = "设置轨迹追踪时间间隔";
					set.min = 1;
					set.max = 10;
					set.value = slice.interval;
					set.strUnit = "分钟";
					
					XPickerDialog dlg = new XPickerDialog(mCntx, set);
					dlg.SetValueChangedListener(new XIntervalChangedListener());
					dlg.show();
				}
			}

		};

		holder.delete.setOnClickListener(clickListener);
		holder.startLine.setOnClickListener(clickListener);
		holder.endLine.setOnClickListener(clickListener);
		holder.intervalLine.setOnClickListener(clickListener);

		//根据重复设置进行赋值
		holder.w1.setChecked(slice.repeat.contains("1"));
		holder.w2.setChecked(slice.repeat.contains("2"));
		holder.w3.setChecked(slice.repeat.contains("3"));
		holder.w4.setChecked(slice.repeat.contains("4"));
		holder.w5.setChecked(slice.repeat.contains("5"));
		holder.w6.setChecked(slice.repeat.contains("6"));
		holder.w7.setChecked(slice.repeat.contains("7"));	
		//添加事件
		View.OnClickListener onclick = new XToggleClickListener(index, holder);
		holder.w1.setOnClickListener(onclick);
		holder.w2.setOnClickListener(onclick);
		holder.w3.setOnClickListener(onclick);
		holder.w4.setOnClickListener(onclick);
		holder.w5.setOnClickListener(onclick);
		holder.w6.setOnClickListener(onclick);
		holder.w7.setOnClickListener(onclick);		

		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		// Position 0 goes to the header and every other position goes to a slice row.
		int type = getItemViewType(position);
		switch (type) {
			case ITEM_HEADER:
				v = getHeaderView(convertView);
				break;
			case ITEM_LIST:
				v = getListItemView(convertView, position - 1);
				break;
		}

		return v;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = ITEM_LIST;
		if (position == 0) {
			type = ITEM_HEADER;
		}
		return type;
	}
	
	@Override
	 public int getViewTypeCount() {
	  // The two view types let the ListView recycle a convertView only within the same type, so
	  // the getTag casts in the two builders receive the matching holder class.
	  return 2;
	 }

	private class XHeaderHolder {
		ToggleButton status;
	}

	private class XItemHolder {
		TextView title;
		Button delete;
		LinearLayout startLine;
		TextView start;
		LinearLayout endLine;
		TextView end;
		LinearLayout intervalLine;
		TextView interval;
		ToggleButton w1;
		ToggleButton w2;
		ToggleButton w3;
		ToggleButton w4;
		ToggleButton w5;
		ToggleButton w6;
		ToggleButton w7;
	}

	/**
	 * Reads the slice at set.pos and updates the time field selected by set.id, then redraws the
	 * list.
	 */
	XTimePickerDialog.XTimeChangedListener timeChanged = new XTimePickerDialog.XTimeChangedListener() {

		@Override
		public void onChanged(XTimePickerDialog.XTimeSet set) {
			XTrackSlice slice = mSlices.get(set.pos);

			if (set.id == R.id.startTimeLine) {
				slice.startTime = set.time;
			} else if (set.id == R.id.endTimeLine) {
				slice.endTime = set.time;
			}

			notifyDataSetChanged();
		}

	};

	private class XIntervalChangedListener implements XPickerDialog.IValueChangedListener {

		@Override
		public void onFinish(XPickerDialog.XPickerSet set) {
			switch (set.id) {
				case R.id.TrackIntervalLine: {
					// mTrackSet.slices is the same list as mSlices, so the slice at set.index is
					// the row that opened the picker.
					XTrackSlice slice = mTrackSet.slices.get(set.index);
					slice.interval = set.value;
					notifyDataSetChanged();
				}
				break;
			}
		}

	}

	/**
	 * A new slice starts at 12:00 to 14:00 with a 5-minute interval and repeat digits 1 to 5.
	 */
	public static class XTrackSlice {
		//默认使用的数据
		public String startTime  = "12:00";
		public String endTime	 = "14:00";
		public int interval		 = 5;
		public String repeat = "12345";
	}

}
