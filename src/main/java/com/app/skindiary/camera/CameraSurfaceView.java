package com.app.skindiary.camera;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Preview surface that also handles touch. One finger starts focusing at the touch point, two
 * fingers pinch-zoom, and it shows and hides the focus indicator.
 */
public class CameraSurfaceView extends SurfaceView implements CameraFocusListener{

	private static final String TAG = "CameraSurfaceView";
	public static double RATIO = 0.75d;
	private CameraActivity activity;

	private ImageView mIVIndicator;
	private Handler hideHandler = new Handler();

	public CameraSurfaceView(Context context) {
		super(context);
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public void setCameraActivity(CameraActivity activity) {
		this.activity = activity;
	}

	/**
	 * Must be set before any focus callback. Its layout params must be
	 * RelativeLayout.LayoutParams.
	 */
	public void setIVIndicator(ImageView IVIndicator) {
		this.mIVIndicator = IVIndicator;
		Log.d("tag", "setIVIndicator:"+mIVIndicator.getWidth()+" "+mIVIndicator.getHeight());
	}

	@Override
	public void onFocusBegin(float x, float y) {
		// A hide still pending from the last focus would hide the indicator of this one.
		hideHandler.removeCallbacksAndMessages(null);
		mIVIndicator.setVisibility(View.VISIBLE);
		Log.d("tag", "oFocusBegin:"+x+"  "+y+"  "+mIVIndicator.getWidth()+" "+mIVIndicator.getHeight());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mIVIndicator.getLayoutParams();
		lp.topMargin = (int)y;
		lp.leftMargin = (int)x;
		mIVIndicator.setLayoutParams(lp);
		Log.d("tag", "oFocusBegin:"+x+"  "+y+"  "+mIVIndicator.getX()+" "+mIVIndicator.getY());


		mIVIndicator.setAlpha(1f);
	}

	@Override
	public void onFocusEnd() {
		Log.d("tag", "onFocusEnd:");
		// The indicator stays visible for one second after focusing ends.
		hideHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIVIndicator.setAlpha(0f);
				mIVIndicator.setVisibility(View.INVISIBLE);
			}
		},1000);
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every single-finger event, including move and up, starts a new focus.
		if (event.getPointerCount() == 1) {
			activity.startFocus(event.getX(), event.getY());
		} else {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDist = getFingerSpacing(event);
					break;
				case MotionEvent.ACTION_MOVE:

					float newDist = getFingerSpacing(event);
					// Zooming in needs the finger spacing to grow by more than 30 px since the
					// last zoom step, but any shrink below it zooms out.
					if (newDist > oldDist + 30f) {
						handleZoom(true);
						oldDist = newDist;
					} else if (newDist < oldDist) {
						handleZoom(false);
						oldDist = newDist;
					}
					break;
			}
		}
		return true;
	}

	private void handleZoom(boolean isZoomIn) {
		activity.handleZoom(isZoomIn);
	}

	/**
	 * Reset on each second-finger down and on each zoom step, so a move compares against the
	 * spacing at the last of those.
	 */
	private float oldDist = 1f;


	private static float getFingerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
