/*
 * Holds a mutable 3D point whose x and y are the pixel coordinates of a GPoint when built from
 * one; equality, hashing and ordering use only x and y, so points differing only in elev are
 * equal.
 */
package org.normelia.objects;

/**
 * Punt de l'espai 3D. L'elev és l'alçada a nivell del mar.
 * 
 */
public class DPoint implements Comparable<DPoint> {
    
    public float x;
    public float y;
    public float elev;

	public DPoint(float pX, float pY) {
       x = pX;
       y = pY;
       elev = 0f;
    }
    
    /**
     * Copies pixel coordinates, not longitude and latitude, and these stay 0 on a GPoint built
     * from geographic values until its setCoords runs.
     */
    public DPoint(GPoint pPoint) {
       x = pPoint.getxCoord();
       y = pPoint.getyCoord();
       elev = pPoint.getElevation();
    }
        
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(x);
		result = prime * result + Float.floatToIntBits(y);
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
		DPoint other = (DPoint) obj;
		if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
			return false;
		if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DPoint [x=" + x + ", y=" + y + ", elev=" + elev + "]";
	}

	/**
	 * Orders by x, then by y: (1,5) sorts before (2,0), and after (1,3).
	 */
	@Override
	public int compareTo(DPoint arg0) {
        if (x == arg0.x && y == arg0.y) {
            return 0;
        } else if (x == arg0.x) {
            if (y > arg0.y) {
                return 1;
            } else {
                return -1;
            }
        } else if (x > arg0.x) {
            return 1;
        } else {
            return -1;
        }
	}
}
