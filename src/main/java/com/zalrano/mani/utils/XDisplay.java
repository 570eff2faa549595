/*
 * Shows a plain message dialog with a single dismiss button.
 */
package com.zalrano.mani.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class XDisplay {
	
	public static void display(Context context, String title, String content) {
		// A null or empty title falls back to a default one, while null or empty content shows no
		// dialog at all.
		if (title == null || title.isEmpty()) title = "提示";
		if (content == null || content.isEmpty()) return;
		
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(content)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {		
				}
			})
			.create().show();
	}
}
