/*
 * Fills the screen with one colour at full brightness and lets the user change that colour by
 * dragging. The launching intent supplies the starting colour and an optional spacer height. The
 * colour is held as HSV in currentColorHsv: horizontal drag position sets hue, vertical position
 * sets saturation, and value stays at 1. Every touch passes through dispatchTouchEvent to the
 * gesture detector, each accepted scroll repaints the layout and spacer, and onStop saves the
 * colour under "screencol".
 */
package com.ixdalio.flashlight;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

public class ScreenLightActivity extends Activity{
	private LinearLayout		mSpacer;
	private int mHeight;
	private int mWidth;
	private GestureDetector mGestureDetector;
	private boolean mSoundOn;
	private MediaPlayer mp_clickOFF;
	private long mTimeDownPress;
	private RelativeLayout mLayout;
	/**
	 * Hue is in degrees from 0 to 360, saturation and value from 0 to 1; the setters write it and
	 * getColor reads it.
	 */
	final float[] currentColorHsv = new float[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_light);
		int col = getIntent().getIntExtra("col", Color.WHITE);
		// -1 means no height was given, and the spacer keeps its layout size.
		int adsHeight = getIntent().getIntExtra("adheight", -1);
		mSpacer = (LinearLayout) findViewById(R.id.spacer);
		if(adsHeight!=-1)	mSpacer.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, adsHeight));

		mLayout = (RelativeLayout) findViewById(R.id.LayoutScreenLight);
		mLayout.setBackgroundColor(col);
		mSpacer.setBackgroundColor(col);

		try{mp_clickOFF = MediaPlayer.create(this, R.raw.click_off);}catch (Exception e){};
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSoundOn = prefs.getBoolean("sound", true);

		try{
			WindowManager.LayoutParams params = getWindow().getAttributes();   
			// 1f asks for full brightness for this window only.
			params.screenBrightness = 1f;
			getWindow().setAttributes(params);
		}catch (Exception e){}

		ImageView btn = (ImageView) findViewById(R.id.ivBtonOffScreen);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSoundOn){
					try{mp_clickOFF.start();}catch (Exception e){};
				}
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		// Set up front so the caller sees RESULT_OK however the screen is closed.
		setResult(Activity.RESULT_OK);
		
		setSat(1.0f);
		setVal(1.0f);
		
		
		// Hue and saturation come from the start colour, and value is forced to 1, so dragging
		// works from the full-value version of that colour.
		Color.RGBToHSV(Color.red(col),Color.green(col),Color.blue(col),currentColorHsv);
		currentColorHsv[2] = 1.0f;
		mGestureDetector	=	new GestureDetector(mScrollHandler);
	}
	@Override
	public void onStop(){
		super.onStop();

		try{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// commit writes synchronously; a failure is ignored.
			prefs.edit().putInt("screencol", getColor()).commit();
		}catch (Exception e){
		}
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mp_clickOFF!=null)	mp_clickOFF.release();
	}

	final GestureDetector.SimpleOnGestureListener mScrollHandler	=	new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean	onDown(final MotionEvent e)	{
			mTimeDownPress	=	System.currentTimeMillis();
			return false;
		}

		@Override
		public boolean	onScroll(final MotionEvent	e1,	final	MotionEvent	e2,final	float	distanceX,final	float	distanceY)	{
			// Sizes are read on the first scroll, since they are zero until layout, and are then
			// kept.
			if((mHeight==0) || (mWidth==0)){
				mHeight	=	mLayout.getMeasuredHeight();
				mWidth	=	mLayout.getMeasuredWidth();
			}
			// Scrolls within 300 ms of the down press are ignored, so a quick swipe does not
			// change the colour.
			if(System.currentTimeMillis()-mTimeDownPress < 300)	return false;

			float	y	=	e2.getY();

			if(y<0f)	y=0f;
			if(y>mHeight)	y=mHeight-0.001f;
			// Saturation is y divided by height, and values under 0.02 snap to 0. With height 800,
			// y=400 gives 0.5 and y=10 gives 0.0125, which becomes 0.
			float	sat	=	(1f/mHeight)*y;
			if(sat<0.02f)	sat = 0;
			setSat(sat);

			float	x	=	e2.getX();
			if(x<0f)	x=0f;
			if(x>mWidth)	x=mWidth-0.001f;
			// Hue falls from 360 at the left edge to near 0 at the right, with 360 mapped to 0.
			// With width 480, x=120 gives 270 and x=0 gives 0.
			float	hue	=	360f-((360f/mWidth)*x);
			if(hue==360)	hue=0f;

			setHue(hue);

			mLayout.setBackgroundColor(getColor());
			mSpacer.setBackgroundColor(getColor());
			return	false;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		// Super runs first so the off button still receives clicks; before onCreate sets the
		// detector, false is returned.
		return mGestureDetector==null? false : mGestureDetector.onTouchEvent(ev);
	}

	private	void	setHue(final	float	hue)	{
		currentColorHsv[0]	=	hue;
	}

	private	void	setSat(final	float	s)	{
		currentColorHsv[1]	=	s;
	}
	private	void	setVal(final	float	val)	{
		currentColorHsv[2]	=	val;
	}
	private	int	getColor()	{
		return	Color.HSVToColor(currentColorHsv);
	}
}
