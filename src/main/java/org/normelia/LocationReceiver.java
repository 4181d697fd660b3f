/*
 * Turns each received broadcast into a GPS-provider Location and stores it, together with the
 * track length. The same Location is passed to StatisticsContext. The getters return the values
 * from the most recent broadcast, or null and 0 before any has arrived.
 */
package org.normelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.normelia.views.statistics.StatisticsContext;

public class LocationReceiver extends BroadcastReceiver {

	private Location location;
	private float trackLength;

	@Override
	public void onReceive(Context context, Intent intent) {

    	Bundle b = intent.getExtras();
    	location = new Location( LocationManager.GPS_PROVIDER );
    	// These five extras must be present as boxed Double or Float values, because they are cast
    	// and unboxed directly.
    	location.setLongitude( (Double) b.get( "longitude" ) );
    	location.setLatitude( (Double) b.get( "latitude" ) );
    	location.setAltitude( (Double) b.get( "altitude" ) );
    	location.setSpeed( (Float) b.get( "speed" ) );
    	location.setBearing( (Float) b.get( "bearing" ) );
    	// getFloat returns 0 when trackLength is missing.
    	trackLength = b.getFloat( "trackLength" );
    	// The object shared here is the same one getLastLocation returns.
    	StatisticsContext.getInstance().setLocation( location );
	}

	public Location getLastLocation() {
		return location;
	}

	public float getTrackLength() {
		return trackLength;
	}

}
