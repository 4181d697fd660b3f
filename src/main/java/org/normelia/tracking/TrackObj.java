/*
 * Holds one track as a list of GPoints and draws it either as a path on an Android Canvas or as an
 * OpenGL ES 2.0 line strip from a vertex buffer. Points come from coordinate text parsed by
 * fillTrackData, or are added one at a time. prepareRenderingData must run before drawFL, because
 * it fills the vertex buffer relative to the render context's upper-left tile; drawES needs a
 * CanvasContext set first. Observers are notified on every notifyObservers call, and equality
 * rests on the track name alone.
 */
package org.normelia.tracking;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;

import org.normelia.MapSurfaceRendererES;
import org.normelia.objects.CanvasContext;
import org.normelia.objects.GPoint;
import org.normelia.objects.IMapObj;
import org.normelia.objects.MapRenderContext;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;

public class TrackObj extends Observable implements IMapObj{
	private static final String TAG_LOG = "TrackObj";
	
	public static final String TYPE_TRACK = "track";
	public static final String TYPE_TRACK_REC = "track_rec";
	public static final String TYPE_TRACK_BLD = "track_bld";
	
	private String trackName;
	private List<GPoint> trackPoints = Collections.synchronizedList(new ArrayList<GPoint>());
	/**
	 * Coordinate text collected by addStrTrackPoints until fillTrackData parses it and empties it.
	 */
	private StringBuilder strTrackPointsBuff = new StringBuilder();
	
	/**
	 * track type: saved, recorded or built
	 */
	private String type;
	private float length;
	private Paint trackPaint;
	private MapRenderContext renderCtx;
	private MapSurfaceRendererES rendererES;
	private CanvasContext canvasContext;
	private boolean dataPrepared = false;
	private FloatBuffer vertexBuffer;
	private int lastPosIndex;
	
	public TrackObj(String trackName, String type){
		this.trackName = trackName;
		this.type = type;
		
		trackPaint = new Paint();
		updateTrackAttributes();
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPoints = Collections.synchronizedList(new ArrayList<GPoint>());		
	}

	public void updateTrackAttributes(){
		trackPaint.setStrokeWidth(Preferences.getInstance().getTrackThickness());
		trackPaint.setColor(Helper.getTrackColor(type));
	}
	
	public void addStrTrackPoints(String strTrackPoints){
		// Chunks are joined exactly as given, so callers must keep a space or newline between
		// points that fall in different chunks.
		strTrackPointsBuff.append(strTrackPoints);
	}
	
	public void fillTrackData(){
		if (strTrackPointsBuff==null || strTrackPointsBuff.length()==0){
			return;
		}
		// The points are put into a new list, so a list obtained earlier from getTrackPoints does
		// not receive them.
		trackPoints = Collections.synchronizedList(new ArrayList<GPoint>());
		// Points are separated by spaces or newlines, each written as lon,lat,alt; for example
		// "10.5,47.2,300\n10.6,47.3,310" yields two points. Tokens without exactly three fields,
		// or with a non-numeric field, are logged and skipped.
		String strTokens [] = strTrackPointsBuff.toString().trim().replaceAll("\n", " ").split(" ");
		
		for (String strToken : strTokens){
			StringTokenizer coordinatesToken = new StringTokenizer(strToken,",");
			if (coordinatesToken.countTokens()!=3){
				Log.d(TAG_LOG, "Found invalid token for track "+trackName+" : "+strToken);
				continue;
			}
			String strLon = (String) coordinatesToken.nextElement();
			String strLat = (String) coordinatesToken.nextElement();
			String strAlt = (String) coordinatesToken.nextElement();
			try {
				float lng = Float.parseFloat(strLon);
				float lat = Float.parseFloat(strLat);
				float alt = Float.parseFloat(strAlt);
				GPoint gPoint = new GPoint(lng, lat, alt);
				trackPoints.add(gPoint);
			} catch (NumberFormatException e){
				Log.d(TAG_LOG, "Found invalid token for track "+trackName+" : "+strToken);
				Log.d(TAG_LOG, "Got exception: ", e);
				continue;
			}
		}
		
		if (strTrackPointsBuff.length()>0){
			// Emptying the buffer makes a repeated call return early and keep the points already
			// parsed.
			strTrackPointsBuff.delete(0, strTrackPointsBuff.length());
		}
	}
	
	private void fillBuffers(){
		
		// Each point needs three floats of four bytes, stored in native order for OpenGL, so 10
		// points take 120 bytes.
		ByteBuffer bb = ByteBuffer.allocateDirect(trackPoints.size()*3*4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		
		int tileSize = TileSystem.getTileSize();
		Point upperLeftCoordinates = renderCtx.getUpperLeft();
		
		for (GPoint gPoint : trackPoints){
			// Coordinates become pixels relative to the upper-left tile, shifted by three tiles,
			// with y flipped. With tileSize 256, upper-left (10,20) and a point at (2900,5300): x
			// = 340 gives 340-768 = -428, and y = 180 gives -180+768 = 588.
			float x = gPoint.getxCoord()-upperLeftCoordinates.x*tileSize;
			float y = gPoint.getyCoord()-upperLeftCoordinates.y*tileSize;
			vertexBuffer.put(x - 3*tileSize);
			vertexBuffer.put(-y+3*tileSize);
			vertexBuffer.put(Helper.getPjElevation(gPoint.getElevation(), renderCtx.getdRef()));
		}
		((Buffer) vertexBuffer).position(0);
		dataPrepared = true;
	}
	
	public void addTrackPoint(GPoint trackPoint){
		trackPoints.add(trackPoint);
	}
	
	public void addTrackPoint(int lastMapRefrPointNo, GPoint trackPoint){
		trackPoints.add(trackPoint);
	}
	
	public List<GPoint> getTrackPoints(){
		return trackPoints;
	}
	
	public String getTrackName(){
		return trackName;
	}
	
	public void setTrackName(String trackName){
		this.trackName = trackName;
	}
	
	@Override
	public void drawES() {
		if (trackPoints==null || trackPoints.size()==0 || canvasContext==null){
			return;
		}

		// Color and dash style are read on every draw, so preference changes apply at once; any
		// non-default style draws 2 px on and 5 px off.
		trackPaint.setColor(Helper.getTrackColor(type));
		
		if (!Preferences.getInstance().getTrackStyle().equals(Preferences.PREFS_TRACK_STYLE_DEFAULT)){
			trackPaint.setPathEffect(new DashPathEffect(new float[]{2,5}, 0));
		} else {
			trackPaint.setPathEffect(null);
		}
			
		Path path = new Path();
		GPoint gPointPrev = null;
		GPoint gPointLUpPoint = canvasContext.getLeftUpPoint();
		for (GPoint gPointCurrent : trackPoints)
		{
			// The first point starts the path and each later point adds a segment, all relative to
			// the canvas's left-up point.
			if (gPointPrev==null){
				path.moveTo((gPointCurrent.getxCoord() - gPointLUpPoint.getxCoord()),(gPointCurrent.getyCoord() - gPointLUpPoint.getyCoord()));
				gPointPrev = gPointCurrent;
				continue;
			}
			path.lineTo((gPointCurrent.getxCoord() - gPointLUpPoint.getxCoord()),(gPointCurrent.getyCoord() - gPointLUpPoint.getyCoord()));
		}
		
		canvasContext.getCanvas().drawPath(path,trackPaint);
	}
	
	public void drawFL() {
		// Draws nothing until prepareRenderingData has filled the buffer.
		if (!dataPrepared || trackPoints==null || trackPoints.size()==0){
			return;
		}
		
		rendererES = (MapSurfaceRendererES) renderCtx.getMapView().getRenderer(); 
		
		// bind the polygon texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			
		int[] polygonTextures = renderCtx.getPoiPinTexture();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, polygonTextures[0]);
			
		int mPositionHandle = rendererES.getMaPositionHandle();
		
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		Helper.checkGlError("glEnableVertexAttribArray maPositionHandle");
		
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		Helper.checkGlError("glVertexAttribPointer aPosition");
		
		// The GL line width is twice the stroke width used on the Canvas.
		GLES20.glLineWidth(Preferences.getInstance().getTrackThickness()*2);
		GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, trackPoints.size());
		Helper.checkGlError("glDrawArrays");
	}

	@Override
	public void clear() {
		if (trackPoints!=null){
			// Clears while holding the list's lock, the same lock used when the list is iterated.
			synchronized (trackPoints) {
				trackPoints.clear();				
			}
		}
	}

	public void setRenderContext(MapRenderContext renderCtx) {
		this.renderCtx = renderCtx;
	}

	@Override
	public String toString() {
		return "TrackObj [trackName=" + trackName + "]";
	}

	public void setTrackPoints(List<GPoint> newTrackPoints) {
		// The given list is stored as it is, not copied.
		this.trackPoints = newTrackPoints;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void prepareRenderingData(MapRenderContext renderCtx, MapTileSrf mapTileSrf) {
		this.renderCtx = renderCtx;
		fillBuffers();
	}

	public float getLength() {
		return length;
	}
	
	public void setLength(float length) {
		this.length = length;
	}

	/**
	 * Adds the distance between the last two track points to the length
	 */
	public void updateLength(){
		// Adds only the last segment, so it has to run once after each appended point. Example:
		// calls after adding the second and third points sum both segments.
		int trackPointsSize = trackPoints.size();
		if (trackPointsSize<=1){
			return;
		}
		length+=Helper.getDistance(trackPoints.get(trackPointsSize-1), trackPoints.get(trackPointsSize-2));
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCanvasContext(CanvasContext canvasContext){
		this.canvasContext = canvasContext;
	}

	public int getLastPosIndex() {
		return lastPosIndex;
	}
	public void setLastPosIndex(int lastPosIndex) {
		this.lastPosIndex = lastPosIndex;
	}

	@Override
	public int hashCode() {
		// Hash and equals use only the track name, so two tracks with the same name are equal, and
		// a null name equals only another null name.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((trackName == null) ? 0 : trackName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrackObj other = (TrackObj) obj;
		if (trackName == null) {
			if (other.trackName != null)
				return false;
		} else if (!trackName.equals(other.trackName))
			return false;
		return true;
	}

	@Override
	public String getName() {
		return trackName;
	}

	@Override
	public boolean hasChanged(){
		// Always reports a change, whatever setChanged or clearChanged did.
		return true;
	}

	/**
	 * Observable delivers only after setChanged (the JDK tests its private flag, not hasChanged),
	 * so every notification marks the change first.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}
	
}
