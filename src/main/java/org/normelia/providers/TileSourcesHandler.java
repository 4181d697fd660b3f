/*
 * Builds one downloadable online tile source for each map element of a SAX-parsed definition file.
 * startElement records the maps version and the current map's attributes in fields, characters
 * gathers the text of the url element, and endElement turns the collected values into a source
 * added to the list that getTileSources returns. The fields hold the state of the map being read
 * and are overwritten by the next map.
 */
package org.normelia.providers;

import java.util.ArrayList;
import java.util.List;

import org.normelia.util.TileSystem;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler parsing the custom definition of tile sources (user selected urls for online tile fetching).
 * 
 */
class TileSourcesHandler extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private boolean inMapElement;

	private boolean inUrlElement;

	private List<ITileSource> tileSources = new ArrayList<ITileSource>();

	private String baseUrl;

	private String mapName;

	private int minZoomLevel;

	private int maxZoomLevel;

	private String serversIdx;
	
	private String tileExt = "png";

    private List<String> urls;

	private int version;

	// ===========================================================
	// Getter & Setter
	// ===========================================================

    public int getVersion() {
        return version;
    }

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		if (this.inUrlElement) {
			// the parser may deliver the text of one element in several chunks
			this.baseUrl += new String(ch, start, length);
		}
	}

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes atts) throws SAXException {
		// A maps element without a version attribute leaves the version at 0, and a non-numeric
		// value throws NumberFormatException rather than SAXException.
		if ("maps".equals(localName) && atts != null && atts.getValue("version") != null) {
			version = Integer.parseInt(atts.getValue("version"));
		}
		if ("map".equals(localName)) {
			this.inMapElement = true;
			if (atts == null) {
				throw new SAXException("Invalid configuration file for map sources");
			}
			// Name, minimum zoom and maximum zoom are read by attribute position 0, 1 and 2, not
			// by name, so their order in the file matters; a non-numeric zoom throws
			// NumberFormatException.
			this.mapName = atts.getValue(0);
			if (this.mapName == null) {
				throw new SAXException("Invalid configuration file for map sources");
			}
			this.minZoomLevel = Integer.parseInt(atts.getValue(1));
			this.maxZoomLevel = Integer.parseInt(atts.getValue(2));
			// A map without these attributes gets the defaults, not the previous map's values.
			this.tileExt = atts.getIndex("tileExt") >= 0 ? atts.getValue("tileExt") : "png";
			// Null when the map has no servers attribute, which makes getUrls return the single
			// url as written.
			this.serversIdx = atts.getValue("servers");
		}
		if ("url".equals(localName)) {
			this.inUrlElement = true;
			this.baseUrl = "";
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String name) throws SAXException {
		if ("url".equals(localName)) {
			this.inUrlElement = false;
		}
		if ("map".equals(localName)) {
			// The empty anonymous subclass is needed because OnlineTileSourceBase is abstract; the
			// tile size comes from TileSystem and every source built here is marked downloadable.
			ITileSource tileSource = new OnlineTileSourceBase(this.mapName, this.minZoomLevel, this.maxZoomLevel, TileSystem.getTileSize(), this.tileExt,
					true, getUrls()) {
			};

			this.tileSources.add(tileSource);
			this.inMapElement = false;
		}
	}

	private String[] getUrls() {
		if (this.serversIdx == null) {
			return new String[]{this.baseUrl};
		}
		// Each comma-separated server name replaces {$s} in the url: servers "a,b" with url
		// "{$s}/{$z}/{$x}/{$y}" give "a/{$z}/{$x}/{$y}" and "b/{$z}/{$x}/{$y}". A url without {$s}
		// is repeated once per server.
		String[] servers = this.serversIdx.split(",");
		String[] urls = new String[servers.length];
		for (int i = 0; i < servers.length; i++) {
			urls[i] = this.baseUrl.replace("{$s}", servers[i]);
		}
		return urls;
	}

    List<ITileSource> getTileSources() {
		return tileSources;
	}
}
