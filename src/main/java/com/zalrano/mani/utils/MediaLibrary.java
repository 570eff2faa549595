package com.zalrano.mani.utils;

import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.List;

/**
 * Finds the files under external storage whose names end with one of the given types, on a
 * background thread; tells the Handler what 1 when it starts and what 2 when the list is filled.
 */
public class MediaLibrary {
	private Handler mHandler;
	
	public static class XFile {
		public String name;
		public String path;
		public long size;
	}
	
	public MediaLibrary(Handler handler) {
		mHandler = handler;
	}
	
	public void loadMediaItems(final List<XFile> files, final List<String> types) {
		new Thread() {
			public void run() {
				mHandler.sendEmptyMessage(1);
				findFiles(Environment.getExternalStorageDirectory(), files, types);
				mHandler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	private void findFiles(File dir, List<XFile> files, List<String> types) {
		File[] list = dir.listFiles();
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				findFiles(f, files, types);
				continue;
			}
			boolean bMatch = types.isEmpty();
			for (String type : types) {
				if (f.getName().toLowerCase().endsWith(type.toLowerCase())) bMatch = true;
			}
			if (bMatch) {
				XFile file = new XFile();
				file.name = f.getName();
				file.path = f.getAbsolutePath();
				file.size = f.length();
				files.add(file);
			}
		}
	}
}
