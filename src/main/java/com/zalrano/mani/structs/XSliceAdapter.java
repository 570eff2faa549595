/*
 * Backs a ListView that edits a list of time slices for one of three settings screens: flight,
 * disturb or school. Position 0 is a header row and each later position is one slice. The
 * constructor picks the screen's set by type, makes sure its slices list exists and keeps that
 * same list, so row edits write straight into the set the activity holds. Header rows bind an
 * on/off toggle and, for disturb and school, choice lines that open XChoiceDialog; a Handler
 * receives the result, stores the chosen key and refreshes the label. Slice rows open
 * XTimePickerDialog through the shared mTimeSet, whose callback updates the slice and calls
 * notifyDataSetChanged.
 */
package com.zalrano.mani.structs;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import com.zalrano.mani.config.activities.XDisturbActivity;
import com.zalrano.mani.config.activities.XFlightActivity;
import com.zalrano.mani.config.activities.XSchoolActivity;
import com.zalrano.mani.utils.XChoiceDialog;
import com.zalrano.mani.utils.XTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * Adapter used for dynamic list view
 */
public class XSliceAdapter extends BaseAdapter {
	/**
	 * View-type codes returned by getItemViewType; they must stay 0 and 1 because getViewTypeCount
	 * reports 2, and a ListView expects types from 0 to count minus 1.
	 */
	private final static int ITEM_HEADER = 0;
	private final static int ITEM_LIST   = 1;

	/**
	 * Values for the constructor's type argument; each one selects the class that data is cast to,
	 * the header layout, and the activity cast used after a removal.
	 */
	public final static int SLICE_FLIGHT    = 0; // work with XFlightActivity
	public final static int SLICE_DISTURB   = 1; // work with XDisturbActivity
	public final static int SLICE_SCHOOL    = 2; // work with XSchoolActivity
	
	private Context                          mCntx;          // the activity context
	private int                              mType;          // the work activity type
	/**
	 * Same list object as the chosen set's slices field, so removals and time or repeat edits made
	 * here change the set directly.
	 */
	private List<XTimeSlice>                 mSlices;        // the slice data list
	private ListView                         mListView;
	/**
	 * One request object reused for every start and end edit; its id and pos fields tell
	 * timeChanged which field of which slice to update.
	 */
	private XTimePickerDialog.XTimeSet       mTimeSet;
	private XFlightActivity.XFlightSet       mFlightSet;     // the flight set related data
	private XDisturbActivity.XDisturbSet     mDisturbSet;    // the disturb set related data
	private XSchoolActivity.XSchoolSet       mSchoolSet;     // the school set related data
	/**
	 * Key and label choices for the contact line; these stay null for the flight type, which has
	 * no contact line.
	 */
	private List<NameValuePair>  mContactPairs = null;
	/**
	 * Key and label choices for the alerting line; these are built only for the school type.
	 */
	private List<NameValuePair>  mProflePairs = null;
	
	/**
	 * Class for time slice object holding time related fields
	 */
	public static class XTimeSlice {
		/**
		 * Times are kept as strings, passed to the picker and shown in the row unchanged.
		 */
		public String startTime;
		public String endTime;
		/**
		 * Digits 1 to 7, one for each checked repeat toggle w1 to w7, in ascending order because
		 * XToggleClickListener rebuilds the string in that order.
		 */
		public String repeat;
		/**
		 * A new slice starts from 08:00 to 12:00 with digits 1 through 5 set.
		 */
		public XTimeSlice() {
			startTime = "08:00";
			endTime   = "12:00";
			repeat    = "12345";
		}
	}
	
	/**
	 * XToggleClickListener for repeat toggle button handler
	 */
	private class XToggleClickListener implements View.OnClickListener {
		/**
		 * Row views whose toggles this listener reads; mIndex is the slice position captured when
		 * the row was bound.
		 */
		private XSliceItemHolder mHolder;
		private int              mIndex;
		
		public XToggleClickListener(int index, XSliceItemHolder holder) {
			mIndex  = index;
			mHolder = holder;
		}

		@Override
		public void onClick(View v) {
			// With no holder there are no toggles to read, so the slice is left unchanged.
			if (null == mHolder) return;

			ToggleButton toggle = (ToggleButton)v;
			XTimeSlice   slice  = mSlices.get(mIndex);
			
			// The clicked toggle is matched by comparing view ids with the holder's seven buttons
			// and then set to its own checked state.
			int id = v.getId();
			if (id == mHolder.w1.getId())
				mHolder.w1.setChecked(toggle.isChecked());
			else if (id == mHolder.w2.getId())
				mHolder.w2.setChecked(toggle.isChecked());
			else if (id == mHolder.w3.getId())
				mHolder.w3.setChecked(toggle.isChecked());
			else if (id == mHolder.w4.getId())
				mHolder.w4.setChecked(toggle.isChecked());
			else if (id == mHolder.w5.getId())
				mHolder.w5.setChecked(toggle.isChecked());
			else if (id == mHolder.w6.getId())
				mHolder.w6.setChecked(toggle.isChecked());
			else if (id == mHolder.w7.getId())
				mHolder.w7.setChecked(toggle.isChecked());
			
			// The string is rebuilt from all seven toggles instead of being edited in place, so
			// the digits stay ordered and unique; e.g. w1, w3 and w7 checked give "137", and none
			// checked gives an empty string.
			slice.repeat = "";
			if (mHolder.w1.isChecked()) slice.repeat += "1";
			if (mHolder.w2.isChecked()) slice.repeat += "2";
			if (mHolder.w3.isChecked()) slice.repeat += "3";
			if (mHolder.w4.isChecked()) slice.repeat += "4";
			if (mHolder.w5.isChecked()) slice.repeat += "5";
			if (mHolder.w6.isChecked()) slice.repeat += "6";
			if (mHolder.w7.isChecked()) slice.repeat += "7";
		}
		
	}
	
	/**
	 * XSliceItemHolder is the holder for dynamic list item
	 */
	private class XSliceItemHolder {
		/**
		 * Views of one slice row, cached in the row's tag so a recycled row skips findViewById; w1
		 * to w7 are looked up only for the school type.
		 */
		TextView     title;
		Button       delete;
		TextView     start;
		TextView     end;
		LinearLayout startLine;
		LinearLayout endLine;
		LinearLayout repeatLine;
		ToggleButton w1;
		ToggleButton w2;
		ToggleButton w3;
		ToggleButton w4;
		ToggleButton w5;
		ToggleButton w6;
		ToggleButton w7;
	}
	
	/**
	 * XSliceHeaderHolder is the holder for dynamic list header view
	 */
	private class XSliceHeaderHolder {
		/**
		 * contact, profile and their lines are filled only by the headers that have them; the
		 * flight header uses status alone.
		 */
		TextView     contact;
		TextView     profile;
		LinearLayout contactLine;
		LinearLayout profileLine;
		ToggleButton status;
	}

	/**
	 * Constructor
	 * @param cntx intent context
	 * @param type work activity type
	 * @param data correspoding data set used for work activity
	 */
	public XSliceAdapter(Context cntx, int type, Object data, ListView list) {
		super();
		mCntx = cntx;
		mType = type;
		// A missing slices list is created and stored back into the set, so the adapter and the
		// activity share one list from the start.
		if (mType == SLICE_FLIGHT) {
			mFlightSet = (XFlightActivity.XFlightSet)data;
			if (null == mFlightSet.slices) mFlightSet.slices = new ArrayList<XTimeSlice>();
			mSlices = mFlightSet.slices;
		}
		else if (mType == SLICE_DISTURB) {
			mDisturbSet = (XDisturbActivity.XDisturbSet)data;
			if (null == mDisturbSet.slices) mDisturbSet.slices = new ArrayList<XTimeSlice>();
			mSlices = mDisturbSet.slices;
		}
		else if (mType == SLICE_SCHOOL) {
			mSchoolSet = (XSchoolActivity.XSchoolSet)data;
			if (null == mSchoolSet.slices) mSchoolSet.slices = new ArrayList<XTimeSlice>();
			mSlices = mSchoolSet.slices;
		}
		mListView =  list;
		// Created once and reused for every picker opened from any row.
		mTimeSet = new XTimePickerDialog.XTimeSet();
		initPairs();
	}
	
	/**
	 * The pair names are the keys stored in the sets and the values are the labels shown; list
	 * order is the index the choice dialog returns in msg.arg1.
	 */
	private void initPairs() {
		if (mType == SLICE_FLIGHT) {
			// no contact defined in flight set
		}
		else if (mType == SLICE_DISTURB) {
			mContactPairs = new ArrayList<NameValuePair>();
			mContactPairs.add(new BasicNameValuePair("redlist",    "只允许红名单"));
			mContactPairs.add(new BasicNameValuePair("blacklist",  "只黑名单不允许"));
			mContactPairs.add(new BasicNameValuePair("phonebook",  "只允许电话本"));
		}
		else if (mType == SLICE_SCHOOL) {
			mContactPairs = new ArrayList<NameValuePair>();
			mContactPairs.add(new BasicNameValuePair("phonebook",  "只接听电话本联系人来电"));
			mContactPairs.add(new BasicNameValuePair("redlist",    "只接听红名单联系人来电"));
			mContactPairs.add(new BasicNameValuePair("blacklist",  "只黑名单联系人来电不允许"));
			mContactPairs.add(new BasicNameValuePair("flight",     "飞行模式"));
			mContactPairs.add(new BasicNameValuePair("all",        "不作限制"));

			mProflePairs = new ArrayList<NameValuePair>();
			mProflePairs.add(new BasicNameValuePair("vibrate", "震动"));
			mProflePairs.add(new BasicNameValuePair("mute",    "静音"));
			mProflePairs.add(new BasicNameValuePair("outdoor", "响铃及震动"));
		}
	}
	
	/**
	 * Searches the profile or contact list for a name equal to key, ignoring case, and returns its
	 * label; null comes back when nothing matches, including a null key.
	 */
	private String getDisplayValue(boolean bProfile, String key) {
		List<NameValuePair> pairs;
		if (bProfile)
			pairs = mProflePairs;
		else
			pairs = mContactPairs;
		
		for (NameValuePair pair : pairs) {
			if (pair.getName().equalsIgnoreCase(key)) {
				return pair.getValue();
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		// One extra row for the header, so an empty slice list still shows position 0; e.g. 3
		// slices give 4 rows, with positions 1 to 3 showing slices 0 to 2.
		return mSlices.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Items are identified by position alone; callers get the boxed position, not a slice.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    private View initFlightHeader(View view) {
    	// init toggle buttons first and add handler
    	XSliceHeaderHolder holder = null;
		// The toggle's state is read from mFlightSet.bON only when the view is first inflated; a
		// recycled header keeps the state it already shows.
		if (view == null) {
			view = LayoutInflater.from(mCntx).inflate(R.layout.header_flight, null);
			holder = new XSliceHeaderHolder();
			holder.status = (ToggleButton)view.findViewById(R.id.status);
			holder.status.setChecked(mFlightSet.bON);
			view.setTag(holder);
		}
		else
			holder = (XSliceHeaderHolder)view.getTag();

		// add handler
    	holder.status.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
				// The listener is set again on every bind, replacing the earlier one, and copies
				// each change into the set.
				mFlightSet.bON = bChecked;
			}
    	});
    	
    	return view;
    }
    
    private void disturbSelect() {
    	// Just pop the the contact selection dialog and return
    	XChoiceDialog mgr = XChoiceDialog.getInstance();
    	// Request code 1 and the current key are passed to the dialog; mDisturbHandler receives
    	// the outcome.
    	mgr.getChoice(mContactPairs, "联系人类型", 1, mDisturbSet.contacts, mCntx, mDisturbHandler);
    }
    
    // disturb type selection result handler
    Handler mDisturbHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The header is taken as the ListView's first child, and its cached holder supplies
    		// the contact TextView.
    		View headerView = mListView.getChildAt(0);
			XSliceHeaderHolder holder = (XSliceHeaderHolder)headerView.getTag();
			// what equal to 1 matches the request code sent by disturbSelect; arg1 indexes
			// mContactPairs, and the chosen key is stored before its label is shown.
			if (1 == msg.what) {
				mDisturbSet.contacts = mContactPairs.get(msg.arg1).getName();
				holder.contact.setText(getDisplayValue(false, mDisturbSet.contacts));
			}
    	}
    };
    
    private View initDisturbHeader(View view) {
    	// init toggle buttons first and add handler
    	XSliceHeaderHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(mCntx).inflate(R.layout.header_disturb, null);
			holder = new XSliceHeaderHolder();			
			holder.status = (ToggleButton)view.findViewById(R.id.status);
			holder.status.setChecked(mDisturbSet.bON);
			holder.contactLine = (LinearLayout)view.findViewById(R.id.contactLine);
			holder.contact = (TextView)view.findViewById(R.id.contact);
			// The label is looked up from the key stored in the set, so the header shows the
			// current choice when first built.
			String display = getDisplayValue(false, mDisturbSet.contacts);
			holder.contact.setText(display);
			view.setTag(holder);
		}
		else {
			holder = (XSliceHeaderHolder)view.getTag();
		}

		// add handler
    	holder.status.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
				mDisturbSet.bON = bChecked;
			}
    	});
    	// Tapping the contact line opens the choice dialog each time; this listener is also
    	// replaced on each bind.
    	holder.contactLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disturbSelect();
			}
    	});
    	
    	return view;
    }

    private void schoolSelect(int id) {
    	String strTitle = null;
    	String strVal = null;
    	boolean bProfile = false;

    	// The clicked line's view id becomes the dialog request code, so mSchoolHandler can tell
    	// which line answered; any other id returns without a dialog.
    	if (id == R.id.contactLine) {
    		strTitle = "选择通讯模式";
    		strVal = mSchoolSet.communication;
    	}
    	else if (id == R.id.alertingLine) {
    		strTitle = "选择情景模式";
    		bProfile = true;
    		strVal = mSchoolSet.alerting;
    	}
    	else return;
    	  	
    	XChoiceDialog mgr = XChoiceDialog.getInstance();
    	// The alerting line uses the profile pairs and the contact line the contact pairs,
    	// matching the list mSchoolHandler indexes with arg1.
    	List<NameValuePair> pairs = bProfile?mProflePairs:mContactPairs;
    	mgr.getChoice(pairs, strTitle, id, strVal, mCntx, mSchoolHandler);
    }
    
    // school communication / alerting selection result handler
    Handler mSchoolHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		View headerView = mListView.getChildAt(0);
			XSliceHeaderHolder holder = (XSliceHeaderHolder)headerView.getTag();
			// Branches on the request id sent by schoolSelect; arg1 indexes the same list the
			// dialog was given.
			if (R.id.contactLine == msg.what) {
				mSchoolSet.communication = mContactPairs.get(msg.arg1).getName();
				holder.contact.setText(getDisplayValue(false, mSchoolSet.communication));
			}
			else if (R.id.alertingLine == msg.what) {
				mSchoolSet.alerting = mProflePairs.get(msg.arg1).getName();
				holder.profile.setText(getDisplayValue(true, mSchoolSet.alerting));
			}
    	}
    };

    private View initSchoolHeader(View view) {
    	// init toggle buttons first and add handler
    	XSliceHeaderHolder holder = null;
		if (view == null) {
			view = LayoutInflater.from(mCntx).inflate(R.layout.header_school, null);
			holder = new XSliceHeaderHolder();			
			holder.status = (ToggleButton)view.findViewById(R.id.status);
			holder.contactLine = (LinearLayout)view.findViewById(R.id.contactLine);
			holder.contact = (TextView)view.findViewById(R.id.contact);
			// The contact label is set only when the view is inflated, while the status toggle and
			// alerting label below are set on every bind.
			String display = getDisplayValue(false, mSchoolSet.communication);
			holder.contact.setText(display);
			holder.profile = (TextView)view.findViewById(R.id.alerting);
			view.setTag(holder);
		}
		else {
			holder = (XSliceHeaderHolder)view.getTag();
		}

		// should be out of view checking
		holder.status.setChecked(mSchoolSet.bON);
		// The alerting line is looked up on each call because the holder does not keep it from
		// inflation, and its label is refreshed from mSchoolSet.alerting.
		holder.profileLine = (LinearLayout)view.findViewById(R.id.alertingLine);
		String display = getDisplayValue(true, mSchoolSet.alerting);
		holder.profile.setText(display);
		
		// add handler
    	holder.status.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean bChecked) {
				mSchoolSet.bON = bChecked;
			}
    	});
    	// One listener serves both lines and passes the clicked view's id to schoolSelect.
    	View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				schoolSelect(id);
			}
    	};
    	holder.contactLine.setOnClickListener(listener);
    	holder.profileLine.setOnClickListener(listener);
    	
    	return view;
    }

    private View getHeaderView(View view) {
    	// Dispatches on mType; an unknown type gives null.
    	if (mType == SLICE_FLIGHT)
    		return initFlightHeader(view);
    	else if (mType == SLICE_DISTURB)
    		return initDisturbHeader(view);
    	else if (mType == SLICE_SCHOOL)
    		return initSchoolHeader(view);
    	return null;
    }
    
	/**
	 * Slice list item view creation and listener initialization
	 * @param view the work view
	 * @param index current slice index in list
	 * @return the view to return
	 */
    private View getListItemView(View view, final int index) {
		// index is already shifted by one in getView to skip the header row.
		XTimeSlice slice = mSlices.get(index);
		
		XSliceItemHolder holder = null;
		if (null == view) {
			view = LayoutInflater.from(mCntx).inflate(R.layout.timeslice, null);
			holder = new XSliceItemHolder();
			holder.title      = (TextView)     view.findViewById(R.id.timeTitle);
			holder.delete     = (Button)       view.findViewById(R.id.btnRemove);
			holder.startLine  = (LinearLayout) view.findViewById(R.id.startTimeLine);
			holder.start      = (TextView)     view.findViewById(R.id.startTime);
			holder.endLine    = (LinearLayout) view.findViewById(R.id.endTimeLine);
			holder.end        = (TextView)     view.findViewById(R.id.endTime);
			holder.repeatLine = (LinearLayout) view.findViewById(R.id.repeatLine);
			// Only the school type shows and binds the repeat toggles; other types hide the whole
			// line, so w1 to w7 stay null for them.
			if (mType == SLICE_SCHOOL) {
				holder.repeatLine.setVisibility(View.VISIBLE);
				holder.w1 = (ToggleButton)view.findViewById(R.id.w1);
				holder.w2 = (ToggleButton)view.findViewById(R.id.w2);
				holder.w3 = (ToggleButton)view.findViewById(R.id.w3);
				holder.w4 = (ToggleButton)view.findViewById(R.id.w4);
				holder.w5 = (ToggleButton)view.findViewById(R.id.w5);
				holder.w6 = (ToggleButton)view.findViewById(R.id.w6);
				holder.w7 = (ToggleButton)view.findViewById(R.id.w7);
			}
			else
				holder.repeatLine.setVisibility(View.GONE);
			view.setTag(holder);
		}
		else
			holder = (XSliceItemHolder)view.getTag();
		
		// set data
		holder.title.setText("时间段 " + (index + 1));
		// Row text is rebound on every call, so a recycled row always shows its current slice.
		holder.start.setText(slice.startTime);
		holder.end.setText(slice.endTime);
		
		// add handler
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener handles delete, start and end by view id; index comes from this
				// bind, so a recycled row gets a fresh listener with its new index.
				int id = v.getId();
				if (id == R.id.btnRemove) {					
					// The size check skips removal when index is past the end. After a removal the
					// owning activity, cast from mCntx by type, refreshes its add button, and
					// notifyDataSetChanged rebinds rows so the remaining slices get new indexes.
					if (mSlices.size() > index) {
						mSlices.remove(index);
						if (mType == SLICE_FLIGHT) {
							XFlightActivity mgr = (XFlightActivity)mCntx;
							mgr.updateAddButtonStatus();
						}
						else if (mType == SLICE_DISTURB) {
							XDisturbActivity mgr = (XDisturbActivity)mCntx;
							mgr.updateAddButtonStatus();
						}
						else if (mType == SLICE_SCHOOL) {
							XSchoolActivity mgr = (XSchoolActivity)mCntx;
							mgr.updateAddButtonStatus();
						}
						notifyDataSetChanged();
					}
				}
				else if (id == R.id.startTimeLine) {
					XTimeSlice slice = mSlices.get(index);
					// id marks which field and pos which slice; timeChanged reads both back when
					// the picker reports a time.
					mTimeSet.id   = R.id.startTimeLine;
					mTimeSet.pos  = index;
					mTimeSet.title = "设置开始时间";
					mTimeSet.time  = slice.startTime;
					mTimeSet.callback = timeChanged;
					XTimePickerDialog dialog = new XTimePickerDialog(mCntx, mTimeSet);
					dialog.show();
				}
				else if (id == R.id.endTimeLine) {
					XTimeSlice slice = mSlices.get(index);
					// Same as the start branch but for endTime, so the id tells timeChanged to
					// write the end field.
					mTimeSet.id   = R.id.endTimeLine;
					mTimeSet.pos  = index;
					mTimeSet.title = "设置结束时间";
					mTimeSet.time  = slice.endTime;
					mTimeSet.callback = timeChanged;
					XTimePickerDialog dialog = new XTimePickerDialog(mCntx, mTimeSet);
					dialog.show();
				}
			}
		};
		holder.delete    .setOnClickListener(listener);
		holder.startLine .setOnClickListener(listener);
		holder.endLine   .setOnClickListener(listener);
		if (mType == SLICE_SCHOOL) {
			// init
			holder.w1.setChecked(slice.repeat.contains("1"));
			holder.w2.setChecked(slice.repeat.contains("2"));
			holder.w3.setChecked(slice.repeat.contains("3"));
			holder.w4.setChecked(slice.repeat.contains("4"));
			holder.w5.setChecked(slice.repeat.contains("5"));
			holder.w6.setChecked(slice.repeat.contains("6"));
			holder.w7.setChecked(slice.repeat.contains("7"));
			
			// listener
			XToggleClickListener listener2 = new XToggleClickListener(index, holder);
			holder.w1  .setOnClickListener(listener2);
			holder.w2  .setOnClickListener(listener2);
			holder.w3  .setOnClickListener(listener2);
			holder.w4  .setOnClickListener(listener2);
			holder.w5  .setOnClickListener(listener2);
			holder.w6  .setOnClickListener(listener2);
			holder.w7  .setOnClickListener(listener2);
		}
		
		return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Position 0 gives the header; any later position p shows slice p - 1, e.g. position 2 is
    	// slice 1.
    	int type = this.getItemViewType(position);
    	if (type == ITEM_HEADER)
    		return getHeaderView(convertView);
    	else
    		return getListItemView(convertView, position - 1);
    }

	@Override
	public int getItemViewType(int position) {
		return position == 0?ITEM_HEADER:ITEM_LIST;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the ListView recycle header and slice rows apart, so each builder
		// receives a convertView of its own kind.
		return 2;
	}
	
	/**
	 * Handler for changing timeslice both in data and in UI
	 */
	XTimePickerDialog.XTimeChangedListener timeChanged
		= new XTimePickerDialog.XTimeChangedListener () {
		@Override
		public void onChanged(XTimePickerDialog.XTimeSet timeSet) {			
			// pos and id are the values stored in mTimeSet when the dialog opened; an id matching
			// neither line changes nothing but still refreshes.
			XTimeSlice slice = mSlices.get(timeSet.pos);		
			if (timeSet.id == R.id.startTimeLine) {
				slice.startTime = timeSet.time;
			}
			else if (timeSet.id == R.id.endTimeLine) {
				slice.endTime = timeSet.time;
			}
			// Rebinding the rows puts the new time into the row's TextView.
			notifyDataSetChanged();
		}
	};
}
