/*
 * Wraps a mapsforge PointOfInterest and builds a text label from its name and tags. Equality,
 * hashing and ordering all use that label, so two wrappers with the same name and shown tags are
 * interchangeable in sets and sort alphabetically.
 */
package org.normelia.objects;

import java.util.Objects;
import java.util.Set;

import org.mapsforge.core.model.Tag;
import org.mapsforge.poi.storage.PointOfInterest;

/**
 *   MFPoi represents a PointOfInterest retrieved from the opened Map
 *
 */
public class MFPoi implements Comparable<MFPoi> {
    private PointOfInterest poi;

    public MFPoi(PointOfInterest poi) {
        this.poi = poi;
    }

    public PointOfInterest getPoi() {
        return poi;
    }

    @Override
    public String toString() {
        String r = (poi.getName() != null) ? "" + poi.getName() : "";
        Set<Tag> ts = poi.getTags();
        String tl = "";
        if (ts.size() > 0) {
            for (Tag t : ts) {
                // The name is already at the front and osm_id is skipped, so a POI named Cafe
                // tagged amenity=cafe reads "Cafe (amenity=cafe)".
                if (!t.key.equals("name") && !t.key.equals("osm_id")) {
                    tl += "" + t.key + "=" + t.value + "; ";
                }
            }
            // The substring drops the trailing "; " separator, and nothing is appended when no tag
            // remains.
            r += (tl.length() > 0) ? " (" + tl.substring(0, tl.length() - 2) + ")" : tl;
        }
        if (r.length() > 0) {
            return r;
        } else {
            // Falls back to the wrapped object's own text when there is neither a name nor a shown
            // tag.
            return poi.toString();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MFPoi mfPoi = (MFPoi) o;
        return Objects.equals(toString(), mfPoi.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public int compareTo(MFPoi mfPoi) {
        return this.toString().compareTo(mfPoi.toString());
    }
}
