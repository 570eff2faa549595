/*
 * Checks a server for a newer build of the app and, if one is offered, takes the user through
 * download and install. checkUpdate asks XHttpMgr for a version record, and versionHandler parses
 * it with versionResultHdlr, then either shows the update prompt or calls doFinish. Accepting
 * starts XDownloadThread, which streams the package into Mani.apk under the folder from getApkPath
 * and posts progress, finish or error messages to mUIHandler. doSetup compares signatures before
 * it opens the installer and ends the process. Declining, cancelling, a failed check or a failed
 * download all end in doFinish, which sends what=1 to the caller's handler.
 */
package com.zalrano.mani.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrano.mani.R;
import com.zalrano.mani.http.XHttpMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class XUpdateMgr { 
	//更新软件的参数数据
	private class XVersion {
		/**
		 * Filled by versionResultHdlr from the keys apk_status, apk_version_code,
		 * apk_version_name, apk_download_path and apk_function_cap. An update counts only when
		 * status is "1", url is non-empty and version is above the installed versionCode.
		 */
		String	status;
		String	name;
		String	url;
		String	funcs;
		int		version;
	}
	/**
	 * Message codes from XDownloadThread to mUIHandler: progress carries a percentage in arg1,
	 * finish starts the install, and error carries the exception text in obj.
	 */
	private static final int XU_FINISHED = 1;
	private static final int XU_RECEIVE = 2;
	private static final int XU_ERROR = 3;
	/**
	 * Static, so building another XUpdateMgr replaces the context for all instances; dialogs, the
	 * package manager and the installer launch all go through it.
	 */
	private static Context	mCntx = null;
	/**
	 * When true, doFinish also tells the user that no update exists, unless an update prompt was
	 * already shown.
	 */
	private boolean			mConfirFlag;
	private XVersion 		mVersion;
	private Handler 		mCallbackHandler;
	
	private ProgressBar 	progressBar;
	private TextView		progressText;
	private Dialog			mDownloadDialog;
	private String			mApkPath;
	/**
	 * Set on the UI thread by the download dialog's cancel button and checked by XDownloadThread
	 * after each chunk.
	 */
	private boolean       	mCancelFlag = false;
	private boolean			mHasUpdate = false;	// a newer version was offered
	
	
	/**
	 * Receives the XHttpMgr update reply. A null or empty body, a status other than XOK,
	 * unparseable JSON or no newer version all lead to doFinish; only a parsed newer version opens
	 * the prompt.
	 */
	Handler	versionHandler = new Handler() {  
        public void handleMessage(Message msg) {   
        	boolean bFlag = false;
        	if (msg.obj!=null&&!msg.obj.toString().isEmpty()) {
        		if (msg.what==XHttpMgr.XOK)
        		{
        			bFlag = versionResultHdlr(msg.obj.toString());
        		}
        		
        		if (bFlag) {
        			displayUpdateDialog();
        		}
        		else {
        			doFinish();
        		}
        	}
        	else {
        		doFinish();
        	}
        }
        
    };
    
	/**
	 * handler receives what=1 whenever the flow ends without installing; bConfirm decides whether
	 * a 'no update' dialog follows.
	 */
	public XUpdateMgr(Context cntx, Handler handler, boolean bConfirm) {
		mCntx 			= cntx;
		mCallbackHandler= handler;
		mConfirFlag 	= bConfirm;
		mVersion		= new XVersion();
	}
	
	/**
	 * Asynchronous; the result arrives later in versionHandler.
	 */
	public void checkUpdate() {
		XHttpMgr mgr = XHttpMgr.getInstance(mCntx);
		mgr.doAction(XHttpMgr.XACTION_UPDATE, null, versionHandler, null);
	}
	
	private void doFinish() {
		if (mCallbackHandler!=null) {
			Message msg = mCallbackHandler.obtainMessage();
			// The callback is posted before the optional dialog, so the caller does not wait for
			// the user to dismiss it.
			msg.what = 1;
			msg.sendToTarget();
		}
		
		// mHasUpdate stops the 'no update' text from appearing after the user declined or
		// cancelled an offered update.
		if (mConfirFlag && !mHasUpdate) {
			// 弹出一个对话框:
			AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
	        builder.setTitle("检测结果");
	        builder.setMessage("无更新版本");
	        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            }
	        });
	        Dialog dialog = builder.create(); 
	        dialog.setCancelable(false);
	        dialog.show();
		}
	}
	
	/**
	 * getString and getInt throw on missing keys, so any absent field returns false. Example:
	 * status "1", a url and apk_version_code 12 against an installed versionCode of 10 gives true;
	 * a code of 10 gives false.
	 */
	private boolean versionResultHdlr(String result) {
		boolean hasUpdate = false;
		if (result!=null&&!result.isEmpty()) {
			try {
				JSONObject obj 		= new JSONObject(result);
				mVersion.status 	= obj.getString("apk_status");
				mVersion.version 	= obj.getInt("apk_version_code");
				mVersion.name 		= obj.getString("apk_version_name");
				mVersion.url 		= obj.getString("apk_download_path");
				mVersion.funcs 		= obj.getString("apk_function_cap");		
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return hasUpdate;
			}
			
			//如果版本>目前版本, 则显示更新版本的对话框.
			if (mVersion.status.equalsIgnoreCase("1") && 
				mVersion.url!=null&&!mVersion.url.isEmpty()) {
				try {
					// If the installed package lookup throws, hasUpdate stays false.
					PackageInfo packageInfo = mCntx.getPackageManager().getPackageInfo(
				            "com.zalrano.mani", 0);
				    if (mVersion.version>packageInfo.versionCode) {
				    	hasUpdate = true;
				    }
				}
				catch(Exception e) {
					e.printStackTrace();
				}				     
			}
		}
		return hasUpdate;
	}
	
	private void displayUpdateDialog() {
		// Set before the prompt, so a later doFinish from declining or cancelling skips the 'no
		// update' dialog.
		mHasUpdate = true;
		// 弹出一个对话框:
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
        builder.setTitle("软件更新");
        builder.setMessage("检测到新版本,是否更新? 新版本具备以下特性: \r\n" + mVersion.funcs);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	displayDownloadDialog();
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
            	doFinish();
            }
        });
        Dialog dialog = builder.create(); 
        // Not cancelable, so the user must pick a button, which leads either to the download or to
        // doFinish.
        dialog.setCancelable(false);
        dialog.show();
	}
	
	private void displayDownloadDialog() {
		// 弹出一个对话框:
		AlertDialog.Builder builder = new AlertDialog.Builder(mCntx);
        builder.setTitle("正在更新");

        // 设置进度条
        LayoutInflater inflater = LayoutInflater.from(mCntx);
        // The version_update layout supplies the bar and text that mUIHandler updates. They are
        // assigned here, before the thread starts posting progress.
        View v = inflater.inflate(R.layout.version_update, null);
        progressBar 			= (ProgressBar) v.findViewById(R.id.updateProgress);
        progressText			= (TextView) v.findViewById(R.id.updateText);
        progressText.setText("0%");
        builder.setView(v);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	// The download loop stops only after its current read, while doFinish runs at
            	// once. After a normal stop, no finish or error message follows.
            	mCancelFlag = true;
            	doFinish();
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        
        //开始下载软件
        mApkPath = getApkPath();
        new XDownloadThread().start();
	}
	
	private String getApkPath() {
		String apkPath;
		// Uses app-private storage when external storage is not mounted; either way the file goes
		// into an xmani subfolder, created when missing.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			apkPath = mCntx.getFilesDir().toString();
        } else {
        	apkPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        
        // 如果不存在目录先创建
        apkPath += "/xmani/";
        File file = new File(apkPath);
        if (!file.exists()) {                
            file.mkdirs();
        }        
        return apkPath;        
	}
	
	private void doSetup() {
		// A package with another name or signer is deleted and reported as a failure. If the file
		// is absent, nothing happens and doFinish is not called.
		File apkfile = new File(mApkPath, "Mani.apk");
        if (apkfile.exists() && !isSameSigner(apkfile)) {
            apkfile.delete();
            Toast.makeText(mCntx, "更新失败!", Toast.LENGTH_SHORT).show();
            doFinish();
            return;
        }
        if (apkfile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                    "application/vnd.android.package-archive");
            mCntx.startActivity(intent);
            // 结束当前进程
            android.os.Process.killProcess(android.os.Process.myPid());
        }
	}
	
	/**
	 * Accepts only an archive named com.zalrano.mani whose full signer set equals the installed
	 * app's. Comparing HashSets ignores order, and a null archive, a missing or empty signature
	 * array, or any exception gives false.
	 */
	private boolean isSameSigner(File apkfile) {
		try {
			PackageManager pm = mCntx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || !"com.zalrano.mani".equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo("com.zalrano.mani",
					PackageManager.GET_SIGNATURES);
			if (archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(
					new HashSet<Signature>(Arrays.asList(installed.signatures)));
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public class XDownloadThread extends Thread {
		@Override
        public void run() {
            super.run();
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(mVersion.url);
                conn = (HttpURLConnection) url.openConnection();
                // When the server sends no length, 10 MiB is assumed, so the percentage is only an
                // estimate and mUIHandler caps it at 100.
                int length = conn.getContentLength();
                if (length < 0) {
                	length = 10*1024*1024;
                }
                is = conn.getInputStream();             
                File file = new File(mApkPath, "Mani.apk");
                fos = new FileOutputStream(file);
                int count = 0;                
                byte[] buf = new byte[1024];                
                // Progress is posted after every read of up to 1 KB, and a read of zero or less
                // posts XU_FINISHED with arg1 100. Example: 512 KB of a 1 MB file gives (524288 /
                // 1048576) * 100 = 50.
                do {
                    int read = is.read(buf);
                    count += read;
                    
                    Message msg = mUIHandler.obtainMessage();
                    msg.what = XU_RECEIVE;
                    msg.arg1 = (int) (((float) count / length) * 100);
                    msg.sendToTarget();
                    
                    if (read <= 0) {
                        // 结束中断, 下载完成
                        mDownloadDialog.dismiss();
                        // 安装apk文件
                        msg = mUIHandler.obtainMessage();
                        msg.what = XU_FINISHED;
                        msg.arg1 = 100;
                        msg.sendToTarget();
                        break;
                    }
                    
                    // 写入文件
                    fos.write(buf, 0, read);
                } while (mCancelFlag == false); // 点击取消时停止
                
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a malformed URL or a failed connection, posts XU_ERROR
                // with the exception text.
                Message msg = mUIHandler.obtainMessage();
                msg.what = XU_ERROR;
                msg.obj = e.toString();
                msg.sendToTarget();
            } finally {
                // Closing again here covers the exception path, where the closes inside the try
                // were skipped.
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) conn.disconnect();
            }
        }
	}
	
	/**
	 * Bound to the thread that builds XUpdateMgr, so the download thread's messages are handled
	 * there. Any what other than progress or finish counts as a failure.
	 */
	Handler mUIHandler	= new Handler(){
		public void handleMessage(Message msg) {  
	       int precent = msg.arg1;
	       if (precent>100) precent = 100;
	       
	       if (msg.what==XU_RECEIVE) {
	    	   progressBar.setProgress(precent);
	    	   progressText.setText(precent+"%");
	       }
	       else if(msg.what==XU_FINISHED) {
	    	   mDownloadDialog.dismiss();
	    	   doSetup();
	       } 
	       else {
        	//下载失败,结束
    		   Toast.makeText(mCntx, "更新失败!", Toast.LENGTH_SHORT).show();
    		   mDownloadDialog.dismiss();
	    	   doFinish();
	       }	      
		}
        
    };
}
