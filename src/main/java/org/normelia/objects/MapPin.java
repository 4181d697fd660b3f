package org.normelia.objects;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.normelia.MapSurfaceRendererES;
import org.normelia.prefs.Preferences;
import org.normelia.util.Helper;
import org.normelia.util.VertexHelper;

/**
 * Map Pin to mark locations on the map
 */
public class MapPin extends Observable
{
    /**
     * The pin top is a square from -L to +L around the point, raised by H; the tip is the point
     * itself.
     */
    private static final int L = 5;
    public static final int H = 20;
    public static final String TYPE_POI = "poi";

    private int l = L;
    private int h = H;

    private FloatBuffer	mFVertexBuffer;  // (x,y,z) vertices coordinates buffer

    private FloatBuffer mTexBuffer; // (u,w) mapping coordinates for the texture(s) buffer
    private FloatBuffer mNormBuffer; // normals
    private int nrFaces; // number of 3d faces
    private int nrVertices; // number of vertices of the pin
    private MapRenderContext context;
    private String type;
    private MapSurfaceRendererES rendererES;

    /**
     * Construct a new Map Pin
     * @param mapRenderContext
     * @param p
     */
    public MapPin(MapRenderContext mapRenderContext, LPoint p) {
        this(mapRenderContext, p, null);
    }

    /**
     * Construct a new Map Pin of specific type
     * @param mapRenderContext
     * @param p
     * @param type
     */
    public MapPin(MapRenderContext mapRenderContext, LPoint p, String type) {
        this.context = mapRenderContext;
        this.type = type;
        // POI pins are smaller: an 8x8 top at height 17 instead of 10x10 at height 20.
        if(TYPE_POI.equals(type)){ // adjust pin dimensions
            this.l = 4;
            this.h = 17;
        }
        fillBuffers(p);
    }

    /**
     * Returns 18 points for 6 triangles: four sides, each running from the tip to two top corners,
     * then two triangles covering the square top. The count and order must match nrVertices and
     * the per-triangle texture coordinates.
     */
    private List<LPoint> calculatePos(LPoint p){
        List<LPoint> pcl = new ArrayList<LPoint>();
        pcl.add( p );
        LPoint pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );

        pcl.add( p );
        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pcl.add( p );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );
        pcl.add( p );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );

        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );

        pc = new LPoint();
        pc.x = p.x-l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y+l;
        pc.z = p.z+h;
        pcl.add( pc );
        pc = new LPoint();
        pc.x = p.x+l;
        pc.y = p.y-l;
        pc.z = p.z+h;
        pcl.add( pc );

        return pcl;
    }

    /**
	 * fill buffers
     * @param p the center point of the pin
	 */
	private void fillBuffers(LPoint p)
	{
        // total number of vertices (6 triangles)
        nrVertices = 18;
        // 18 vertices / 3 = 6 faces.
        nrFaces = nrVertices / 3; // 3 vertices per triangle face
	    // 18 vertices * 3 floats * 4 bytes = 216 bytes. The direct buffer uses native byte order
	    // so GL can read it.
	    ByteBuffer vbb = ByteBuffer.allocateDirect(nrVertices*3*4);
 		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();
        // The vertices must be filled before the normals are computed from them below.
        moveTo(p);

	    // The texture buffer
	    ByteBuffer tbb = ByteBuffer.allocateDirect(nrVertices*2*4);
	    tbb.order(ByteOrder.nativeOrder());
	    mTexBuffer = tbb.asFloatBuffer();

        // fill in texture coordinates
        for(int i = 0; i < 6; i++ ){
            mTexBuffer.put(0.0f);
            mTexBuffer.put(0.0f);
            mTexBuffer.put(1.0f);
            mTexBuffer.put(0.0f);
            mTexBuffer.put(1.0f);
            mTexBuffer.put(1.0f);
        }

        // Rewinds the buffer so GL reads it from the start.
        mTexBuffer.position(0);
	 
	    // The normals buffer
        mNormBuffer = VertexHelper.calculateNormVertexBuffer(mFVertexBuffer);
	}

    /**
     * Rewrites all 18 vertices around p. clear() resets the write position and position(0) rewinds
     * for drawing.
     */
    public void moveTo(LPoint p){
        List<LPoint> pcl = calculatePos(p);
        mFVertexBuffer.clear();
        for(LPoint pc:pcl){
            mFVertexBuffer.put(pc.x);
            mFVertexBuffer.put(pc.y);
            mFVertexBuffer.put(pc.z);

        }
        mFVertexBuffer.position(0);
    }

	/**
	 * draw the pin
	 */
	public void drawES()
	{
		// The renderer is looked up on the first draw, not in the constructor.
		if(rendererES == null) {
            rendererES = (MapSurfaceRendererES)context.getMapView().getRenderer();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if( mFVertexBuffer == null ) return;

        // Point to our buffers
        // Set the active texture unit to texture unit 0 and bind to the pin texture
		if(TYPE_POI.equals(type)){
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, context.getPoiPinTexture()[0]);
		} else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, context.getMapPinTexture()[0]);
		}
        mFVertexBuffer.position(0);
		Preferences prefs = Preferences.getInstance();
		GLES20.glUniform1f(rendererES.getBrightnessHandle(), prefs.getMapBrightness());
		GLES20.glUniform1f(rendererES.getContrastHandle(), prefs.getMapContrast());

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(rendererES.getTextureInputHandle(), 0);
        int maPositionHandle = rendererES.getMaPositionHandle();
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        Helper.checkGlError("glEnableVertexAttribArray maPositionHandle");
        // vertices data
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mFVertexBuffer);
		Helper.checkGlError("glVertexAttribPointer aPosition");

		int maTextureHandle = rendererES.getMaTextureHandle();
		GLES20.glEnableVertexAttribArray(maTextureHandle);
		Helper.checkGlError("glEnableVertexAttribArray textureCoord");
        // texture coordinates data
        GLES20.glVertexAttribPointer(maTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mTexBuffer);
		Helper.checkGlError("glVertexAttribPointer maTextureHandle");

        int aNormalHandle = rendererES.getaNormalHandle();
        GLES20.glEnableVertexAttribArray(aNormalHandle);
        Helper.checkGlError("glEnableVertexAttribArray aNormalHandle");
        // normals data
        GLES20.glVertexAttribPointer(aNormalHandle, 3, GLES20.GL_FLOAT, false, 0, mNormBuffer);
        Helper.checkGlError("glVertexAttribPointer aNormal");

        // Draw
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, nrFaces*3);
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
