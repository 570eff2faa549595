/*
 * A NumberPicker dialog that edits an XPickerSet in place. With non-empty pairs, the picker shows
 * their values and starts at the key's position; otherwise it ranges from min to max and starts at
 * value. On confirm, the positive button writes the result back into the same set, as key or as
 * value, and passes the set to the listener if one was registered.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrano.mani.R;

import java.util.List;

import org.apache.http.NameValuePair;

public class XPickerDialog extends AlertDialog {
	private NumberPicker mPicker;
	private XPickerSet  pickerSet;
	private IValueChangedListener mListener = null;

    public XPickerDialog(Context context, XPickerSet set) {
        super(context);
        pickerSet = set;
        setTitle(set.title);
		View view = LayoutInflater.from(context).inflate(R.layout.picker, null);
		mPicker = (NumberPicker) view.findViewById(R.id.picker);
		TextView text = (TextView) view.findViewById(R.id.pickerUnit);
		// A null unit hides the label entirely; any other string, even an empty one, is shown.
		if (set.strUnit == null) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			text.setText(pickerSet.strUnit);
		}
        setView(view);
        if (pickerSet.pairs != null && pickerSet.pairs.size() > 0) {
    		List<String> values = XUtils.getValues(pickerSet.pairs);
    		String[] arrValues = values.toArray(new String[values.size()]);
    		mPicker.setDisplayedValues(arrValues);
    		mPicker.setMinValue(0);
    		// Positions run from 0 to size-1, so three pairs give the range 0..2. In this mode the
    		// picker value is a list position, not a number.
    		mPicker.setMaxValue(arrValues.length - 1);
    		//set picker value
    		int index = XUtils.getIndex(pickerSet.key, pickerSet.pairs);
    		mPicker.setValue(index);
        } else {
		mPicker.setMinValue(pickerSet.min);
	    mPicker.setMaxValue(pickerSet.max);
		//set picker value
	    mPicker.setValue(pickerSet.value);
        }
        
		setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int nIndex = mPicker.getValue();
				// set select
				if (pickerSet.pairs != null && pickerSet.pairs.size() > 0) {
					// In pairs mode, the chosen position is turned back into that pair's name, so
					// position 2 of three pairs stores the third name as key.
					pickerSet.key = pickerSet.pairs.get(nIndex).getName();
				} else {
					pickerSet.value = nIndex;
				}
				
				if (mListener != null) {
					mListener.onFinish(pickerSet);
				}
			}
		});
		
		setButton(BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

    }


    public interface IValueChangedListener {
		public void onFinish(XPickerSet picker);
	}
	
	public void SetValueChangedListener(IValueChangedListener callback) {
		mListener = callback;
	}
	
	public static class XPickerSet {
		public int              id;
		public int              max;
		public int              min;
		public int              index;
		public String           title;
		public String           strUnit;
		public List<NameValuePair> pairs;
		public String           key;
		public int              value;
	}
}
