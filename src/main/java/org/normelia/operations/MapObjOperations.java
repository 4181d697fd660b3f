package org.normelia.operations;

import org.normelia.objects.GPoint;
import org.normelia.tracking.TrackDatabase;

public class  MapObjOperations {
	/**
	 * 
	 * @return the position in the center of the extent of the map objects,
	 * or null if the center latitude or longitude is 0.
	 */
	public GPoint getFocusingPos() {		
		final float maxLatitude = TrackDatabase.getInstance().getMapObjsExtent("max(latitude)");
		final float minLatitude = TrackDatabase.getInstance().getMapObjsExtent("min(latitude)");	
		final float maxLongitude = TrackDatabase.getInstance().getMapObjsExtent("max(longitude)");
		final float minLongitude = TrackDatabase.getInstance().getMapObjsExtent("min(longitude)");
		
		final float latCenter = (minLatitude + maxLatitude) / 2;
		final float lonCenter = (minLongitude + maxLongitude) / 2;
		// Zero counts as no data, so a centre lying exactly on latitude 0 or longitude 0 also
		// yields null.
		if((latCenter != 0) && (lonCenter != 0)){
			return new GPoint(lonCenter, latCenter);
		}else{
			return null;
		}
	}
}
