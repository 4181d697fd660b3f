/*
 * Reads an XML file describing map tile sources with a SAX parser and passes the events to a
 * TileSourcesHandler, which yields the list of tile sources and a version number. parseMapSources
 * opens the file, parses it and returns whatever the handler collected. getVersion only reads a
 * value filled by parsing, so it is meaningful after parseMapSources. Missing files and parse
 * errors are logged rather than thrown, so callers receive the handler's result even then.
 */
package org.normelia.providers;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MapSourcesParser {

    private static final String TAG_LOG = MapSourcesParser.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================
    private File mapSourcesFile;
    /**
     * One handler per parser; it holds the parse result that both parseMapSources and getVersion
     * read.
     */
    private TileSourcesHandler handler;

    // ===========================================================
    // Constructors
    // ===========================================================

    public MapSourcesParser(File mapSourcesFile) {
        this.mapSourcesFile = mapSourcesFile;
        this.handler = new TileSourcesHandler();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public List<ITileSource> parseMapSources() {
        parseXml(handler);
        return handler.getTileSources();
    }

    /**
     * Owns the file stream and closes it in finally, whether parsing succeeds, fails or the file
     * cannot be opened.
     */
    private void parseXml(DefaultHandler handler) {
        InputStream is = null;
        try {
            is = new FileInputStream(mapSourcesFile);
            parseXml(handler, is);
        } catch (FileNotFoundException ex) {
            Log.d(TAG_LOG, "got error: ", ex);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.d(TAG_LOG, "got error: ", ex);
                }
        }
    }

    private void parseXml(DefaultHandler handler, InputStream is) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities
            try {
                // A reader that rejects these features logs it, and the parse goes on with the
                // reader's default entity handling.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                Log.d(TAG_LOG, "external entity features not supported", e);
            }
            xr.setContentHandler(handler);

            // parse is
            xr.parse(new InputSource(is));
        } catch (ParserConfigurationException e) {
            // Every failure is only logged at debug level, so a broken file yields a partial or
            // empty result instead of an exception.
            Log.d(TAG_LOG, "sax parse error", e);
        } catch (SAXException e) {
            Log.d(TAG_LOG, "sax error", e);
        } catch (IOException e) {
            Log.d(TAG_LOG, "sax parse io error", e);
        }
    }

    public int getVersion() {
        return handler.getVersion();
    }
}
