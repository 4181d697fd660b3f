/*
 * Writes an OziExplorer .map calibration file to disk and loads it through MapLoader to check its
 * header fields and the conversions between pixels and latitude-longitude. writeMap is public and
 * static so TileSystemTest can reuse it with CORNERS. It writes the header lines, then the given
 * point lines, then the image size line, each ending in CRLF.
 */
package org.normelia.maps.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapLoaderTest {

	/** Corner points of a 600x400 image: 45°50'N..45°48'N, 11°45'E..11°49'E (NOTES 7.5). */
	public static final String[] CORNERS = {
			"Point01,xy,    0,    0,in, deg,  45, 50.0000,N,  11, 45.0000,E, grid,   ,           ,           ,N",
			"Point02,xy,  599,    0,in, deg,  45, 50.0000,N,  11, 49.0000,E, grid,   ,           ,           ,N",
			"Point03,xy,    0,  399,in, deg,  45, 48.0000,N,  11, 45.0000,E, grid,   ,           ,           ,N",
			"Point04,xy,     ,     ,in, deg,    ,        ,N,    ,        ,W, grid,   ,           ,           ,N"};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes an Ozi calibration file TestMap.map with the given point lines. */
	public static File writeMap(File dir, String... points) throws IOException {
		File f = new File(dir, "TestMap.map");
		try (Writer w = new FileWriter(f)) {
			w.write("OziExplorer Map Data File Version 2.2\r\nTestMap\r\nTestMap.png\r\n1 ,Map Code,\r\n"
					+ "WGS 84,WGS 84,   0.0000,   0.0000,WGS 84\r\nReserved 1\r\nReserved 2\r\n"
					+ "Magnetic Variation,,,E\r\n"
					+ "Map Projection,Latitude/Longitude,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No\r\n");
			for (String p : points) {
				w.write(p + "\r\n");
			}
			// The IWH line gives 600x400, which matches the pixel ranges 0..599 and 0..399 used by
			// the corner points.
			w.write("IWH,Map Image Width/Height,600,400\r\n");
		}
		return f;
	}

	@Test
	public void cornerPixelsAndLatLonConvertBothWaysAtLevelsOneAndTwo() throws IOException {
		Map map = MapLoader.load(writeMap(tmp.getRoot(), CORNERS));
		assertNull(map.loadError);
		assertEquals("TestMap", map.title);
		assertEquals("TestMap.png", map.imagePath);
		assertEquals(600, map.width);
		assertEquals(400, map.height);

		double[] latLon = new double[2];
		map.getLatLonByXY(599, 399, latLon, 1);
		// At level 1 the far corner pixel (599, 399) maps exactly to the south and east edges,
		// 45°48' and 11°49' as decimal degrees.
		assertEquals(45 + 48 / 60.0, latLon[0], 1e-9);
		assertEquals(11 + 49 / 60.0, latLon[1], 1e-9);
		int[] xy = new int[2];
		map.getXYByLatLon(45 + 48 / 60.0, 11 + 45 / 60.0, xy, 1);
		assertArrayEquals(new int[]{0, 399}, xy);

		// level 2 pixel (299, 199) is full-resolution pixel (598, 398)
		map.getLatLonByXY(299, 199, latLon, 2);
		// Latitude falls 2' over 399 rows, so row 398 lies 2/60*398/399 degrees below 45°50'.
		// Longitude rises 4' over 599 columns, so column 598 lies 4/60*598/599 east of 11°45'.
		// Converting back at level 2 must give the halved pixel again.
		assertEquals(45 + 50 / 60.0 - 2 / 60.0 * 398 / 399, latLon[0], 1e-9);
		assertEquals(11 + 45 / 60.0 + 4 / 60.0 * 598 / 599, latLon[1], 1e-9);
		map.getXYByLatLon(latLon[0], latLon[1], xy, 2);
		assertArrayEquals(new int[]{299, 199}, xy);
	}

	@Test
	public void twoCalibrationPointsGiveLoadError() throws IOException {
		// Only Point01, Point02 and the blank Point04 are written, which leaves two filled points;
		// load still returns a map, with loadError set.
		Map map = MapLoader.load(writeMap(tmp.getRoot(), CORNERS[0], CORNERS[1], CORNERS[3]));
		assertNotNull(map.loadError);
	}
}
