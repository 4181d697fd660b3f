/*
 * A triangular surface facet of three points, used to find the edge two facets share. Two facets
 * are equal when they hold the same points in any order.
 */
package org.normelia.objects;

import java.util.ArrayList;
import java.util.List;

public class MapSrfFacet {
	private DPoint p1;
	private DPoint p2;
	private DPoint p3;
	public MapSrfFacet(DPoint p1, DPoint p2, DPoint p3) {
		super();
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}
	public List<DSegment> getSegments(){
		List<DSegment> ul = new ArrayList<>();
		ul.add(new DSegment(p1, p2));
		ul.add(new DSegment(p2, p3));
		ul.add(new DSegment(p3, p1));
		return ul;
	}
	/**
	 * retainAll keeps the edges of this facet that equal one of f's edges by DSegment.equals. The
	 * first kept edge is returned, or null when none match.
	 */
	public DSegment getCommonSegment(MapSrfFacet f){
		List<DSegment> ul1 = getSegments();
		List<DSegment> ul2 = f.getSegments();
		ul1.retainAll(ul2);
		if(ul1.size()==0) return null;
		return ul1.get(0);
	}
	/**
	 * Independent of the point order, as equals is.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		// Summing makes the hash independent of order: facets (a,b,c) and (c,a,b) both hash to 1 +
		// hash(a) + hash(b) + hash(c).
		result += (p1 == null) ? 0 : p1.hashCode();
		result += (p2 == null) ? 0 : p2.hashCode();
		result += (p3 == null) ? 0 : p3.hashCode();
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
		MapSrfFacet other = (MapSrfFacet) obj;
		// facets are equal when they share the same points, in any order
		List<DPoint> ul1 = new ArrayList<>();
		ul1.add(p1);
		ul1.add(p2);
		ul1.add(p3);
		List<DPoint> ul2 = new ArrayList<>();
		ul2.add(other.p1);
		ul2.add(other.p2);
		ul2.add(other.p3);
		// Removes each point that also occurs in the other facet; an empty remainder means every
		// point was matched.
		ul1.removeAll(ul2);
		return ul1.size() ==0;
	}
	@Override
	public String toString() {
		return "MapSrfFacet [p1=" + p1 + ", p2=" + p2 + ", p3=" + p3 + "]";
	}
}
