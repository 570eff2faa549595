/*
 * Displays and edits the active configuration's ringtone and notification tone, then saves them
 * back and uploads them. onCreate pulls two XToneSet objects from the active config; if either is
 * missing it shows an empty layout and the rest of the screen is never set up. Taps on the two
 * rows open a choice dialog that reports back through mHandler, and taps on the two buttons open a
 * file finder that reports through mAudioHandler. Both handlers change the shared XToneSet objects
 * in place, so the save menu item only has to put those same objects back before uploading.
 * XToneSet converts one tone to and from its XML element.
 */
package com.zalrano.mani.config.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrano.mani.R;
import com.zalrano.mani.data.XConst;
import com.zalrano.mani.data.XManiMgr;
import com.zalrano.mani.utils.MediaLibrary;
import com.zalrano.mani.utils.XChoiceDialog;
import com.zalrano.mani.utils.XFileFinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XToneActivity extends Activity {

    /**
     * 来电铃音
     */
    public static final int RING_TONE = 1;
    /**
     * 通知音
     */
    public static final int NOTICE_TONE = 2;

    private TextView mRingType;
    private TextView mRingFile;
    private TextView mNoticeType;
    private TextView mNoticeFile;
    private LinearLayout mRingLine;
    private LinearLayout mNoticeLine;
    private Button btnRing;
    private Button btnNotice;

    /**
     * Shared with the handlers and the save path; stay null when there is no active config or it
     * lacks the entry.
     */
    private XToneSet mRingSet = null;
    private XToneSet mNoticeSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setTitle(R.string.ringtone);

        // Must run before choosing a layout, because init dereferences both sets and would fail on
        // null.
        getToneSet();

        if(mRingSet==null || mNoticeSet==null){
        	setContentView(R.layout.activity_empty);
        	return;
        }
        setContentView(R.layout.activity_tone);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.maniSave) {
            /*
             * 设置
             */
            setToneSet();
            // The sets are written into the config first, so the upload carries the latest edits.
            XManiMgr mgr = XManiMgr.getInstance();
            mgr.uploadActiveMani();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * 将铃音信息写入配置库
     */
    private void setToneSet() {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null) {
            mani.cfg.putObject(XConst.Ringtone, mRingSet);
            mani.cfg.putObject(XConst.Noticetone, mNoticeSet);
        }
    }

    /**
     * 从配置库中获取铃音信息
     */
    private void getToneSet() {
        XManiMgr mgr = XManiMgr.getInstance();
        XManiMgr.XMani mani = mgr.getActiveMani();
        if (mani != null) {
            // Casts whatever object the config holds under these keys, so those entries must be
            // XToneSet instances or null.
            mRingSet = (XToneSet) mani.cfg.getObject(XConst.Ringtone);
            mNoticeSet = (XToneSet) mani.cfg.getObject(XConst.Noticetone);
        }
    }

    private void init() {
    	mRingLine = (LinearLayout)findViewById(R.id.ringToneLine);
    	mRingLine.setOnClickListener(mClickListener);
        mNoticeLine = (LinearLayout)findViewById(R.id.noticeToneLine);
    	mNoticeLine.setOnClickListener(mClickListener);

    	mRingType = (TextView)findViewById(R.id.ringType);
    	// Any type other than "mid" (compared ignoring case) is shown with the Mp3 label.
    	if(mRingSet.type.equalsIgnoreCase("mid")){
        	mRingType.setText("Midi音乐");
    	}else{
        	mRingType.setText("Mp3音乐");
    	}
    	mNoticeType = (TextView)findViewById(R.id.noticeType);
    	if(mNoticeSet.type.equalsIgnoreCase("mid")){
    		mNoticeType.setText("Midi音乐");
    	}else{
    		mNoticeType.setText("Mp3音乐");
    	}
    	mRingFile = (TextView)findViewById(R.id.ringFile);
    	// A null or empty filename shows placeholder text instead.
    	if(mRingSet.filename!=null && !mRingSet.filename.isEmpty()){
    		mRingFile.setText(mRingSet.filename);
    	}else{
    		mRingFile.setText("无");        		
    	}
    	mNoticeFile = (TextView)findViewById(R.id.noticeFile);
    	if(mNoticeSet.filename!=null && !mNoticeSet.filename.isEmpty()){
    		mNoticeFile.setText(mNoticeSet.filename);        		
    	}else{
    		mNoticeFile.setText("无");        		
    	}
    	
    	btnRing = (Button)findViewById(R.id.btnRing);
    	btnRing.setOnClickListener(mClickListener);
    	btnNotice = (Button)findViewById(R.id.btnNotice);
    	btnNotice.setOnClickListener(mClickListener);
    }

    Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// msg.what is the row id passed to the dialog and arg1 is the chosen index into this
			// list, which getChoices rebuilds in the same order each time, so 0 selects "mid" and
			// 1 selects "mp3".
			List<NameValuePair> choices=getChoices(msg.what);
			if(msg.what==R.id.ringToneLine){
				mRingSet.type = choices.get(msg.arg1).getName();
				mRingType.setText(choices.get(msg.arg1).getValue());
			}else if(msg.what==R.id.noticeToneLine){
				mNoticeSet.type = choices.get(msg.arg1).getName();
				mNoticeType.setText(choices.get(msg.arg1).getValue());
			}
		}    	
    };
    
    Handler mAudioHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// what == 1 means a file was picked; arg1 carries the button id given to
			// displayFindor, which decides which set is updated.
			if(msg.what==1){
				MediaLibrary.XFile file = (MediaLibrary.XFile)msg.obj;
				if(msg.arg1==R.id.btnRing){
					// Stores null when the file can't be read, which toXml later treats as no
					// content.
					mRingSet.data = getBase64FromFile(file.path);
	        		mRingSet.filename = file.name;
	        		mRingFile.setText(file.name);
				}else if(msg.arg1==R.id.btnNotice){
					mNoticeSet.data = getBase64FromFile(file.path);
	        		mNoticeSet.filename = file.name;
	        		mNoticeFile.setText(file.name);        		
				}			
			}
		}    	
    };
    
    View.OnClickListener mClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id==R.id.ringToneLine){
				List<NameValuePair> choices=getChoices(id);
				XChoiceDialog cd = XChoiceDialog.getInstance();
				cd.getChoice(choices, "选择来电铃声类型", id, mRingSet.type, XToneActivity.this, mHandler);
			}else if(id==R.id.noticeToneLine){
				List<NameValuePair> choices=getChoices(id);
				XChoiceDialog cd = XChoiceDialog.getInstance();
				cd.getChoice(choices, "选择通知铃声类型", id, mNoticeSet.type, XToneActivity.this, mHandler);
			}else if(id==R.id.btnRing){
				XFileFinder ff = new XFileFinder(XToneActivity.this);
				// The filter is the current type with a leading dot; for example type "mp3" gives
				// ".mp3", so the list follows the type chosen in the dialog.
				ff.displayFindor(id, mAudioHandler, "."+mRingSet.type);
			}else if(id==R.id.btnNotice){
				XFileFinder ff = new XFileFinder(XToneActivity.this);
				ff.displayFindor(id, mAudioHandler, "."+mNoticeSet.type);
			}
		}    	
    };
   
    public static class XToneSet{
    	/**
    	 * Picks the outer element in toXml: RING_TONE writes Ringtone, and any other value writes
    	 * Noticetone.
    	 */
    	int toneType;
    	public int bPrivate;
    	public String filename;
    	public String type; //src type
    	public String data; //Base64 encoded tone content
    	
    	/*<Ringtone>
		<Selection>1</Selection>
		<Tone src="mp3"> 
		<Filename>mylove.mp3</Filename>
		<Content><![CDATA[xxx]]></Content>
		</Tone> 
		</Ringtone>
		<Noticetone>
		<Selection>1</Selection>
		<Tone src="mp3"> 
		<Filename>note.mp3</Filename>
		<Content><![CDATA[xxx]]></Content>
		</Tone> 
		</Noticetone>*/
    	
		public XToneSet(int tone, String xmlData) {
			// Defaults stand when xmlData is null, empty or lacks the matching elements.
			toneType = tone;
			
			bPrivate = 0;
			filename = "";
			type = "mid";
			
	    	if(xmlData==null || xmlData.isEmpty()) return;

			try {
				XmlPullParser pullParser = Xml.newPullParser();
		    	InputStream is = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
		    	pullParser.setInput(is, "utf-8");
				int event = pullParser.getEventType();  //获取事件的类型
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
					case XmlPullParser.START_TAG:
						String tag=pullParser.getName();
						if(tag.equalsIgnoreCase(XConst.Selection)){
							// Only 0 and 1 are kept; for example "2" or "abc" both end up as 0.
							String sPrivate=pullParser.nextText();
							try{
								bPrivate=Integer.parseInt(sPrivate);
								if(bPrivate<0 || bPrivate>1){
									bPrivate=0;
								}
							}catch(Exception e){
								bPrivate=0;
								e.printStackTrace();
							}
						}else if(tag.equalsIgnoreCase(XConst.Tone)){
							// Read from the src attribute of Tone; if that attribute is absent the
							// type becomes null.
							type = pullParser.getAttributeValue(null, XConst.src);
						}else if(tag.equalsIgnoreCase("Filename")){
							filename = pullParser.nextText();
						}
						break;
					// Only reported because the loop advances with nextToken; a plain next() would
					// merge CDATA into ordinary text. A later CDATA section in the document
					// overwrites an earlier one.
					case XmlPullParser.CDSECT:
						data = pullParser.getText();
						break;
					default:
						break;
					}
					event = pullParser.nextToken();
				}
			}catch (XmlPullParserException e) {
				// Parse errors are only printed, so fields keep whatever was read before the
				// error.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void toXml(XmlSerializer serializer) {
			try{
				// The element order here mirrors what the constructor reads, so a written set can
				// be parsed back.
				if(toneType==RING_TONE){
					serializer.startTag(null, XConst.Ringtone);
				}else{
					serializer.startTag(null, XConst.Noticetone);
				}
				serializer.startTag(null, XConst.Selection);
				serializer.text(""+bPrivate);
				serializer.endTag(null, XConst.Selection);
				serializer.startTag(null, XConst.Tone);
				serializer.attribute(null, XConst.src, type);
				serializer.startTag(null, "Filename");
				serializer.text(filename);
				serializer.endTag(null, "Filename");
				
				// Content is left out entirely when there is no data, instead of writing an empty
				// CDATA section.
				if(data!=null && !data.isEmpty()){
					serializer.startTag(null, XConst.Content);
					serializer.cdsect(data);
					serializer.endTag(null, XConst.Content);
				}
				
				serializer.endTag(null, XConst.Tone);
				if(toneType==RING_TONE){
					serializer.endTag(null, XConst.Ringtone);
				}else{
					serializer.endTag(null, XConst.Noticetone);
				}
			}catch (Exception e) {
				e.printStackTrace();
			} 			
		}
    }

    /**
     * Returns null for any other id; list order sets the indices used by the dialog's reply.
     */
    private List<NameValuePair> getChoices(int id){
		List<NameValuePair> choices = new ArrayList<NameValuePair>();
    	if(id==R.id.ringToneLine || id==R.id.noticeToneLine){
        	NameValuePair pair = new BasicNameValuePair("mid", "Midi音乐");
        	choices.add(pair);
        	pair = new BasicNameValuePair("mp3", "Mp3音乐");
        	choices.add(pair);
    	}else{
    		choices=null;
    	}
    	return choices;
    }
    
    /**
     * Returns the file as Base64, or null when the path is not a readable regular file or reading
     * fails.
     */
    private String getBase64FromFile(String fileSrc){
    	String base64=null;
    	try{
	    	File file = new File(fileSrc);
	    	if(!file.exists() || !file.isFile() || !file.canRead())
	    		return base64;
			byte[] bin = null;
			try (FileInputStream fis = new FileInputStream(file)) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int i = 0;
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((i = fis.read(b)) > 0) {
					bos.write(b, 0, i);
				}
				bin = bos.toByteArray();
				fis.close();
				bos.flush();
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// reading failed: nothing to encode
			if (bin != null) {
				// DEFAULT mode inserts line breaks into the output, and they are kept inside the
				// CDATA content.
				base64 = Base64.encodeToString(bin, Base64.DEFAULT);
			}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return base64;
    }
}
