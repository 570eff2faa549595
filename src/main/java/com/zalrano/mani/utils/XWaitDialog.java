/*
 * Activity that shows a wait prompt: onCreate takes the text from the EXT_FLAG intent extra and
 * puts it into the tipString view, and updatePrompt can change it later.
 */
package com.zalrano.mani.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrano.mani.R;

public class XWaitDialog extends Activity {
	public static final String EXT_FLAG = "wait_flag";
	private String mPrompt;
	private TextView mPromptView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent ext = getIntent();
		mPrompt = ext.getStringExtra(EXT_FLAG);
		
		setContentView(R.layout.wait_dialog);

		mPromptView = (TextView)findViewById(R.id.tipString);
		mPromptView.setText(mPrompt);
	}
	
	/**
	 * Gives null for a null or empty prompt; otherwise the prompt is stored on a new instance, and
	 * the text only appears once onCreate has set up a view.
	 */
	public static XWaitDialog displayWait(String prompt) {
		XWaitDialog dialog = null;
		
		if (prompt == null || prompt.isEmpty()) {
			return null;
		}
		
		dialog = new XWaitDialog();
		dialog.updatePrompt(prompt);
		
		return dialog;
	}
	
	/**
	 * Shows the prompt in mPromptView once onCreate has set it.
	 */
	public void updatePrompt(String prompt) {
		mPrompt = prompt;
		if (mPromptView != null)
			mPromptView.setText(mPrompt);
	}
	
	/**
	 * Closing the dialog means finishing the activity.
	 */
	public void dismiss() {
		finish();
	}
}
