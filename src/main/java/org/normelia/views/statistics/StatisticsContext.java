/*
 * A process-wide observable store of the current statistics. Each setter stores its value and
 * notifies observers with a StatContent built by StatContentFactory. setLocation instead fans out
 * to several setters and then sends the raw Location. reset and reDraw republish stored values,
 * while resetStats zeroes the GPS-derived ones and restarts average-speed timing. setActivity must
 * run before any level update, because the level label is read from the activity.
 */
package org.normelia.views.statistics;

import android.app.Activity;
import android.location.Location;
import android.os.SystemClock;

import java.util.Observable;

public class StatisticsContext extends Observable {

	private boolean isTrackRecording;
	private int nrTracks;
	private float avSpeed;
	private float crtSpeed;
	private float trackLength;
	private double gpsElevation;
	/**
	 * Distance in meters covered since the first fix after a resetStats; this is kept apart from
	 * trackLength.
	 */
	private float mLength;
	private String renderMode;
	private int level;
	private float pressure = 0;

	// ASSUME METERS
	private float elevation;
	private static StatisticsContext instance = new StatisticsContext();

	/**
	 * A value of -1 means no fix has arrived yet in the current timing run.
	 */
	private long mStartTime = -1;
	private Location mLastLocation;
	private Activity activity;

	public static StatisticsContext getInstance() {
		return instance;
	}

	public int getNrTracks() {
		return nrTracks;
	}

	public boolean isTrackRecording() {
		return isTrackRecording;
	}

	public void setTrackRecording(boolean trackRecording) {
		this.isTrackRecording = trackRecording;
		notifyObservers(StatContentFactory.getStatCtGenInfo());
	}

	public String getRenderMode() {
		return renderMode;
	}

	public void setRenderMode(String renderMode) {
		this.renderMode = renderMode;
		notifyObservers(StatContentFactory.getStatCtGenInfo());
	}

	public float getTrackLength() {
		return trackLength;
	}

	public void setTrackLength(float trackLength) {
		this.trackLength = trackLength;
		notifyObservers(StatContentFactory.getStatCtTrackLength());
	}

	public long getmStart() {
		return mStartTime;
	}

	public void setElevation(float elevation) {
		this.elevation = elevation;
		notifyObservers(StatContentFactory.getStatCtElev(elevation));
	}

	public void setLevel(int level) {
		this.level = level;
		notifyObservers(StatContentFactory.getStatLevel(activity, level));
	}

	public void setGpsElevation(double gpsElevation) {
		this.gpsElevation = gpsElevation;
		notifyObservers(StatContentFactory.getStatGpsElev(gpsElevation));
	}

	public void setGpsCoordinates(double longitude, double latitude) {
		notifyObservers(StatContentFactory.getStatCoordinate(StatGroup.STAT_COORD1, " Lg: ", longitude));
		notifyObservers(StatContentFactory.getStatCoordinate(StatGroup.STAT_COORD2, " Lt: ", latitude));
	}

	/**
	 * The first fix after resetStats records the start time; each later one adds its distance to
	 * mLength and sets the average speed, in m/s, over the time since the start.
	 */
	public void setLocation(Location loc) {
		long now = SystemClock.elapsedRealtime();
		if (mStartTime == -1) {
			mStartTime = now;
			mLength = 0;
		} else {
			// For example, with 500 m covered 100000 ms after the start, 500*1000/100000 gives 5
			// m/s.
			mLength += mLastLocation.distanceTo(loc);
			// Skips the average when no time has passed, which avoids a division by zero.
			if (now > mStartTime) {
				setAvSpeed(mLength * 1000 / (now - mStartTime));
			}
		}
		mLastLocation = loc;
		this.setGpsElevation(loc.getAltitude());
		this.setCrtSpeed(loc.getSpeed());
		this.setGpsCoordinates(loc.getLongitude(), loc.getLatitude());
		// After the stat updates, observers also receive the raw Location.
		notifyObservers(loc);
	}

	public void setAvSpeed(float speed) {
		avSpeed = speed;
		notifyObservers(StatContentFactory.getStatAvSpeed(avSpeed));
	}

	public void setCrtSpeed(float crtSpeed) {
		this.crtSpeed = crtSpeed;
		notifyObservers(StatContentFactory.getCrtSpeed(crtSpeed));
	}

    public void setPressure(float pressure) {
        this.pressure = pressure;
        notifyObservers(StatContentFactory.getCrtPressure(pressure));
    }

    public float getmLength() {
        return mLength;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Zeroes only the length, speeds and coordinates, and republishes everything else as stored.
     * It is called each time StatGroup gets a new config.
     */
    public void reset() {
        setGpsElevation(gpsElevation);
        setElevation(elevation);
        setTrackLength(0);
        setAvSpeed(0);
        setCrtSpeed(0);
        setGpsCoordinates(0, 0);
        setRenderMode(renderMode);
        setLevel(level);
        setPressure(pressure);
    }

    public void resetStats() {
        // Restarts average-speed timing; mLength itself is reset on the next fix.
        mStartTime = -1;
        setGpsElevation(0);
        setAvSpeed(0);
        setCrtSpeed(0);
        setTrackLength(0);
        setGpsCoordinates(0, 0);
        setLevel(level);
        setPressure(pressure);
    }

    public void reDraw() {
        setElevation(elevation);
        setGpsElevation(gpsElevation);
        setAvSpeed(avSpeed);
        setCrtSpeed(crtSpeed);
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
