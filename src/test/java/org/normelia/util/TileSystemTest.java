/*
 * Tests TileSystem's conversions between pixels and latitude-longitude with no type set and with
 * type OZI. It also tests Convertor's mapping between global pixels and space coordinates. The OZI
 * test puts a calibrated map in OziSystem and sets the type, which is static state, so resetType
 * clears both after each test and later tests start with no type.
 */
package org.normelia.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.PointF;

import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normelia.maps.util.MapLoader;
import org.normelia.maps.util.MapLoaderTest;
import org.normelia.objects.GPoint;
import org.normelia.objects.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileSystemTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetType() {
		TileSystem.setType(null);
		OziSystem.setMap(null);
	}

	@Test
	public void osmPixelsMatchKnownValuesAndRoundTrip() {
		Point p = TileSystem.LatLongToPixelXY(0, 0, 1, null);
		// At level 1 the world is 512 pixels wide, so latitude 0, longitude 0 lands in its centre,
		// pixel (256, 256).
		assertEquals(256, p.x);
		assertEquals(256, p.y);
		GeoPoint corner = TileSystem.PixelXYToLatLong(0, 0, 0, null);
		assertEquals(85.051128, corner.getLatitudeE6() / 1E6, 1e-5);
		assertEquals(-180.0, corner.getLongitudeE6() / 1E6, 1e-5);

		p = TileSystem.LatLongToPixelXY(45.827362, 11.7728, 14, null);
		GeoPoint back = TileSystem.PixelXYToLatLong(p.x, p.y, 14, null);
		// one pixel at level 14 is under 1e-4 degrees
		assertEquals(45.827362, back.getLatitudeE6() / 1E6, 1e-4);
		assertEquals(11.7728, back.getLongitudeE6() / 1E6, 1e-4);
	}

	@Test
	public void oziTypeRoutesBothDirectionsThroughTheCalibration() throws IOException {
		OziSystem.setMap(MapLoader.load(MapLoaderTest.writeMap(tmp.getRoot(), MapLoaderTest.CORNERS)));
		TileSystem.setType("OZI");

		// In OZI mode the results follow the calibration corners: the south-east corner gives
		// pixel (599, 399), and pixel (599, 0) gives the north-east corner back.
		Point p = TileSystem.LatLongToPixelXY(45 + 48 / 60.0, 11 + 49 / 60.0, 1, null);
		assertEquals(599, p.x);
		assertEquals(399, p.y);
		GeoPoint g = TileSystem.PixelXYToLatLong(599, 0, 1, null);
		assertEquals(45 + 50 / 60.0, g.getLatitudeE6() / 1E6, 1e-6);
		assertEquals(11 + 49 / 60.0, g.getLongitudeE6() / 1E6, 1e-6);
	}

	@Test
	public void spacePointsConvertBackToTheirPixels() {
		// 100 px right of and below the origin of tile (101, 60), in the space of the 6x6 block
		Point upperLeft = new Point(101, 60);
		GPoint p = new GPoint(101 * 256 + 100, 60 * 256 + 100, 14);
		PointF space = Convertor.geoPointToSpacePoint(p, upperLeft);
		assertEquals(-668, space.x, 0);
		assertEquals(668, space.y, 0);
		// Converting back must return the same global pixel coordinates exactly, with zero
		// tolerance.
		GPoint back = Convertor.spacePointToGeoPoint(space, upperLeft, 14);
		assertEquals(p.getxCoord(), back.getxCoord(), 0);
		assertEquals(p.getyCoord(), back.getyCoord(), 0);
	}
}
