/*
 * Lets the user view, add, edit and remove one contact list of the active configuration:
 * phonebook, blacklist, redlist or SOS list, chosen by the WHAT_TYPE intent extra. onCreate sets
 * the title and size cap, then fetches the XContactSet that the active configuration stores under
 * a tag name. The list view's adapter and the dialog callbacks all work on that set's contacts
 * list itself, so edits stay in memory until the save menu item writes the set back and asks
 * XManiMgr to upload. XContactSet parses a list from XML and writes it back through an
 * XmlSerializer.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiCfg;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.structs.XManiXml;
import com.zalrano.mani.utils.XSlideListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XContactActivity extends Activity {
	/**
	 * Intent extra key holding the list type; when it is absent, onCreate falls back to the
	 * phonebook.
	 */
	public static final String WHAT_TYPE = "whatType";
	/**
	 * Caps on entries per list, applied only by enabling or disabling the add button. For example,
	 * an SOS list holding 5 numbers disables adding until one is removed.
	 */
	public static final int MAX_PHONEBOOK = 50;
	public static final int MAX_BLACKLIST = 20;
	public static final int MAX_REDLIST = 20;
	public static final int MAX_SOSLIST = 5;
	
    private XContactSet mContactSet;
    private XContactAdapter mAdapter;
    private XSlideListView mListView;
    private Button mBtnAdd;
    private int mMaxSize;
    private int mWhat;
    View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.btnAdd) {
				doAddContact();
			}
		}
    };
    /**
     * Called by the slide list when a row is swiped away. It removes by position from the shared
     * list, re-checks the cap so the add button comes back below it, and then refreshes the
     * adapter.
     */
    private class XDeleteListener implements XSlideListView.XRemoveListener {
        public void removeItem(XSlideListView.RemoveDirection direction, int position) {
        	mContactSet.contacts.remove(position);
        	mBtnAdd.setEnabled(mContactSet.contacts.size() < mMaxSize ? true : false);
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * On CONTACT_ADD the new contact is appended here. On CONTACT_MODIFY the dialog has already
     * written into the stored contact object, so only a refresh is needed.
     */
    private class XContactChangedListener implements XContactDialog.IContactChangedListener {
		@Override
		public void onFinish(int type, XManiCfg.XContact contact) {
            if (type == XContactDialog.CONTACT_ADD) {
            	mContactSet.contacts.add(contact);
            	mBtnAdd.setEnabled(mContactSet.contacts.size() < mMaxSize ? true : false);
            }
            mAdapter.notifyDataSetChanged();
		}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The type must be known before getContactSet runs, because the storage key is derived
		// from it.
		mWhat = getIntent().getIntExtra(WHAT_TYPE, XManiXml.CONTACT_PHONEBOOK);
		String strTitle = getString(R.string.phonebook);
		mMaxSize = MAX_PHONEBOOK;
		if (mWhat == XManiXml.CONTACT_BLACK) {
			strTitle = getString(R.string.blacklist);
			mMaxSize = MAX_BLACKLIST;
		} else if (mWhat == XManiXml.CONTACT_RED) {
			strTitle = getString(R.string.redlist);
			mMaxSize = MAX_REDLIST;
		} else if (mWhat == XManiXml.CONTACT_SOS) {
			strTitle = getString(R.string.sos);
			mMaxSize = MAX_SOSLIST;			
		}
		getActionBar().setTitle(strTitle);

		mContactSet = getContactSet();
		// The set is null when there is no active configuration or nothing is stored under the
		// key. The empty layout is then shown and init is skipped, so the list, adapter and add
		// button are never set up.
		if (mContactSet != null) {
			setContentView(R.layout.slide_list);
			init();
		} else {
			setContentView(R.layout.activity_empty);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bSuc = false;
		// Save stores the edited set back into the active configuration before uploading it.
		// Returning true marks the menu event as handled.
		if (item.getItemId() == R.id.maniSave) {
			setContactSet();
			XManiMgr mgr = XManiMgr.getInstance();
			mgr.uploadActiveMani();
			bSuc = true;
		} else {
			bSuc = super.onOptionsItemSelected(item);
		}
		
		return bSuc;
	}

    /**
     * Wires the list view, its footer and the add button to the shared contacts list. Must run
     * only after mContactSet is known to be non-null.
     */
    private void init() {
    	mListView = (XSlideListView) findViewById(R.id.slideList);
        mAdapter = new XContactAdapter(this, mWhat, mContactSet.contacts);
        View viewFoot = View.inflate(this, R.layout.list_foot, null);
        mListView.addFooterView(viewFoot);
        mListView.setAdapter(mAdapter);
        mListView.setRemoveListener(new XDeleteListener());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	doEditContact(position);
            }
        });
        mBtnAdd = (Button) findViewById(R.id.btnAdd);
        mBtnAdd.setEnabled(mContactSet.contacts.size() < mMaxSize ? true : false);
        mBtnAdd.setOnClickListener(mClickListener);
    }

    /**
     * Passes the stored contact object itself, so confirming the dialog changes the list entry in
     * place without adding a new one.
     */
    private void doEditContact(int idx) {
    	XManiCfg.XContact contact = mContactSet.contacts.get(idx);
    	XContactDialog dlg = new XContactDialog(this, mWhat, contact, "修改联系人信息", XContactDialog.CONTACT_MODIFY);
    	dlg.SetContactChangedListener(new XContactChangedListener());
    	dlg.show();
    }
    /**
     * The blank contact joins the list only if the dialog is confirmed; cancelling discards it.
     */
    private void doAddContact() {
    	XManiCfg.XContact contact = new XManiCfg.XContact();
    	XContactDialog dlg = new XContactDialog(this, mWhat, contact, "添加新联系人", XContactDialog.CONTACT_ADD);
    	dlg.SetContactChangedListener(new XContactChangedListener());
    	dlg.show();    	
    }
    
    /**
     * Uses the same type-to-key mapping as getContactSet, so the saved set replaces the one that
     * was loaded. Does nothing without an active configuration.
     */
    private void setContactSet() {
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			String strType = "Phonebook";
			if (mWhat == XManiXml.CONTACT_BLACK) {
				strType = "Blacklist";
			} else if (mWhat == XManiXml.CONTACT_RED) {
				strType = "Redlist";
			} else if (mWhat == XManiXml.CONTACT_SOS) {
				strType = "SOSlist";
			}
			mani.cfg.putObject(strType, mContactSet);
		}
    }
    
    private XContactSet getContactSet() {
    	XContactSet set = null;
		XManiMgr mgr = XManiMgr.getInstance();
		XManiMgr.XMani mani = mgr.getActiveMani();
		if (mani != null) {
			String strType = "Phonebook";
			if (mWhat == XManiXml.CONTACT_BLACK) {
				strType = "Blacklist";
			} else if (mWhat == XManiXml.CONTACT_RED) {
				strType = "Redlist";
			} else if (mWhat == XManiXml.CONTACT_SOS) {
				strType = "SOSlist";
			}
			// Casts whatever object is stored under the key, so that entry must hold an
			// XContactSet.
			set = (XContactSet) mani.cfg.getObject(strType);
		}
		return set;
    }
    
	/**
	 * In-memory form of one contact list: the contacts, the list type and an on/off status. Only
	 * the SOS list reads and writes the status.
	 */
	public static class XContactSet {
		public List<XManiCfg.XContact> contacts;
		public int type;
		public boolean bOn;
		
		/**
		 * Null or empty XML yields an empty list with the status on. A parse or IO error is
		 * printed and ends parsing, keeping the contacts read up to that point.
		 */
		public XContactSet(int whatType, String xml) {
			type = whatType;
			bOn = true;
			contacts = new ArrayList<>();
	        if (xml != null && !xml.isEmpty()) {
	            XmlPullParser xmlParser;
	            int evtType;
	            XManiCfg.XContact contact = null;
	            try {
	                xmlParser = Xml.newPullParser();
	                ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));
	                xmlParser.setInput(inputStream, "utf-8");
	                evtType = xmlParser.getEventType();
	                while (evtType != XmlPullParser.END_DOCUMENT) {
	                    switch (evtType) {
	                        case XmlPullParser.START_DOCUMENT:
	                            break;
		                    case XmlPullParser.START_TAG:
		                    	String strTag = xmlParser.getName();
		                        // The status is set whenever an SOSlist tag appears, whatever this
		                        // set's type. A missing value or any value other than on (ignoring
		                        // case) turns it off.
		                        if (strTag.equalsIgnoreCase("SOSlist")) {
		                        	String strStatus = xmlParser.getAttributeValue(null, "Status");
		                        	if (strStatus != null && strStatus.equalsIgnoreCase("on")) {
		                                bOn = true;
		                        	} else {
		                                bOn = false;
		                        	}
		                        }
		                        if (type == XManiXml.CONTACT_SOS) {
		                        	// SOS entries are bare Tel elements, one number each
		                        	if (strTag.equalsIgnoreCase("Tel")) {
		                        		contact = new XManiCfg.XContact();
		                        		contact.tels.add(xmlParser.nextText().trim());
		                        		contacts.add(contact);
		                        	}
		                        } else {
			                        // Name and Tel count only inside an open Contact. Example:
			                        // Contact with Name A and Tel " 123 " gives name "A" and tels
			                        // ["123"]; the name is kept untrimmed, while each number is
			                        // trimmed.
			                        if (strTag.equalsIgnoreCase("Contact")) {
			                        	contact = new XManiCfg.XContact();
			                        	contact.catalogo = xmlParser.getAttributeValue(null, "Catalogo");
			                        } else if (contact != null) {
		                        		if (strTag.equalsIgnoreCase("Name")) {
			                        		contact.name = xmlParser.nextText();
			                        	} else if (strTag.equalsIgnoreCase("Tel")) {
			                        		contact.tels.add(xmlParser.nextText().trim());
			                        	}
		                        	}
		                        }
	                            break;
	                        case XmlPullParser.END_TAG:
	                        	// A contact is added only when its closing tag is reached, so a
	                        	// Contact that is never closed is not added.
	                        	if (xmlParser.getName().equalsIgnoreCase("Contact")) {
		                        	if (contact != null) {
		                        		contacts.add(contact);
			                        	contact = null;
		                        	}
	                        	}
	                        	break;
	                    }
	                    evtType = xmlParser.next();
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            } catch (XmlPullParserException e) {
	                e.printStackTrace();
	            }

	        }			
	    }

		/**
		 * Writes the wrapper tag matching the type and then each contact. Any exception is printed
		 * and swallowed, which can leave the output with unclosed tags. A type outside the four
		 * known ones gets no wrapper tag.
		 */
		public void toXml(XmlSerializer serializer) {
			try {
				if (type == XManiXml.CONTACT_PHONEBOOK) {
					serializer.startTag(null, "Phonebook");
				} else if (type == XManiXml.CONTACT_BLACK) {
					serializer.startTag(null, "Blacklist");
				} else if (type == XManiXml.CONTACT_RED) {
					serializer.startTag(null, "Redlist");
				} else if (type == XManiXml.CONTACT_SOS) {
					serializer.startTag(null, "SOSlist");
					String strStatus = "off";
					if (bOn) {
						strStatus = "on";
					}
					serializer.attribute(null, "Status", strStatus);
				}
				for (XManiCfg.XContact contact : contacts) {
					// Relies on the SOS constant ordering above the other list types. SOS entries
					// are written as bare Tel elements, the same shape the constructor reads back.
					if (type < XManiXml.CONTACT_SOS) {
						serializer.startTag(null, "Contact");
						if (type == XManiXml.CONTACT_PHONEBOOK) {
							String strCatalogo = contact.catalogo;
							// Only phonebook contacts carry a category; a missing one is written
							// as a fixed default.
							if (strCatalogo == null) {
								strCatalogo = "家人";
							}
							serializer.attribute(null, "Catalogo", strCatalogo);		
						}
						serializer.startTag(null, "Name");
						serializer.text(contact.name);
						serializer.endTag(null, "Name");
					} 					
					for (String tel : contact.tels) {
						serializer.startTag(null, "Tel");
						serializer.text(tel);
						serializer.endTag(null, "Tel");
					}
					if (type < XManiXml.CONTACT_SOS) {
						serializer.endTag(null, "Contact");
					} 
				}
			    if (type == XManiXml.CONTACT_PHONEBOOK) {
					serializer.endTag(null, "Phonebook");
				} else if (type == XManiXml.CONTACT_BLACK) {
					serializer.endTag(null, "Blacklist");
				} else if (type == XManiXml.CONTACT_RED) {
					serializer.endTag(null, "Redlist");
				} else if (type == XManiXml.CONTACT_SOS) {
					serializer.endTag(null, "SOSlist");
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
}
