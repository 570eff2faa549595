/*
 * Shows a looping crossfade slideshow of four guide pictures under login and register buttons. Two
 * image views take turns: one shows the current picture while the other waits hidden, and the
 * mVisibleView and mInvisibleView references swap after each cycle. GuideAnimationListener chains
 * three shared animations so that each picture fades in, scales, then fades out while the next
 * picture fades in on the other view. getDrawable hands out the pictures in a wrapping order.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrano.mani.R;

public class XGuideActivity extends Activity implements View.OnClickListener{
	private ImageView mImageView1;
	private ImageView mImageView2;
	
	/**
	 * Refers to whichever of the two image views is currently showing; since the pair swaps every
	 * cycle, these two fields always point at different views.
	 */
	private ImageView mVisibleView;	
	private ImageView mInvisibleView;
	
	private Button mBtnLogin;
	private Button mBtnRegister;
	
	/**
	 * Order matters: 0 fades in, 1 fades in with scale, 2 fades out. The listener tells the steps
	 * apart by comparing instances, not by type.
	 */
	private Animation[] mAnimations;
	
	private int[] mPictures;
	/**
	 * Index of the next picture getDrawable will return, not the one on screen.
	 */
	private int mIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		InitGuideCntx();
	}
	
	private void InitGuideCntx() {
		mImageView1 = (ImageView)findViewById(R.id.imageView1);
		mImageView2 = (ImageView)findViewById(R.id.imageView2);

		mBtnLogin = (Button)findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister = (Button)findViewById(R.id.btnRegister);
		mBtnRegister.setOnClickListener(this);
		
		mPictures = new int[] {R.drawable.welcome,
				R.drawable.guid_2, R.drawable.guid_3,
				R.drawable.guid_4};
		mAnimations = new Animation[] {AnimationUtils.loadAnimation(this, R.anim.guide_fade_in),
			AnimationUtils.loadAnimation(this, R.anim.guide_fade_in_scale),
			AnimationUtils.loadAnimation(this, R.anim.guide_fade_out)};
		
		for (int i=0; i<mAnimations.length; i++) {
			// Each step lasts 2000 ms, so a picture is on screen for about 4 s before it fades out
			// during the next picture's fade-in.
			mAnimations[i].setDuration(2000);
			mAnimations[i].setAnimationListener(new GuideAnimationListener());
		}
		
		// View 1 starts with the first picture; view 2 is left as laid out until the first swap
		// makes it visible.
		mVisibleView = mImageView1;
		mInvisibleView = mImageView2;
		mVisibleView.setImageDrawable(getDrawable());
		mVisibleView.startAnimation(mAnimations[0]);
	}
	
	public Drawable getDrawable() {
		// Returns the picture at mIndex and advances with wrap-around: with four pictures, once
		// index 3 is used mIndex becomes 4 and resets to 0, so the slideshow loops.
		Drawable currentDrawable = this.getResources().getDrawable(mPictures[mIndex]);
		mIndex++;
		if (mIndex >= mPictures.length)
			mIndex = 0;
		return currentDrawable;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnLogin: {
				Intent loginIntent = new Intent(XGuideActivity.this, XLoginActivity.class);  
	            startActivity(loginIntent);
	            // Both buttons finish the guide, so Back from the next screen does not return to
	            // it.
	            finish();
	            break;
			}
			case R.id.btnRegister: {
				Intent registerIntent = new Intent(XGuideActivity.this, XRegisterActivity.class);  
	            startActivity(registerIntent);
	            finish();   
	            break;
			}
		}
	}
	
	class GuideAnimationListener implements Animation.AnimationListener {
		public GuideAnimationListener() {}
		
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Step 0 leads to step 1 on the same view; the end of step 1 starts the handoff to the
			// other view.
			if (animation == mAnimations[0]) {
				mVisibleView.startAnimation(mAnimations[1]);
			}
			else if (animation == mAnimations[1]) {
				mVisibleView.startAnimation(mAnimations[2]);
				
				// show another image view
				mInvisibleView.setImageDrawable(getDrawable());
				mInvisibleView.startAnimation(mAnimations[0]);
				mInvisibleView.setVisibility(View.VISIBLE);
				
				// swap view
				ImageView v = mVisibleView;
				mVisibleView = mInvisibleView;
				mInvisibleView = v;
			}
			else {
				// Reached when the fade-out step ends; by then the view that faded out is
				// mInvisibleView, so this hides the old picture rather than the new one.
				mInvisibleView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}	
	}
}
