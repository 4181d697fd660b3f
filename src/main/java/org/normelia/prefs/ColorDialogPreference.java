/*
 * Provides a preference whose dialog shows a colour ring, where touching the view picks a colour
 * by angle and OK persists it as an int. The outer mColor is shared by both classes.
 * onPrepareDialogBuilder seeds it through the picker's constructor from the stored value, touches
 * overwrite it, and onDialogClosed writes it on a positive result. The stored value is read
 * through the Preferences singleton, so that singleton must be initialised before the dialog
 * opens.
 */
package org.normelia.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorDialogPreference extends DialogPreference {
	/**
	 * Colour chosen in the current dialog, shared with the picker view because ColorPickerView is
	 * a non-static inner class; a value of 0 here means nothing is persisted on OK.
	 */
	private int mColor = 0;
	private OnColorChangedListener dialogColorChangedListener = null;

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }    
    
    private class ColorPickerView extends View {

    	private Paint mPaint = null;
    	private Paint mCenterPaint = null;
    	
        private static final int CENTER_X = 100;
        private static final int CENTER_Y = 100;
    	private static final int CENTER_RADIUS = 32;
    	private boolean trackingCenter = false;	   
    	
    	/**
    	 * Seven stops with red at both ends, so the sweep gradient closes without a seam and
    	 * interpColor's last segment ends where the first begins.
    	 */
    	private final int[] mColors = {0xFFFF0000,0xFFFF00FF, // Rosu - magenta - albastru
    			0xFF0000FF,0xFF00FFFF,                        // albastru - cyan - verde
    			0xFF00FF00,0xFFFFFF00,                          // verde - galben 
    			0xFFFF0000                                     // galben - Rosu          			 
    	};
    	
		ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
            // The stored colour is the one shown, and kept on OK, until the ring is touched.
            mColor = color;
        }
		 @Override 
		 protected void onDraw(Canvas canvas) {
			 // Paints are rebuilt on every draw, so the centre disc always shows the latest
			 // mColor, including a value set by a touch just before invalidate().
			 mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			 mPaint.setShader(new SweepGradient(0, 0, mColors, null)); 
			 mPaint.setStyle(Paint.Style.STROKE); 
			 mPaint.setStrokeWidth(CENTER_RADIUS); 
			 
			 mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
			 mCenterPaint.setColor(mColor); 
			 mCenterPaint.setStrokeWidth(5); 
             
			 int centerX = this.getWidth() / 2;
			 int centerY = this.getHeight() / 2; 
			 
			 // Ring radius is a fifth of the view width, using integer division, and the ring is
			 // centred in the view; with the 32-pixel stroke it spans r-16 to r+16 from the
			 // centre. Example: a view 500 pixels wide gives r = 100.
			 float r = this.getWidth() / 5; 
			 canvas.translate(centerX , centerY); 
			 RectF oval = new RectF( -r , -r , r , r );
			 canvas.drawOval( oval,mPaint);
			 canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint); 
			 
			 if (trackingCenter) { 
				 int c = mCenterPaint.getColor(); 
				 mCenterPaint.setStyle(Paint.Style.STROKE); 
				 
				 mCenterPaint.setAlpha(0x80); 
				 canvas.drawCircle(0, 0, 
				 CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint); 
				 mCenterPaint.setStyle(Paint.Style.FILL); mCenterPaint.setColor(c); 
			 } 
		} 

		/**
		 * Linear blend of one colour channel: p = 0 gives s and p = 1 gives d.
		 */
		private int ave(int s, int d, float p) { 
			return s + java.lang.Math.round(p * (d - s)); 
		} 
	
	private int interpColor(int colors[], float unit) { 
		// Out-of-range input is clamped here, so the i+1 index below never runs past the array.
		if (unit <= 0) { return colors[0]; } 
		if (unit >= 1) { return colors[colors.length - 1]; } 
		
		// Scales unit over the colors.length-1 segments between stops, so i picks the segment and
		// p becomes the fraction within it. Example: unit 0.25 over seven stops gives p = 1.5, so
		// i = 1 and p = 0.5, blending magenta with blue to argb(255, 128, 0, 255), since
		// round(-127.5) is -127.
		float p = unit * (colors.length - 1); 
		int i = (int)p; p -= i; 
		
		int c0 = colors[i]; 
		int c1 = colors[i+1]; 
		int a = ave(Color.alpha(c0), Color.alpha(c1), p); 
		int r = ave(Color.red(c0), Color.red(c1), p); 
		int g = ave(Color.green(c0), Color.green(c1), p); 
		int b = ave(Color.blue(c0), Color.blue(c1), p); 
	
	return Color.argb(a, r, g, b); 
	} 

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		// Coordinates are taken relative to the view centre, the same origin that onDraw
		// translates to.
		float x = event.getX() - this.getWidth()/2;
		float y = event.getY() - this.getHeight()/2; 
		float angle;

		// Only down and move events update the colour. The distance from the centre is not
		// checked, so any point in the view picks the colour at its angle.
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN: 
		case MotionEvent.ACTION_MOVE: 
			angle = (float)java.lang.Math.atan2(y, x); 
			// need to turn angle [-PI ... PI] into unit [0....1] 
			float unit = (float)(angle / (2 * Math.PI)); 
			// Angles in the upper half are negative; adding 1 maps -PI..0 onto 0.5..1. For
			// example, straight above (-PI/2) becomes 0.75.
			if (unit < 0) { unit += 1; } 
			mCenterPaint.setColor(interpColor(mColors, unit)); 
			mColor = mCenterPaint.getColor();
			invalidate(); 
			break; 
	} 
		// Returning true for every action keeps the view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true; 
	} 
	
	} 
	
	
	public ColorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
    /**
     * The picker starts from the stored colour, so a dialog closed with OK before any touch keeps
     * the stored value; a colour of 0 is never persisted.
     */
    protected void onDialogClosed(boolean positiveResult) {
    	if(positiveResult) {
    		if (mColor!=0)persistInt(mColor);
    	}

        super.onDialogClosed(positiveResult);
    }
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	dialogColorChangedListener = new OnColorChangedListener()  {
    		public void colorChanged(int color) {
    			mColor = color;
    		}
    	};
    	// Seeds the picker from the value stored under this preference's key, defaulting to opaque
    	// blue. getInstance() returns the singleton without creating it, so Preferences.init must
    	// already have run.
    	int storedColor = Preferences.getInstance().getInt(getKey(), 0xFF0000FF);
    	builder.setView(new ColorPickerView(this.getContext(), this.dialogColorChangedListener , storedColor));
    	
    	super.onPrepareDialogBuilder(builder);
    }       
}
