/*
 * Modal editor for one contact. show builds the form from the contact and hides fields by list
 * type: the phonebook gets a name and three numbers, the blacklist and redlist a name and one
 * number, the SOS list one number only. Pressing confirm runs updateData. On success it writes
 * into the given contact object, calls the listener with the edit type, and closes.
 */
package com.zalrano.mani.config.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.structs.XManiXml;
import com.zalrano.mani.utils.XUtils;

public class XContactDialog {
	public static final int CONTACT_ADD = 1;
	public static final int CONTACT_MODIFY = 2;
	
    private View mContentView;
    private String mTitle;
    private Context mCntx;
    private XManiCfg.XContact mContact;
    private int mWhat;
    /**
     * Replaced by the constructor argument; the caller chooses between add and modify.
     */
    private int mEditType = CONTACT_ADD;
    private IContactChangedListener mListener;
    
	public interface IContactChangedListener {
    	void onFinish(int type, XManiCfg.XContact contact);    	
    }
	
	public XContactDialog(Context context, int what, XManiCfg.XContact contact, String title, int type) {
		mCntx = context;
		mWhat = what;
		mContact = contact;
		mTitle = title;
		mEditType = type;
	}
	/**
	 * Fills at most three number fields from the first three numbers. Because saving replaces the
	 * whole number list, any numbers beyond the shown fields are lost on confirm.
	 */
	private View getContactView() {
        mContentView = LayoutInflater.from(mCntx).inflate(R.layout.contact_edit, null);
        TableRow rowName = (TableRow) mContentView.findViewById(R.id.nameLine);
        TableRow rowTel2 = (TableRow) mContentView.findViewById(R.id.telLine2);
        TableRow rowTel3 = (TableRow) mContentView.findViewById(R.id.telLine3);
        
        EditText editName = (EditText)mContentView.findViewById(R.id.editName);
        EditText editTel1 = (EditText)mContentView.findViewById(R.id.editTel1);
        EditText editTel2 = (EditText)mContentView.findViewById(R.id.editTel2);
        EditText editTel3 = (EditText)mContentView.findViewById(R.id.editTel3);
        editName.setText(mContact.name);
        if (mContact.tels.size() > 0) {
        	editTel1.setText(mContact.tels.get(0));
        }
        if (mContact.tels.size() > 1) {
        	editTel2.setText(mContact.tels.get(1));
        }
        if (mContact.tels.size() > 2) {
        	editTel3.setText(mContact.tels.get(2));
        }
        if (mWhat == XManiXml.CONTACT_BLACK || mWhat == XManiXml.CONTACT_RED) {
        	rowTel2.setVisibility(View.GONE);
        	rowTel3.setVisibility(View.GONE);
        } else if (mWhat >= XManiXml.CONTACT_SOS) {
        	rowName.setVisibility(View.GONE);
        	rowTel2.setVisibility(View.GONE);
        	rowTel3.setVisibility(View.GONE);
        }
		return mContentView;		
	}
	
	public void show() {
		View view = getContactView();

		// The confirm button is created with no handler; its real handler is attached after show,
		// so the dialog does not close on its own.
		final AlertDialog dialog = new AlertDialog.Builder(mCntx)
		    .setIconAttribute(android.R.attr.alertDialogIcon)
		    .setTitle(mTitle)
		    .setView(view)
		    .setPositiveButton("确定", null)
		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    })
		    .create();
		// getButton returns null until the dialog has been shown, so show must come before the
		// handler is attached.
		dialog.show();
		// Set on the shown button, so a missing name or number keeps the dialog open with what was typed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	if (updateData()) {
		        		if (mListener != null) {
		        			mListener.onFinish(mEditType, mContact);
		        		}
		        		dialog.dismiss();
		        	}
		        }
		    });
	}
	/**
	 * Validates into a temporary contact and copies into mContact only when every check passes, so
	 * a rejected entry leaves the original untouched. Example for the phonebook: name " A ",
	 * numbers "1", "", "3" gives name "A" and tels ["1","3"].
	 */
	private boolean updateData() {
		boolean bSuc = false;
        EditText editName = (EditText)mContentView.findViewById(R.id.editName);
        EditText editTel1 = (EditText)mContentView.findViewById(R.id.editTel1);
        EditText editTel2 = (EditText)mContentView.findViewById(R.id.editTel2);
        EditText editTel3 = (EditText)mContentView.findViewById(R.id.editTel3);
        XManiCfg.XContact contact = new XManiCfg.XContact();
        if (mWhat < XManiXml.CONTACT_SOS) {
	        String strName = editName.getText().toString().trim();
	        if (strName == null || strName.isEmpty()) {
	        	Toast.makeText(mCntx, "请输入姓名", Toast.LENGTH_SHORT).show();
	        	XUtils.setFocus(editName);
	        	return bSuc;
	        } else {
	        	contact.name = strName;
	        }
        }
        
        // The do-while(false) lets break skip the copy and return false when the first number is
        // empty.
        do {
	        String strTel = editTel1.getText().toString().trim();
	        if (strTel != null && !strTel.isEmpty()) {
	        	contact.tels.add(strTel);
	        } else {
	        	Toast.makeText(mCntx, "请输入电话号码", Toast.LENGTH_SHORT).show();
	        	XUtils.setFocus(editTel1);
	        	break;
	        }
	        // only the phonebook keeps a second and third number
	        if (mWhat == XManiXml.CONTACT_PHONEBOOK) {
	        	strTel = editTel2.getText().toString().trim();
		        if (strTel != null && !strTel.isEmpty()) {
		        	contact.tels.add(strTel);
		        }
		        strTel = editTel3.getText().toString().trim();
		        if (strTel != null && !strTel.isEmpty()) {
		        	contact.tels.add(strTel);
		        }
	        }
	        mContact.name = contact.name;
	        // Replaces the number list rather than editing it, so the old numbers are dropped even
	        // when fewer fields are saved.
	        mContact.tels = contact.tels;
	        bSuc = true;
        } while (false);
        return bSuc;
	}
    
    /**
     * Must be set before the user confirms; with no listener the contact is still updated but no
     * one is told.
     */
    public void SetContactChangedListener(IContactChangedListener callback) {
    	mListener = callback;
    }	
}
