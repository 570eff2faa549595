/*
 * Shows an advert screen with a countdown label, then opens XMainActivity and closes itself when a
 * five-second timer ends. The timer is kept in a field so that onDestroy can cancel it.
 */
package com.zalrano.mani.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrano.mani.R;

public class XAdvertActivity extends Activity {
    /**
     * Seconds shown on the label. It starts at 5 to match the 5000 ms timer and is decremented
     * before each tick's text is built.
     */
    private int mCountDown = 5;
    private TextView mAdvert;
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
        this.mAdvert = (TextView) findViewById(R.id.advertText);
        showTime();
    }

    private void showTime() {
        this.mAdvert.setText("广告页计时: " + this.mCountDown);
        this.mTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                XAdvertActivity.this.mAdvert.setText("广告页计时: " + --XAdvertActivity.this.mCountDown);
            }

            @Override
            public void onFinish() {
                Intent intent = new Intent();
                intent.setClass(XAdvertActivity.this, XMainActivity.class);
                XAdvertActivity.this.startActivity(intent);
                XAdvertActivity.this.finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops onFinish from starting XMainActivity after this screen has already
        // been destroyed, for example when the user leaves early.
        this.mTimer.cancel();
        super.onDestroy();
    }
}
