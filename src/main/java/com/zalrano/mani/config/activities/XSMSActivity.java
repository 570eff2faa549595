/*
 * Lets the user manage up to ten SMS text templates stored in the active device's configuration
 * under "SMStemplet". onCreate loads an XSMSSet from there, or shows an empty layout when none
 * exists. The list view, its adapter and the delete listener all read and change mSmsSet.smsList
 * directly, then call notifyDataSetChanged. Adding and editing share one dialog, and the add
 * button is enabled only while fewer than ten templates exist. Save puts the set back into the
 * configuration and uploads the active device. XSMSSet converts the list to and from XML, with
 * each text held in a CDATA section.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.XSlideListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XSMSActivity extends Activity {

	private XSMSSet mSmsSet;       	// 短信模板集合
	private XSlideListView mListView;
	private XSmsAdapter 	mAdapter;
	private Button 			mBtnAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Null means there is no active device or no stored entry; the list UI is built only when
		// a set exists.
		mSmsSet = getSmsSet();
		if(mSmsSet != null) {
			setContentView(R.layout.slide_list);
			init();
		} else
			setContentView(R.layout.activity_empty);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        
        if(item.getItemId() ==  R.id.maniSave) {
        	// The upload is requested even when setSmsSet found no active device.
        	setSmsSet();
        	XManiMgr mgr = XManiMgr.getInstance();
        	mgr.uploadActiveMani();
        	bRet = true;
        } else
        	bRet = super.onOptionsItemSelected(item);
        
        return bRet;
    }

    // 点击添加按钮
    View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnAdd) {
				// The position argument is ignored when adding.
				doEditTemplate(true, 0);
			}
		}
    };
    
    /* 保存短信模板设置 */
    private void setSmsSet() {
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	if(mani != null) {
    		mani.cfg.putObject("SMStemplet", mSmsSet);
    	}
    }
    
    /* 获取短信模板设置 */
    private XSMSSet getSmsSet() {
    	XSMSSet smsSet = null;
    	
    	XManiMgr mgr = XManiMgr.getInstance();
    	XManiMgr.XMani mani = mgr.getActiveMani();
    	if(mani != null) {
    		smsSet = (XSMSSet) mani.cfg.getObject("SMStemplet");
    	}
    	
    	return smsSet;
    }
    
    private void init() {
    	mListView = (XSlideListView) findViewById(R.id.slideList);
		mAdapter = new XSmsAdapter(this);
		
		View footer = View.inflate(this, R.layout.list_foot, null);
        mListView.addFooterView(footer);
		mListView.setAdapter(mAdapter);
		mListView.setRemoveListener(new XSMSDeleteListener());
		mListView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item positions are used directly as smsList indices.
				doEditTemplate(false, position);
			}
		});

		mBtnAdd = (Button)findViewById(R.id.btnAdd);
		// The limit of ten is rechecked after each add and each delete; editing never changes the
		// count.
		mBtnAdd.setEnabled(mSmsSet.smsList.size()<10);
		mBtnAdd.setOnClickListener(mClickListener);
    }

    // 添加新短信模板或修改已有模板
	private void doEditTemplate(final boolean bAdd, final int position) {
		final EditText editText = new EditText(this);
		
		String dlgTitle = "添加新短信模板";
		if(bAdd) {
			editText.setText("");
		} else {
			dlgTitle = "修改短信模板";
			// Pre-fills the existing text so the template is changed in place at the same index.
			editText.setText(mSmsSet.smsList.get(position));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(dlgTitle).setView(editText)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String text = editText.getText().toString();
				// Empty input shows a toast and changes nothing; the dialog still closes, because
				// AlertDialog buttons dismiss it on click.
				if(text.isEmpty()) {
					Toast.makeText(XSMSActivity.this, "请输入短信内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// 点击确定条件成立时
				if(bAdd) {
					mSmsSet.smsList.add(text);
					mBtnAdd.setEnabled(mSmsSet.smsList.size()<10);
				} else {
					mSmsSet.smsList.set(position, text);
				}
				mAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
			
		});
		builder.create().show();		
	}
	
	// 删除已有的短信模板
	private class XSMSDeleteListener implements XSlideListView.XRemoveListener {
		@Override
		public void removeItem(XSlideListView.RemoveDirection direction, int position) {
			// Removing an entry shifts later templates down by one index, and notifyDataSetChanged
			// redraws the rows to match.
			mSmsSet.smsList.remove(position);
			mBtnAdd.setEnabled(mSmsSet.smsList.size()<10);
			mAdapter.notifyDataSetChanged();
		}
	}

	
	/**
	 * Templates are kept in saved order, and duplicates are allowed.
	 */
	public static class XSMSSet {
		public List<String> smsList;
		
		/**
		 * Reads SMStemplet with SMS children, each wrapping a Content element whose text is CDATA.
		 * isSMS stays set from the SMS start tag to its end tag, so CDATA inside the nested
		 * Content is still captured.
		 */
		public XSMSSet(String smsString) {
			smsList = new ArrayList<String>();
			
			if(null != smsString && !smsString.isEmpty()) {
				try {
					String text = null;
					boolean isSMS = false;
					XmlPullParser xmlParser = Xml.newPullParser();
					InputStream input = new ByteArrayInputStream(smsString.getBytes("UTF-8"));
					xmlParser.setInput(input,"utf-8");
					int event =xmlParser.getEventType(); // 首先获取解析器当前的事件类型
					
					String name;
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
						case XmlPullParser.START_TAG:
							name = xmlParser.getName();
							if(name.equalsIgnoreCase("SMS")) {
								isSMS = true;
							}
							break;
						// Only CDATA events are taken, so plain text inside SMS is ignored; if one
						// SMS holds several CDATA sections, the last one wins.
						case XmlPullParser.CDSECT:
							if(isSMS)
								text = xmlParser.getText();
							break;
						case XmlPullParser.END_TAG:
							name = xmlParser.getName();
							if(name.equalsIgnoreCase("SMS")) {
								isSMS = false;
								// An SMS with missing or empty CDATA adds nothing to the list.
								if(text != null && !text.isEmpty()) {
									smsList.add(text);
									text = null;
								}
							}
							break;
						default:
							break;
						}
						// nextToken is used instead of next, because next reports CDATA as TEXT
						// and the CDSECT case would never match.
						event = xmlParser.nextToken();
					}					
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void toXml(XmlSerializer serializer) {
			try {
				serializer.startTag(null, "SMStemplet");

				// An empty list still writes an empty SMStemplet element.
				for(String s : smsList) {
					serializer.startTag(null, "SMS");

					serializer.startTag(null, "Content");

					// CDATA lets characters such as < and & appear in template text without
					// escaping.
					serializer.cdsect(s);

					serializer.endTag(null, "Content");

					serializer.endTag(null, "SMS");
				}
								
				serializer.endTag(null, "SMStemplet");

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
    // listview及适配器
    private class XSmsAdapter extends BaseAdapter {

		private Context mCntx;
		
		public XSmsAdapter(Context cntx) {
			mCntx = cntx;
		}
		
		@Override
		public int getCount() {
			// Reads the live list, so the row count follows every change once notifyDataSetChanged
			// is called.
			return mSmsSet.smsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows take their text straight from smsList in getView instead of going through this
			// method.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Recycled rows are reused; only the text is reset for each position.
				convertView = LayoutInflater.from(mCntx).inflate(R.layout.sms_item, null);
			}
						
			TextView txt = (TextView) convertView.findViewById(R.id.smsContent);
			String text = mSmsSet.smsList.get(position);
			txt.setText(getDisplayText(text));
			
			return convertView;
		}
    	
    }
	
	private String getDisplayText(String text) {
		String temp = text;
		
		if(text.equalsIgnoreCase("O(∩_∩)O"))
			temp += " /*谢谢*/";
		else if(text.equalsIgnoreCase("^_^"))
			temp += " /*笑脸*/";
		else if(text.equalsIgnoreCase("(*^‧^*)"))
			temp += " /*啵一个!*/";
		else if(text.equalsIgnoreCase("(^_^)∠※"))
			temp += " /*送你一束花*/";
		else if(text.equalsIgnoreCase("(^O^)"))
			temp += " /*哈哈*/";
		else if(text.equalsIgnoreCase("Y(^_^)Y"))
			temp += " /*Yeah!*/";
		else if(text.equalsIgnoreCase("＼(@^O^@)／"))
			temp += " /*晚安*/";
		else if(text.equalsIgnoreCase("m(-_-)m"))
			temp += " /*抱歉*/";
		
		return temp;
	}
	
}
