package com.zalrano.mani.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrano.mani.R;
import com.zalrano.mani.config.activities.XContactActivity;
import com.zalrano.mani.structs.XManiXml;

/**
 * Contacts page: each row in fragment_contact opens XContactActivity with its list type
 * (1 phonebook, 2 blacklist, 3 redlist, 4 SOS).
 */
public class XContactFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_contact, container, false);

		LinearLayout ll1 = (LinearLayout) root.findViewById(R.id.phonebook);
		LinearLayout ll2 = (LinearLayout) root.findViewById(R.id.blacklist);
		LinearLayout ll3 = (LinearLayout) root.findViewById(R.id.redlist);
		LinearLayout ll4 = (LinearLayout) root.findViewById(R.id.sos);

		ll1.setOnClickListener(clickListener);
		ll2.setOnClickListener(clickListener);
		ll3.setOnClickListener(clickListener);
		ll4.setOnClickListener(clickListener);

		return root;
	}

	View.OnClickListener clickListener = new View.OnClickListener(){

		public void onClick(View v) 
		{
			int what = XManiXml.CONTACT_PHONEBOOK;
			switch(v.getId()){
			case R.id.blacklist:
				what = XManiXml.CONTACT_BLACK;
				break;
			case R.id.redlist:
				what = XManiXml.CONTACT_RED;
				break;
			case R.id.sos:
				what = XManiXml.CONTACT_SOS;
				break;
			default:
				break;
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), XContactActivity.class);
			intent.putExtra(XContactActivity.WHAT_TYPE, what);
			startActivity(intent);
		}		
	};
}
