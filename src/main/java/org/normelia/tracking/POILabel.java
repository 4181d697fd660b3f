/*
 * Renders a point-of-interest name as a textured rectangle standing above a map pin in an OpenGL
 * ES 2.0 scene. prepareLabel draws the text into a TextView and keeps its drawing cache as a
 * bitmap. It then builds two triangles in the vertical plane through the pin, rotated about the z
 * axis by the map perspective angle, along with texture coordinates and normals. drawES uploads
 * the bitmap as a texture on its first call, rebuilds the geometry when the angle changes, and
 * feeds the three buffers to the renderer's shader attributes.
 */
package org.normelia.tracking;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.view.View;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.normelia.MapSurfaceRendererES;
import org.normelia.objects.LPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.prefs.Preferences;
import org.normelia.util.Helper;
import org.normelia.util.VertexHelper;

public class POILabel extends Observable {

	// label width
	private static final int LB_WIDTH = 64;
	// height of one row in pixels
	private static final int ROW_HEIGHT = 16;
	private LPoint pinPoint;
	private String text;
	/**
	 * Perspective angle the current geometry was built for; drawES compares it with the live value
	 * to decide on a rebuild.
	 */
	private float alpha;
	private MapRenderContext context;
	private int nrVertices;
	/**
	 * Set to 6 and 2 by prepareLabel; drawES draws nrFaces * 3 vertices.
	 */
	private int nrFaces;
	private FloatBuffer texBuffer;
	// array of textures
	private int textures[];
	private boolean texLoaded = false;
	private FloatBuffer vertexBuffer;
	private int lbHeight;
	// width of the label in pixels
	private int lbWidth = LB_WIDTH;
	private Bitmap localBitmap;
	private MapSurfaceRendererES rendererES;
	private FloatBuffer normBuffer;

	public POILabel(MapRenderContext context, LPoint pinPoint, String text) {
		this.pinPoint = pinPoint;
		this.text = text;
		this.context = context;
		prepareLabel();
	}
	
	private void prepareLabel () {
		lbWidth = LB_WIDTH;
		TextView textView = new TextView(context.getContext());
		textView.setText(text);
		textView.setTextColor(Color.RED);
		textView.setTextSize(Preferences.getInstance().getLblFontSize());
		textView.setBackgroundColor(Color.LTGRAY);
		textView.setPadding(3, 0, 3, 3);
		textView.setDrawingCacheEnabled(true);
		textView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// Width is fixed at exactly 64 px. The height spec is the view's measured height, which is
		// 0 before any measure, and a MeasureSpec of 0 is UNSPECIFIED, so the text takes the
		// height it needs.
		textView.measure(View.MeasureSpec.makeMeasureSpec(lbWidth, View.MeasureSpec.EXACTLY), textView.getMeasuredHeight());
		lbHeight = textView.getMeasuredHeight();
		// Rounds up to whole rows of 16: a measured 37 gives 2 rows with remainder 5, so 3 rows or
		// 48 px; 32 stays 32.
		if (lbHeight % ROW_HEIGHT > 0) {
			lbHeight = ((lbHeight / ROW_HEIGHT) + 1) *  ROW_HEIGHT;
		}
		textView.layout(0, 0, textView.getMeasuredWidth(), lbHeight);
		localBitmap = textView.getDrawingCache();
		
		List<LPoint> lpoints = new ArrayList<LPoint>();
		LPoint origin = new LPoint();
		// The label is 64 wide and centered on the pin, so its left edge is at pin x - 32. It
		// starts 23 units above the pin's z and lies in the plane y = pin y until rotated.
		origin.x = pinPoint.x - lbWidth / 2;
		origin.y = pinPoint.y;
		origin.z = pinPoint.z + 20.0f + 3.0f;
		
		
		LPoint lPt;
		
		// First triangle: top-left, bottom-left, bottom-right. Each corner is rotated around the
		// pin by alpha, which setAlpha reads before the first rotation.
		lPt = new LPoint();
		lPt.x = origin.x;
		lPt.y = origin.y;
		lPt.z = origin.z + lbHeight;
		setAlpha();
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);
		
		lPt = new LPoint();
		lPt.x = origin.x;
		lPt.y = origin.y;
		lPt.z = origin.z;
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);
		
		lPt = new LPoint();
		lPt.x = origin.x + lbWidth;
		lPt.y = origin.y;
		lPt.z = origin.z;
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);

		// Second triangle: top-left, top-right, bottom-right; both triangles share the top-left to
		// bottom-right diagonal.
		lPt = new LPoint();
		lPt.x = origin.x;
		lPt.y = origin.y;
		lPt.z = origin.z + lbHeight;
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);
		
		lPt = new LPoint();
		lPt.x = origin.x + lbWidth;
		lPt.y = origin.y;
		lPt.z = origin.z + lbHeight;
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);
		
		lPt = new LPoint();
		lPt.x = origin.x + lbWidth;
		lPt.y = origin.y;
		lPt.z = origin.z;
		Helper.rotateOz(pinPoint, lPt, alpha);
		lpoints.add(lPt);

		
		
		nrVertices = lpoints.size();
		nrFaces = nrVertices / 3;
		
		// 3 floats of 4 bytes per vertex
		ByteBuffer vbb = ByteBuffer.allocateDirect(nrVertices * 12);
        vbb.order(ByteOrder.nativeOrder()); 
        vertexBuffer = vbb.asFloatBuffer(); 
		
		for (LPoint pt:lpoints) {
			vertexBuffer.put(pt.x);
			vertexBuffer.put(pt.y);
			vertexBuffer.put(pt.z);
		}
		((Buffer) vertexBuffer).position(0);
		
		// 2 floats of 4 bytes per vertex
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(nrVertices * 8);
		byteBuf.order(ByteOrder.nativeOrder());
		texBuffer = byteBuf.asFloatBuffer();
		
        // Texture coordinates follow the vertex order, with v = 0 at the label's top edge so the
        // bitmap's first row appears on top: (0,0), (0,1), (1,1), then (0,0), (1,0), (1,1).
        texBuffer.put(0.0f);
        texBuffer.put(0.0f);
         
        texBuffer.put(0.0f);
        texBuffer.put(1.0f);
        
        texBuffer.put(1.0f);
        texBuffer.put(1.0f);
        
        texBuffer.put(0.0f);
        texBuffer.put(0.0f);
        
        texBuffer.put(1.0f);
        texBuffer.put(0.0f);
        
        texBuffer.put(1.0f);
        texBuffer.put(1.0f);
                    
        ((Buffer) texBuffer).position(0);
                
        normBuffer  = VertexHelper.calculateNormVertexBuffer(vertexBuffer);
                                
	}

	
	private void setAlpha() {
		alpha = context.getMapModel().getMapSurface().getMapPersp().getmB();
	}


	public void drawES() {
		
		// Uploaded once; texLoaded stays true, so rebuilds after an angle change keep the same
		// texture.
		if (!texLoaded) {
			textures = Helper.glBindTextureES(localBitmap);
			texLoaded = true;
		}
	
		// Rebuilds the quad when the perspective angle differs from the one it was built with.
		if (context.getMapModel().getMapSurface().getMapPersp().getmB() != alpha) {
			prepareLabel();
		}
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		
		// Draws nothing without geometry or without a texture id from the upload.
		if (vertexBuffer == null || textures == null || textures.length <= 0) {
			return;
		}
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		
		if (rendererES == null) {
			rendererES = (MapSurfaceRendererES) context.getMapView().getRenderer();
		}
		((Buffer) vertexBuffer).position(0);
		
        GLES20.glUniform1f(rendererES.getBrightnessHandle(), 0.0f);
        GLES20.glUniform1f(rendererES.getContrastHandle(), 1.0f);
        
        int maPositionHandle = rendererES.getMaPositionHandle();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        Helper.checkGlError("glEnableVertexAttribArray maPositionHandle");
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        Helper.checkGlError("glVertexAttribPointer aPosition");
        
        // Bind texture coordinates data
        
        int maTextureHandle = rendererES.getMaTextureHandle();
        
        GLES20.glEnableVertexAttribArray(maTextureHandle);
        Helper.checkGlError("glEnableVertexAttribArray textureCoord");
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        Helper.checkGlError("glVertexAttribPointer maTextureHandle");
        
        int aNormalHandle = rendererES.getaNormalHandle();
        GLES20.glEnableVertexAttribArray(aNormalHandle);
        Helper.checkGlError("glEnableVertexAttribArray aNormalHandle");
        GLES20.glVertexAttribPointer(aNormalHandle, 3, GLES20.GL_FLOAT, false, 0, normBuffer);
        Helper.checkGlError("glVertexAttribPointer aNormal");
        
        // nrFaces * 3 is 6, covering both triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nrFaces * 3);

        Helper.checkGlError("glDrawArrays");
	}

	@Override
	public boolean hasChanged() {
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
