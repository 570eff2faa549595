package com.zalrano.mani.fragments;

/**
 * One cell of the 互动 grid: its drawable id, its title and the SMS action it sends.
 */
public class XChatItem {
	private int mIcon;
	private String mTitle;
	private String mAction;

	public XChatItem(int icon, String title, String action) {
		mIcon = icon;
		mTitle = title;
		mAction = action;
	}

	public int getmIcon() {
		return mIcon;
	}

	public String getmTitle() {
		return mTitle;
	}

	public String getAction() {
		return mAction;
	}
}
