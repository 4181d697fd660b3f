/*
 * GLSurfaceView showing the map drawn by an IMapSurfaceRenderer, turning touches into changes on
 * the renderer's MapSurface and its IMapPerspective. Each touch first passes a listener that
 * tracks a two-finger SWIPE mode for tilting, then goes to the rotation, gesture and scale
 * detectors. A one-finger scroll pans, tilts or turns by the rotate setting; double tap and pinch
 * zoom through MapController, and a two-finger twist turns the map. As an Observer it queues map
 * objects' Runnables on the GL thread and handles string codes for the title progress bar and
 * redraws. setRenderer, setMapController and setProgressBar must be called before input or
 * notifications arrive, as the handlers use them without null checks.
 */
package org.normelia.views;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

import android.widget.ZoomButtonsController;

import org.normelia.IMapSurfaceRenderer;
import org.normelia.TitleProgressBar;
import org.normelia.objects.IMapPerspective;
import org.normelia.objects.LPoint;
import org.normelia.objects.MapPin;
import org.normelia.objects.MapSurface;
import org.normelia.objects.UpPerspective;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.POILabel;
import org.normelia.tracking.TrackObj;
import org.normelia.util.Helper;
import org.normelia.views.controllers.MapController;
import org.normelia.views.statistics.StatGroup;

public class NormeLiaView extends GLSurfaceView implements Observer, RotationGestureDetector.OnRotationGestureListener {

	private MapController mapController;
	private PointF pointStartSwipe = new PointF(0,0);
	private PointF pointStopSwipe = new PointF(0,0);
	/**
	 * Picks what a one-finger scroll does: 0 pans, 1 tilts through mA, 2 turns through mB; changed
	 * only by setRotate.
	 */
	private int rotate = 0; //0 mapCrt, 1 kat a ya mapy, 2 kat b z aktywway
	private  GestureDetector gestureDetector;
	/**
	 * mB and the touch bearing captured on ACTION_DOWN; in mode 2 the map turns by how far the
	 * bearing moved since then.
	 */
	private float startB, startBd;

	private IMapSurfaceRenderer renderer;
	// model
	private MapSurface mapSurface;
	private TitleProgressBar progressBar;
	private ZoomButtonsController mZoomController;
	private StatGroup statGroup;
	/**
	 * Zoom factor passed to MapController.zoom, which returns the value kept here, so pinches and
	 * double taps build on each other.
	 */
	private float mapZoom= 1.0f;
	private ScaleGestureDetector mScaleDetector;
	private RotationGestureDetector mRotationDetector;

	public void setMapController(MapController mapController) {
		this.mapController = mapController;
	}

	public MapController getMapController() {
		return mapController;
	}

	private static final String TAG = "NormeLiaView";

	/**
	 * Horizontal drift in pixels at or beyond which a two-finger move does not tilt.
	 */
	private final float TRESHOLD = 100.0f;
	private final int NONE = 0;
	private final int SWIPE =1;
	/**
	 * SWIPE while a second finger is down; onScroll then ignores one-finger movement.
	 */
	private int mode = NONE;
	
	/**
	 * Only the two-argument constructor, the one layout inflation uses, sets up the zoom buttons
	 * and detectors.
	 */
	public NormeLiaView(Context context) {
		super(context);
	}

	public NormeLiaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mZoomController = new ZoomButtonsController(this);
		mZoomController.setOnZoomListener(new MapViewZoomListener());
		setupGestureListener();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mRotationDetector = new RotationGestureDetector(this,this);
	}

	private void setupGestureListener() {	
		GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// bedzie dzialac na palec, potencjalnie potrzebne update render
				mapController.getSensorsManager().stopCheckCompassChangesTemporary();
				if( mode == SWIPE )
					return true;
				MapSurface mapSurface = renderer.getMapSurface();
				if( mapSurface == null )
					return true;
				IMapPerspective mapPersp = mapSurface.getMapPersp();
				if(rotate == 0)
				{
					LPoint o = new LPoint();					
					// Screen pixels are scaled by eye distance over 2*D_MED: if dEye equals
					// 2*D_MED, a 10 px scroll moves 10 units. Y is negated because screen y grows
					// downward, and the offset is turned by mB so dragging follows the screen
					// after the map rotates.
					o.x = 1.0f*distanceX *mapPersp.getdEye() /(UpPerspective.D_MED*2);
					o.y = -1.0f  * distanceY  * mapPersp.getdEye() /(UpPerspective.D_MED*2);
					o.z = 0;
					Helper.rotateOz(o, mapPersp.getmB());
					mapSurface.updateCurrentPoint(o.x, o.y);
					requestRender();
					return true;
				}
				if(rotate == 1 )
				{
					// Each scroll event tilts by distanceY/360, e.g. 36 px adds 0.1; unlike the
					// two-finger tilt, checkmA is not consulted here.
					mapPersp.setmA(mapPersp.getmA() + distanceY/360.0f);
					return true;
				}
				if(rotate==2)
				{


					// Rotation is absolute from the start of the touch: e.g. start mB 10 and a
					// bearing that moved from 40 to 55 give mB 25.
					float crtBd = mapPersp.getCrtBd(e2.getX(), e2.getY(), getWidth(), getHeight());
					mapPersp.setmB(startB +  crtBd - startBd );
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Log.d(TAG, "LongPress");	
			}
		};
		gestureDetector = new GestureDetector( getContext(), gestureListener );
		gestureDetector.setIsLongpressEnabled(false);


		gestureDetector.setOnDoubleTapListener( new GestureDetector.OnDoubleTapListener(){

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Each double tap scales the factor by 0.8, e.g. 1.0 becomes 0.8 before
				// MapController.zoom returns the value kept.
				mapZoom = mapController.zoom(mapZoom*0.8f);
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

		}		              
				);



		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every touch pauses compass-driven turning for a while.
				mapController.getSensorsManager().stopCheckCompassChangesTemporary();
				
				MapSurface mapSurface = renderer.getMapSurface();
				if( mapSurface == null )
					return true;
				IMapPerspective mapPersp = mapSurface.getMapPersp();
				
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// On first contact: full-screen flags are reapplied, the start values for mode
					// 2 are recorded and position updates pause.
					checkFullScreen();
					startB = mapPersp.getmB();
					startBd = mapPersp.getCrtBd(event.getX(0), event.getY(0), getWidth(), getHeight());
					mapSurface.suspendUpdatePositionTemporary();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = SWIPE;
					pointStartSwipe.set(event.getX(0), event.getY(0));
					break;
				case MotionEvent.ACTION_MOVE:
					if(mode==SWIPE)
					{
						pointStopSwipe.set(event.getX(0), event.getY(0));
						// Only near-vertical two-finger moves tilt. From (100,500) to (130,464), d
						// is 30, below 100, so mA rises by 36/360 = 0.1 if checkmA accepts it. The
						// start point is then reset so each move adds only its own step.
						float d = Math.abs(pointStartSwipe.x - pointStopSwipe.x);

						if(d < TRESHOLD )
						{
							float newValue = mapPersp.getmA()-(pointStopSwipe.y-pointStartSwipe.y)/360.0f;
							if(mapPersp.checkmA(newValue) )
								mapPersp.setmA(newValue);
							requestRender();
						}
						pointStartSwipe.set(event.getX(0), event.getY(0));
					}
					break;
				case MotionEvent.ACTION_UP:
					if(rotate == 0)
					{
						// On lift in pan mode the surface rechecks its position after the drag.
						mapSurface.checkPosition(false, false, true);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				default:
					break;
				}

				// Every event reaches all three detectors after the switch, so mode is already
				// updated when onScroll runs.
				mRotationDetector.onTouchEvent(event);
				gestureDetector.onTouchEvent(event);
				mScaleDetector.onTouchEvent(event);

				return true;
			}
		});
	}


	@Override
	public boolean OnRotation(RotationGestureDetector rotationDetector) {
		MapSurface mapSurface = renderer.getMapSurface();
		if( mapSurface == null )
			return true;
		IMapPerspective mapPersp = mapSurface.getMapPersp();
		// The detector's angle is subtracted from mB, so the map turns with the fingers each
		// event.
		mapPersp.setmB( mapPersp.getmB() - rotationDetector.getAngle() );
		requestRender();
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Spreading fingers gives a scale above 1 and shrinks the factor: 1.25 turns 1.0 into
			// 0.8, the same as one double tap.
			mapZoom /= detector.getScaleFactor();
			mapZoom = mapController.zoom(mapZoom);
			return true;
		}

	}

	public void setRenderer(IMapSurfaceRenderer renderer) {
		super.setRenderer(renderer);
		this.renderer = renderer;
		// The surface cached here is the one the MDR code redraws, while getModel asks the
		// renderer each time.
		this.mapSurface = renderer.getMapSurface();
	}

	public IMapSurfaceRenderer getRenderer() {
		return renderer;
	}

	public MapController getController() {
		return mapController;
	}

	public TitleProgressBar getProgressBar() {
		return progressBar;
	}

	public MapSurface getModel() {
		return renderer.getMapSurface();
	}

	public void setProgressBar(TitleProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	protected void onDetachedFromWindow() {
		mZoomController.setVisible(false);
		super.onDetachedFromWindow();

	}

	@Override
	public void update(Observable observable, Object data) {
		
	// Runnables from MapSurface, MapPin, POILabel and TrackObj go through queueEvent and run on
	// the GL thread. PBA shows and PBI hides the progress bar only for MapSurface; DOR and MDR are
	// acted on from any observable.
	if( observable instanceof MapSurface){
		if( data instanceof Runnable )
			queueEvent( (Runnable) data);

		if( (data instanceof String) && "PBA".equals(data))
				progressBar.setVisible(true);
		if( (data instanceof String) && "PBI".equals(data))
				progressBar.setVisible(false);

	}
	if( (data instanceof String) && "DOR".equals(data))
		requestRender();
	
	if( (data instanceof String) && "MDR".equals(data)){
		mapSurface.triggRedraw(false);	
		requestRender();
	}
		
	if( observable instanceof MapPin ){
		if( data instanceof Runnable )
			queueEvent((Runnable) data);
	}
	
	if( observable instanceof POILabel ){
		if( data instanceof Runnable )
			queueEvent((Runnable) data);
	}
	
	if( observable instanceof TrackObj ){
		if( data instanceof Runnable )
			queueEvent((Runnable) data);
	}
	
	}

	public void startTrackRec(){
		mapController.startTrackRec();
	}
	
	public void stopTrackRec(){
		mapController.stopTrackRec(true);
	}
	
	public void addPoi(){
		mapController.addPoi();
	}
	
	public void deleteLastPoi(){
		mapController.deleteLastPoi();
	}

	public StatGroup getStatGroup() {
		return statGroup;
	}

	public void setStatGroup(StatGroup statGroup) {
		this.statGroup = statGroup;
	}

	private class MapViewZoomListener implements ZoomButtonsController.OnZoomListener {

		@Override
		public void onVisibilityChanged(boolean visible) {
		}

		@Override
		public void onZoom(boolean zoomin) {
			if (zoomin) {
				getController().zoomIn();
			} else {				
				getController().zoomOut();
			}

		}
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	@Override
	public void requestRender() {
		// Exceptions from the base call are swallowed, so a render request never throws to its
		// caller.
		try{
		super.requestRender();
		}catch(Exception ex){}
	}

	public void checkFullScreen() {
		// Runs on every ACTION_DOWN; with the preference off the status and navigation bars are
		// shown again.
		if( Preferences.getInstance().getBoolean(Preferences.PREFS_FULL_SCREEN, false) ){
			this.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE |
	                SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
					View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
					View.SYSTEM_UI_FLAG_IMMERSIVE);
		}else{
			this.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
		}
	}
}
