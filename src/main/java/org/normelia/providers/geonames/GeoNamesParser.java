/*
 * Fills a country's geo names database from a zipped tab-separated file. parseAndTransferGeoData
 * opens a GeoNamesDBFileHandler named after the file's first two characters, clears it, reads the
 * archive's data entry line by line, turns each line into a GeoPtObj through parseLine and saves
 * the points in batches of BUNCH_NB; the progress bar advances for every line read.
 */
package org.normelia.providers.geonames;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.normelia.util.EMException;
import org.normelia.util.FilePaths;
import org.normelia.util.StreamUtils;
import org.normelia.util.gui.ProgressDialogBar;

/**
 * GeoNamesParser class is responsible with transferring extracted geo data to a cache file on filesystem.
 * 
 */
public class GeoNamesParser {

	// ===========================================================
	// Constants
	// ===========================================================

	public final static int BUNCH_NB = 1000;

	private final static String TAG_LOG = "GeoNamesParser";

	// ===========================================================
	// Fields
	// ===========================================================

	private File geoNamesFile;
  private String DELIMITER_GEO_TAGS = "\t";

	// ===========================================================
	// Constructors
	// ===========================================================

	public GeoNamesParser(File geoNamesFile) {
		this.geoNamesFile = geoNamesFile;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void parseAndTransferGeoData(Context ctxt, ProgressDialogBar progressBar) throws EMException {
		Log.d(TAG_LOG, "Begin preparing geoname db file: " + geoNamesFile.getName());

		// The database name is the first two characters of the file name, e.g. "FR.zip" gives
		// "FR"; a name shorter than two characters throws StringIndexOutOfBoundsException.
		GeoNamesDBFileHandler geoNamesHandler = new GeoNamesDBFileHandler(ctxt, FilePaths.getGeoNamesDir(), geoNamesFile.getName().substring(0, 2));

	    ZipFile zipFile = null;
	    try {
            geoNamesHandler.clear();
            zipFile = new ZipFile(geoNamesFile);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            // Only one entry is read: the first, or the second when the first is readme.txt.
            ZipEntry zipEntry = e.nextElement();
            if (zipEntry.getName().equals("readme.txt"))
                zipEntry = e.nextElement();
            InputStream zipStream = zipFile.getInputStream(zipEntry);

            BufferedReader reader = new BufferedReader(new InputStreamReader(zipStream, "UTF-8"));
            String nextLine;
            List<GeoPtObj> geoNames = new ArrayList<GeoPtObj>();
            while ((nextLine = reader.readLine()) != null) {
                GeoPtObj getObjLine = parseLine(nextLine);
                if (getObjLine != null)
                    geoNames.add(getObjLine);
                // Each full batch of 1000 points is saved in one transaction and the list is
                // emptied, which bounds memory; lines that parseLine rejects do not count toward a
                // batch.
                if (geoNames.size() == BUNCH_NB) {
                    geoNamesHandler.saveGeoNames(geoNames);
                    geoNames.clear();
                }

                // Progress moves by 20 for every line, whether it parsed or not.
                progressBar.incrementProgress(20);
            }
            // The last, partial batch is saved after the loop.
            if (geoNames.size() > 0) {
                geoNamesHandler.saveGeoNames(geoNames);
                geoNames.clear();
            }
        } catch (FileNotFoundException exc) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass, so a missing file gets its own message.
            throw new EMException("Couldn't open geonames file " + geoNamesFile.getName());
        } catch (IOException exc) {
            throw new EMException("Couldn't read line in geonames file " + geoNamesFile.getName());
        } finally {
            // The handler and the archive (with its entry's reader) are closed even when parsing
            // fails.
            geoNamesHandler.close();
            StreamUtils.closeStream(zipFile);
        }

		Log.d(TAG_LOG, "Finished preparing geoname db file: " + geoNamesFile.getName());
	}

	/**
	 * Uses the first eight tab-separated columns: column 0 is skipped, then come name, ascii name,
	 * alternate names, latitude, longitude, feature class and feature code, and later columns are
	 * ignored. A missing column or a non-numeric coordinate returns null, so the line is skipped.
	 * E.g. "1\tA\tA\t\t48.5\t2.25\tP\tPPL" gives name "A", empty alternate names, latitude 48.5
	 * and longitude 2.25.
	 */
	private GeoPtObj parseLine(String lineToParse) {
		// split with limit -1 keeps empty fields (two adjacent tabs), so every field stays in its
		// column.
		Iterator<String> tokenizer = Arrays.asList(lineToParse.split(DELIMITER_GEO_TAGS, -1)).iterator();
		String name, asciiName, alternateNames, featureClass, featureCode;
        float longitude, latitude;

        if (!tokenizer.hasNext())
            return null;
        tokenizer.next();

        if (!tokenizer.hasNext())
            return null;
        name = tokenizer.next();

        if (!tokenizer.hasNext())
            return null;
        asciiName = tokenizer.next();

        if (!tokenizer.hasNext())
            return null;
        alternateNames = tokenizer.next();

        if (!tokenizer.hasNext())
            return null;
        try {
            latitude = Float.parseFloat(tokenizer.next());
        } catch (NumberFormatException e) {
            return null;
        }

        if (!tokenizer.hasNext())
            return null;
        try {
            longitude = Float.parseFloat(tokenizer.next());
        } catch (NumberFormatException e) {
            return null;
        }

        if (!tokenizer.hasNext())
            return null;
        featureClass = tokenizer.next();

        if (!tokenizer.hasNext())
            return null;
        featureCode = tokenizer.next();

        // The constructor takes longitude before latitude, the reverse of the file order, and
        // altitude is always 0 here.
        return new GeoPtObj(name, asciiName, alternateNames, featureClass, featureCode, longitude, latitude, 0);
	}
}
