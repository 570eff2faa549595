package com.zalrano.mani.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zalrano.mani.R;

/**
 * QR code scanner: shows the camera preview and decodes its frames; the first text decoded is
 * returned as the extra "result" with RESULT_OK. Back cancels.
 */
public class XCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Stays null while paused; onPause releases the camera and resets this, and surfaceCreated
	 * tests it before starting the preview.
	 */
	private Camera mCamera = null;
	private SurfaceHolder mHolder;
	private boolean mHasSurface = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mHolder = ((SurfaceView) findViewById(R.id.previewView)).getHolder();
		mHolder.addCallback(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() throws when the camera is busy, and returns null with no back camera,
			// which makes the next line throw. Either way the activity closes with no result set,
			// which the caller sees as cancelled.
			mCamera = Camera.open();
			// One frame at a time: the callback is set again after each frame with no code.
			mCamera.setOneShotPreviewCallback(this);
			// The surface may already exist when resuming; if not, surfaceCreated starts the
			// preview once it arrives.
			if (mHasSurface) startPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		if (mCamera != null) {
			// Clears the pending one-shot callback so no frame is delivered for a camera that is
			// being released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}
	
	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		// Whichever of onResume and surfaceCreated comes second starts the preview.
		if (mCamera != null) startPreview();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width*height bytes of an NV21 frame are its luminance.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			// The one-shot callback is not set again after a decode, so this is the last frame
			// handled.
			finish();
		} catch (ReaderException e) {
			// ReaderException covers not found, checksum and format failures alike, so each of
			// them just waits for the next frame.
			camera.setOneShotPreviewCallback(this);
		}
	}
}
