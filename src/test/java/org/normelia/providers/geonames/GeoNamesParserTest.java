package org.normelia.providers.geonames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.normelia.objects.GPoint;
import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.normelia.util.gui.ProgressDialogBar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoNamesParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void setGeoPrefs(String countryCode, String featureClasses) {
		Preferences prefs = Preferences.getInstance();
		prefs.startSaveSession();
		prefs.putString(Preferences.PREFS_GEO_COUNTRY_CODE, countryCode);
		prefs.putString(Preferences.PREFS_GEO_FEATURE_CLASSES, featureClasses);
		prefs.commit();
		prefs.resetCaches();
	}

	@Test
	public void dumpBecomesCountryDbReadBackForTheChosenClasses() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Preferences.init(activity);
		FilePaths.initInstance(activity);
		File zip = tmp.newFile("ZZ.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("ZZ.txt"));
			// id, name, asciiname, alternatenames (often empty), lat, lon, class, code, country
			zos.write(("1\tAlpha\tAlpha\t\t46.1\t11.1\tP\tPPL\tZZ\n"
					+ "2\tBeta\tBeta\tB1,B2\t46.2\t11.2\tT\tMT\tZZ\n"
					+ "3\tGamma\tGamma\t\t46.3\t11.3\tH\tLK\tZZ\n").getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}

		new GeoNamesParser(zip).parseAndTransferGeoData(activity, new ProgressDialogBar(activity));
		assertTrue(new File(FilePaths.getGeoNamesDir(), "ZZ.db").exists());
		assertFalse(new File(FilePaths.getGeoNamesDir(), "ZZ.db.db").exists());

		setGeoPrefs("ZZ", "");
		assertNull(GeoNameProviderFactory.getGeoNameProvider(activity));

		setGeoPrefs("ZZ", "P,T");
		IGeoNameProvider provider = GeoNameProviderFactory.getGeoNameProvider(activity);
		List<String> names = new ArrayList<>();
		for (GeoPtObj g : provider.loadGeoNames(new GPoint(11f, 46f), new GPoint(12f, 47f),
				Preferences.getInstance().getGeoFeatureClasses(), 10)) {
			names.add(g.getName());
		}
		names.sort(null);
		assertEquals(List.of("Alpha", "Beta"), names);
	}
}
