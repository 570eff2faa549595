/*
 * A dialog with hour and minute pickers that edits the time string of an XTimeSet. The constructor
 * limits hours to 0..23 and minutes to 0..59, and setTime then loads the set's current time
 * string. The positive button formats the pickers back into that same set and calls its callback.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.zalrano.mani.R;

public class XTimePickerDialog extends AlertDialog {
	
	/**
	 * Callers subclass this and override onChanged; the base method does nothing.
	 */
	public static class XTimeChangedListener {
		public void onChanged(XTimeSet timeSet) {
			
		}
	}
	
	public static class XTimeSet {
		public XTimeChangedListener callback;
		public String               title;
		public int                  pos;
		public int                  id;
		public String               time;
	}
	
	private XTimeSet          mTimeSet;
	private NumberPicker      mHourPicker;
	private NumberPicker      mMinutePicker;

	public XTimePickerDialog(Context context, XTimeSet timeSet) {
		super(context);
		setTitle(timeSet.title);
		mTimeSet = timeSet;
		View view = LayoutInflater.from(context).inflate(R.layout.time_picker, null);
		mHourPicker = (NumberPicker) view.findViewById(R.id.hourPicker);
		mMinutePicker = (NumberPicker) view.findViewById(R.id.minutePicker);
        setView(view);
        
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		setTime();
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
				// Zero-padded to two digits, so hour 7 and minute 5 become "07:05".
				mTimeSet.time = String.format("%1$02d:%2$02d", mHourPicker.getValue(), mMinutePicker.getValue());
				if (mTimeSet.callback != null) {
					mTimeSet.callback.onChanged(mTimeSet);
				}	
			}
		});
		
		setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {	
			}
		});
		
	}
	
	
	private void setTime() {
		if (mTimeSet != null) {
			if (mTimeSet.time != null && !mTimeSet.time.isEmpty() ) {
				// Expects "HH:mm", though "7:5" also parses to 7 and 5. A string without a colon
				// leaves both pickers unchanged.
				String[] array = mTimeSet.time.split(":");
				if (array.length >= 2) {
					mHourPicker.setValue(Integer.parseInt(array[0]));
					mMinutePicker.setValue(Integer.parseInt(array[1]));
				}
			}
		}
	}
}
