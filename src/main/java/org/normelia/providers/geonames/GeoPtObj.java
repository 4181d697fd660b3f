/*
 * Read-only record of one geo point's names, feature class and code, coordinates and altitude,
 * with a natural order by altitude.
 */
package org.normelia.providers.geonames;

/**
 * Geo point with name and feature information, ordered by altitude. 
 * 
 */
public class GeoPtObj implements Comparable {

    // ===========================================================
    // Fields
    // ===========================================================

	private String name;
	private String asciiName;
	private String alternateNames;
	private String featureClass;
	private String featureCode;
    private float longitude;
    private float latitude;
    private float altitude;

    // ===========================================================
    // Constructors
    // ===========================================================

    public GeoPtObj(String name, String asciiName, String alternateNames, String featureClass, String featureCode,
                    float longitude, float latitude, float altitude) {
		this.name = name;
        this.asciiName = asciiName;
		this.alternateNames = alternateNames;
		this.featureClass = featureClass;
        this.featureCode = featureCode;
		this.longitude = longitude;
        this.latitude = latitude;
		this.altitude = altitude;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

	public String getName() {
		return name;
	}

    public float getLongitude() { return longitude; }

    public float getLatitude() { return latitude; }

	public float getAltitude() {
		return altitude;
	}

	public String getAsciiName() {
		return asciiName;
	}

    public String getAlternateNames() {
		return alternateNames;
	}

    public String getFeatureClass() { return featureClass; }

	public String getFeatureCode() {
		return featureCode;
	}

	// ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public int compareTo(Object obj) {
        // Orders ascending by altitude: a point at 120 compares greater than one at 80, and equal
        // altitudes give 0. Any object that is not a GeoPtObj makes this point compare as smaller
        // (-1), and a NaN altitude fails both tests and compares equal to everything.
        if (!(obj instanceof GeoPtObj))
            return -1;
        GeoPtObj other = (GeoPtObj) obj;
        if (this.altitude > other.altitude)
            return 1;
        if (this.altitude < other.altitude)
            return -1;
        return 0;
    }
}
