/*
 * Writes one blank 256-pixel PNG tile where XYOffTileSource names it inside a temporary map
 * folder. The test then loads the tile back through MapTileFileSysLoader and checks the map range
 * that Helper.getMapRange derives from the folder. tileLon and tileLat give the web-mercator
 * longitude and latitude of a tile's north-west corner at zoom z, so the test can state range
 * edges as tile indices.
 */
package org.normelia.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.objects.MapTile;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapTileSourceBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static double tileLon(int x, int z) {
		return x * 360.0 / (1 << z) - 180;
	}

	private static double tileLat(int y, int z) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << z)))));
	}

	@Test
	public void offlineTileIsLoadedFromItsRelativeNameAndTheFolderGivesTheMapRange() throws Exception {
		// Clears any tile system type an earlier test set, as TileSystemTest also does after each
		// test.
		TileSystem.setType(null);
		File mapDir = tmp.newFolder("Dolomiti");
		ITileSource src = new XYOffTileSource("Topo", 0, 16, 256, "png");
		MapTile tile = new MapTile(10, 550, 360);
		File tileFile = new File(mapDir, src.getTileRelativeFilenameString(tile) + ".tile");
		assertEquals(new File(mapDir, "Topo/10/550/360.png.tile"), tileFile);
		tileFile.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(tileFile)) {
			Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		}

		Bitmap loaded = new MapTileFileSysLoader(RuntimeEnvironment.getApplication(), src, mapDir, false).loadTile(tile);
		assertNotNull(loaded);
		assertEquals(256, loaded.getWidth());

		// the range widens the tile by one tile on each side: columns 549..551, rows 359..361
		List<GPoint> range = Helper.getMapRange(mapDir);
		assertEquals(tileLon(549, 10), range.get(0).getLongitude(), 1e-4);
		// Rows grow southward. The first point takes the south edge of row 361, which is the top
		// of row 362; the second takes the top of row 359, and its longitude is the east edge of
		// column 551, the west of 552.
		assertEquals(tileLat(362, 10), range.get(0).getLatitude(), 1e-4);
		assertEquals(tileLon(552, 10), range.get(1).getLongitude(), 1e-4);
		assertEquals(tileLat(359, 10), range.get(1).getLatitude(), 1e-4);
	}
}
