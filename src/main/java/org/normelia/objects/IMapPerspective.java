/*
 * Contract for a map viewpoint: getters and setters for parameters mA, mB and mC, a set-only mB1,
 * eye and target positions, eye distance, and stepwise or factor-based zoom.
 */
package org.normelia.objects;

public interface IMapPerspective {

    float getmA();

    float getmB();

    float getmC();

    void setmA(float pF);

    void setmB(float pF);

    void setmC(float pF);

    void setmB1(float pF);
    
    float getdEye();
    
    /**
     * Retorna posició de l'observador en coordenades globals (GLB)
     */
    LPoint getEyePos();
    
    LPoint getTgPos();

    float getCrtBd(float pX, float pY, int pWidth, int pHeight);

    float zoom(float pZoomFactor);

    public boolean checkmA(float pValue);

    void zoomIn();

    void zoomOut();
}
