package org.normelia.tracking;

import java.util.List;

/**
 * Writes tracks and optional POIs to one file; a null fileName means the first track's name is
 * used.
 */
public interface ITrackFileWriter {

	public abstract void writeFile(String fileName, List<TrackObj> tracks, List<POIPoint> pois);

}
