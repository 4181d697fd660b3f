/*
 * Works out track lengths: calculateLength adds the distances between consecutive points and
 * stores the sum on the track, while showTrackLength adds the stored lengths of every track in the
 * database and passes the total to the statistics context, but only when the length statistic is
 * enabled.
 */
package org.normelia.operations;

import java.util.List;
import java.util.Map;

import org.normelia.objects.GPoint;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.TrackDatabase;
import org.normelia.tracking.TrackObj;
import org.normelia.util.Helper;
import org.normelia.views.statistics.StatisticsContext;

public class TrackOperations {
	
	/**
	 * calculates the length of the track and stores it in the track object
	 */
	public void calculateLength(TrackObj lTrackObj){
		float distance = 0; 
		List<GPoint> trkPoints      = lTrackObj.getTrackPoints();
		// With fewer than two points there is no segment, so the length is zero.
		if(trkPoints.size() < 2){
			lTrackObj.setLength(0);
			return;
		}
		synchronized (trkPoints) {
			// Starting at 1 pairs each point with its predecessor, so three points give two
			// segments.
			for(int b = 1; b < trkPoints.size(); b++){
				 
				distance += Helper.getDistance(trkPoints.get(b - 1), trkPoints.get(b));
			}
		} 
		lTrackObj.setLength(distance);
	} 
	
	public void showTrackLength(){
		
		if(!Preferences.getInstance().isStatLength()){
			return;
		}
		Map<String, String> trackInfo = TrackDatabase.getInstance().getTrackInfo();
		if(trackInfo.size() == 0){
			return;
		}
		float lengthVal = 0;
		// Only the keys are used, each as the track name whose length is looked up.
		for(Map.Entry<String, String> entry : trackInfo.entrySet()){
			float length = TrackDatabase.getInstance().getTrackLength(entry.getKey());
			lengthVal += length;
		}
		StatisticsContext.getInstance().setTrackLength(lengthVal);
		
	}

}
