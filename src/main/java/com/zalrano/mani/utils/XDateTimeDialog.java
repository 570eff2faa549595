/*
 * A dialog holding a date picker and a 24-hour time picker, both set from a millisecond timestamp
 * through Calendar in the default time zone. Its positive button has an empty listener, so
 * pressing it only closes the dialog.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.zalrano.mani.R;

import java.util.Calendar;

public class XDateTimeDialog extends AlertDialog {
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	
    public XDateTimeDialog(Context context, String title, long ms) {
        super(context);
        setTitle(title);
		View view = LayoutInflater.from(context).inflate(R.layout.datetime_picker, null);
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        setView(view);
        
		Calendar c = Calendar.getInstance(); 
		c.setTimeInMillis(ms);			
		// Calendar.MONTH is zero-based, as DatePicker.init expects, so no adjustment is needed. No
		// date-change listener is attached.
		mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		setButton(BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {		
			}
		}); 
		
		
    }


}
