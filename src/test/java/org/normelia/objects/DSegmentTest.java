package org.normelia.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DSegmentTest {

	@Test
	public void segmentsMeetOnlyWhereBothReach() {
		DSegment diagonal = new DSegment(new DPoint(1, 1), new DPoint(5, 5));
		assertEquals(new DPoint(3, 3), diagonal.getIntersection(new DSegment(new DPoint(1, 5), new DPoint(5, 1))));
		// the other line runs through (1,1), but the other segment stops short of it
		assertNull(diagonal.getIntersection(new DSegment(new DPoint(2, 4), new DPoint(3, 7))));
		// one on the same line that passes through (1,1) meets it there
		assertEquals(new DPoint(1, 1), diagonal.getIntersection(new DSegment(new DPoint(0, -2), new DPoint(2, 4))));
	}

	@Test
	public void reversedSegmentsAndReorderedFacetsAreOneKey() {
		DPoint a = new DPoint(0, 0);
		DPoint b = new DPoint(3, 1);
		DPoint c = new DPoint(1, 4);
		assertEquals(1, new HashSet<>(Arrays.asList(new DSegment(a, b), new DSegment(b, a))).size());
		assertEquals(1, new HashSet<>(Arrays.asList(new MapSrfFacet(a, b, c), new MapSrfFacet(c, a, b))).size());
	}
}
