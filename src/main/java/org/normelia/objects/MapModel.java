package org.normelia.objects;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;

import org.normelia.MapSurfaceRendererES;
import org.normelia.prefs.Preferences;
import org.normelia.util.EMException;

/**
 * model the elements of the 3D map view
 */
public class MapModel {

    private MapRenderContext renderContext;
    // elements of the map scene
    private MapPin mapPin; // pin marking special points on the surface
    private MapSurface mapSurface; // 3D map surface
    private float[] lightPos; // coordinates of the light source position
    private boolean lightControlFlag; // flag for light source control on the surface

    public MapModel(Handler handler, MapRenderContext renderContext) throws EMException {
        initialize(handler, renderContext);
    }

    private void initialize(Handler handler, MapRenderContext renderContext) throws EMException {
        Preferences.getInstance();
        this.renderContext = renderContext;
        renderContext.setRenderMode("3D"); // 3D rendering mode
        renderContext.setHandler(handler);
        // Registered before MapSurface and MapPin are built, so it is already in the context they
        // receive.
        renderContext.setMapModel(this);
        mapSurface = new MapSurface(renderContext);
        // map pin coordinates
        LPoint p = new LPoint();
        // The pin starts at the origin; drawES moves it to the surface point on every frame.
        p.x = 0;
        p.y = 0;
        p.z = 0;
        mapPin = new MapPin(renderContext, p);
    }

    // recompute map matrices
    public void drawES() {
        Preferences prefs = Preferences.getInstance();
        IMapPerspective mapPersp = mapSurface.getMapPersp();
        LPoint eye = mapPersp.getEyePos();
        mapPersp.getTgPos();
        LPoint dPt = mapSurface.getdPoint();
        float px = dPt.x;
        float py = dPt.y;
        float pz = dPt.z;
        // Ground-based elevation keeps the camera and its target at height 0 instead of the
        // point's z.
        if (prefs.getMapElevationGroundBased()) {
            pz = 0;
        }
        MapSurfaceRendererES msr = (MapSurfaceRendererES) renderContext.getMapView().getRenderer();

        // The eye is offset from the surface point and looks at it; +z is the up direction.
        Matrix.setLookAtM(msr.getmVMatrix(), 0, eye.x + px, eye.y + py, eye.z + pz, px, py, pz, 0f, 0f, 100.0f);
        // start with Identity mMModel
        Matrix.setRotateM(msr.getmMMatrix(), 0, 0, 0, 0, 1.0f);
        Matrix.multiplyMM(msr.getmMVPMatrix(), 0, msr.getmVMatrix(), 0, msr.getmMMatrix(), 0);
        // The order gives MVP = Proj * View * Model; swapping the operands gives a different
        // matrix.
        Matrix.multiplyMM(msr.getmMVPMatrix(), 0, msr.getmProjMatrix(), 0, msr.getmMVPMatrix(), 0);
        GLES20.glUniformMatrix4fv(msr.getMuMVPMatrixHandle(), 1, false, msr.getmMVPMatrix(), 0);

        // normal matrix; transposeM needs distinct source and destination arrays
        float[] invMVP = new float[16];
        Matrix.invertM(invMVP, 0, msr.getmMVPMatrix(), 0);
        Matrix.transposeM(msr.getNormalMatrix(), 0, invMVP, 0);
        GLES20.glUniformMatrix4fv(msr.getNormalMatrixHandle(), 1, false, msr.getNormalMatrix(), 0);

        //Pass in the position information and make the light move automatically
        if(lightControlFlag)
            lightPos = new float[] { eye.x+px, eye.y+py, eye.z+pz, 1};
        else
            lightPos = new float[] { prefs.getLightPosX(), prefs.getLightPosY(), prefs.getLightPosZ(), 1};
        GLES20.glUniform4fv(msr.getLightPosHandle(), 1, lightPos, 0);

        //Draw
        LPoint mp = new LPoint();
        mp.x = dPt.x;
        mp.y = dPt.y;
        mp.z = dPt.z;
        // The pin follows the surface point before both are drawn, pin first.
        mapPin.moveTo(mp);
        mapPin.drawES();
        mapSurface.drawES();
    }

    public MapSurface getMapSurface() {
        return mapSurface;
    }

    public MapRenderContext getRenderContext() {
        return renderContext;
    }

    public void clearAll() {
        mapSurface.clearAll();
        renderContext.clearAll();
    }

    public void setLightControlFlag(boolean lightControlFlag) {
        this.lightControlFlag = lightControlFlag;
    }

    public float[] getLightPos() { return lightPos;
    }
}
