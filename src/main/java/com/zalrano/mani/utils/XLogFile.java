/*
 * Appends timestamped lines to a log file on external storage from a background thread. The first
 * call to get creates the single instance, which deletes any earlier log, creates an empty file
 * and starts XLogThread. writeLog only queues lines, and the thread drains the queue every 500 ms.
 * If external storage is not mounted, no list or thread exists and writeLog drops every line.
 */
package com.zalrano.mani.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XLogFile {
	private static XLogFile mInstance = null;
	private List<String> mLogLineList;
	private String mLogPath;
	
	private XLogFile() {
		init();
	}
	
	private void init() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mLogPath  = Environment.getExternalStorageDirectory().getAbsolutePath();
			mLogPath += File.separator + "ManiLog.log";
			File logFile = new File(mLogPath);
			
			if (logFile.exists()) logFile.delete();
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mLogLineList = new ArrayList<String>();
			XLogThread thread = new XLogThread();
			thread.start();
		}
	}

	public static XLogFile get() {
		if (mInstance == null ) {
			mInstance = new XLogFile();
		}
		return mInstance;
	}
	
	public void writeLog(String line) {
		if (mLogLineList != null) mLogLineList.add(line);
	}
	
	class XLogThread extends Thread {
		public void run() {
			while(true) {
				try {
					while (mLogLineList.size() > 0) {
						File logFile = new File(mLogPath);
						FileWriter logWriter = new FileWriter(logFile, true);
						try {
							logWriter.write(XUtils.getFormatedDate() + "  " + mLogLineList.get(0) + "\n");
							// A line is removed only after its write succeeds, so after an
							// IOException it stays queued and is written again on the next pass.
							mLogLineList.remove(0);
						} finally {
							logWriter.close();
						}
					}
				    
					sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
