/*
 * Supplies list rows straight from the list object it is given, so changes the activity makes to
 * that list appear after notifyDataSetChanged. Non-SOS rows show the name and first number, while
 * SOS rows show only the number.
 */
package com.zalrano.mani.config.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.structs.XManiXml;

import java.util.List;

public class XContactAdapter extends BaseAdapter {
    private Context mCntx;
    private List<XManiCfg.XContact> mContacts;
    private int mWhat;
    
    public XContactAdapter(Context context, int whatType, List<XManiCfg.XContact> contacts) {
    	mCntx = context;
    	mWhat = whatType;
    	mContacts = contacts;
    }
    
	@Override
	public int getCount() {
		return mContacts.size();
	}

	@Override
	public Object getItem(int pos) {
		return mContacts.get(pos);
	}

	/**
	 * Row ids are just positions, so they change when a contact is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        XContactHolder holder = null;
        // Inflates and caches the two text views once per row view, then reuses them through the
        // tag when that view is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCntx).inflate(R.layout.contact_item, null);
            holder = new XContactHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.contactName);
            holder.telView = (TextView)convertView.findViewById(R.id.contactTel);
            convertView.setTag(holder);
        } else {
            holder = (XContactHolder) convertView.getTag();
        }
        XManiCfg.XContact contact = (XManiCfg.XContact) getItem(position);
        // Relies on SOS ordering above the other types. Non-SOS contacts with no numbers show a
        // placeholder text instead of a number.
        if (mWhat < XManiXml.CONTACT_SOS) {
        	holder.nameView.setText(contact.name);
            if (contact.tels.size() < 1) {
            	holder.telView.setText("无号码");
            } else {
            	holder.telView.setText(contact.tels.get(0));
            }
        } else {
        	if (contact.tels.size() > 0) {
        		holder.nameView.setText(contact.tels.get(0));
        	}        	
        	// SOS rows show the number in the name view and hide the second line.
        	holder.telView.setVisibility(View.GONE);
        }
		return convertView;
	}
	
    public class XContactHolder {
    	TextView nameView;
    	TextView telView;
    }	
}
