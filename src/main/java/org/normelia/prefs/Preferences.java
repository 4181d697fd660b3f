/*
 * Wraps one private SharedPreferences file in a process-wide singleton that also caches many of
 * its values in fields. init builds the instance once, fills several static option strings from
 * resource arrays and loads the caches. Most getters then return those cached fields, while the
 * stat, flight-mode and location-state getters read storage on each call. Writes go through a
 * session: startSaveSession creates the editor, put* calls fill it and commit writes it, but the
 * caches change only when resetCaches runs again. storePrefs takes a snapshot of all values so
 * that prefChanged can later tell whether one key differs.
 */
package org.normelia.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.normelia.R;
import org.normelia.util.Helper;

public class Preferences {
	private static Preferences instance = null;
	public static String PREFS_ALT_ADJUST = "altAdjustment";	
	public static String PREFS_TRACK_STYLE = "trackStyle";
	/**
	 * These statics are non-final. PREFS_TRACK_STYLE_DEFAULT, PREFS_ALT_UM_* and the label-mode
	 * strings stay null until init reads them from resources.
	 */
	public static String PREFS_TRACK_STYLE_DEFAULT = null; 
	public static String PREFS_FLIGHT_MODE = "flight_mode";	
	public static String PREFS_ALT_UM_F = null;
	public static String PREFS_ALT_UM_M = null; 	
	private static String SHOW_LABELS_ALWAYS = null;	 
	public static String SHOW_LABELS_POI_FOCUSED = null;
	public static String PREFS_TRACK_FORMAT = "trackFormat";
	public static String PREFS_FULL_SCREEN = "fullScreen";
	
	//Orientare harta
	public static final String PREFS_MAP_ORIENTATION = "mapOrientationD";
	public static final String PREFS_MAP_ORINTATION_NORTH_UP = "north_up";
	public static final String PREFS_MAP_ORINTATION_BEARING = "bearing";
	
	//Layout harta
	public static final String PREFS_MAP_LAYOUT_DEFAULT = "portrait";
	public static final String PREFS_MAP_WIDTH = "mapWidth";
	
	public static final String PREFS_STATE_LOC_SRV = "stateLocSrv";
	
	public static final String PREFS_TILE_SOURCE = "tileSource";
	private static final String PREFS_MIN_TIME_LOC_UPD_DEFAULT = "2000";
	public static final String PREFS_MIN_TIME_LOC_UPD = "minTimeLocUpd";
	private static final String PREFS_MIN_DIST_LOC_UPD_DEFAULT = "5";
	public static final String PREFS_MIN_DIST_LOC_UPD = "minDistLocUpd";
	public static final String PREFS_MAP_NAME = "mapName";
	public static final String PREFS_APP_DIR_PATH = "appDirPath";
	public static final String LATITUDE_CENTER = "latitudeCenter";
	public static final String LONGITUDE_CENTER = "longitudeCenter";
	public static final String ZOOM_LEVEL = "zoomLevel";

	public static final String PREFS_MF_LABEL_FONT_SIZE = "mfLabelFontSize"; 
	public static final String PREFS_LABEL_FONT_SIZE = "labelsFontSize"; 
	public static final String PREFS_CORRECTION_AZIMUTH = "correctionAzimuth";
	public static final String PREFS_MAP_CONTRAST = "mapContrast";
	public static final float PREFS_MAP_CONTRAST_DEFAULT = 1.2F;
	private static final String PREFS_MAP_REZ_DEFAULT = "8";
	public static final String PREFS_MAP_REZ = "mapRez";
	/**
	 * Name of the SharedPreferences file that init opens with MODE_PRIVATE.
	 */
	private static final String PREFS_NAME = "org.normelia_preferences";
	private static final String PREFS_SPEED_UM = "speedUm";
	public static final String PREFS_SPEED_UM_KMH = "km/h";
	public static final String PREFS_SPEED_UM_MPH = "mph";
	private static final String PREFS_ALT_UM = "altUm";
	private static final String PREFS_DIST_UM = "distUm";
	public static final String PREFS_DIST_UM_KM = "km";
	public static final String PREFS_DIST_UM_ML = "mile";
	public static final String PREFS_MAP_BRIGHTNESS = "mapBrightness1";
	public static final float PREFS_MAP_BRIGHTNESS_DEFAULT = 0.7F;
	public static final String PREFS_MAP_ELEVATION_FACTOR = "mapElevationFactor";
	public static final String PERFS_MAP_ELEVATION_GROUND_BASED = "mapElevationGroundBased";
	public static final boolean PERFS_MAP_ELEVATION_GROUND_BASED_DEFAULT = false;
	public static final String PREFS_RENDER_THEME = "renderTheme";
	public static final String PREFS_SHOW_LABELS_ALWAYS = "labelsDisplayingMode"; 
	public static final String PREFS_TRACK_COLOR = "trackColor";
	public static final String PREFS_TRACK_REC_BLD_COLOR = "trackRecBldColor";
	public static final String PREFS_TRACK_THICKNESS = "trackThickness";
	
	// internal shader
	public static final String PREFS_INTERNAL_SHADER = "internalShader";
	
	public static final String PREFS_GEO_FEATURE_CLASSES = "geoFeatureClasses";
	public static final String PREFS_GEO_FEATURE_CLASSES_DEFAULT = "";

	public static final String PREFS_GEO_COUNTRY_CODE = "geoCountryCode";
	public static final String PREFS_GEO_COUNTRY_CODE_DEFAULT = "";
	private static final boolean PREFS_STAT_ALT_DEFAULT = true;
	public static final String PREFS_KEEP_SCREEN_ON = "keepScreenOn";
	private static final String PREFS_STAT_ALT = "statAlt"; 	
	// relative mean see level
	private static final boolean PREFS_STAT_ALTG_DEFAULT  = false;
	private static final  String PREFS_STAT_LEVEL = "statLevel";
	private static final  String PREFS_STAT_ALT_GPS = "statAltGps"; 
	// track length    
	private static final boolean PREFS_STAT_TR_LENGTH_DEFAULT = true;
	private static final  String PREFS_STAT_TR_LENGTH = "statTrLength";
	 // current speed
	private static final boolean PREFS_STAT_CRT_SPEED_DEFAULT = false;
	private static final  String PREFS_STAT_CRT_SPEED = "statCrtSpeed";
	// average speed
	private static final boolean PREFS_STAT_AV_SPEED_DEFAULT = false;
	private static final  String PREFS_STAT_AV_SPEED = "statAvSpeed";
	// other information
	private static final boolean PREFS_STAT_GEN_INFO_DEFAULT = true;
	private static final  String PREFS_STAT_GEN_INFO = "statGenInfo";
	// cordonate GPS
	private static final  String PREFS_STAT_GPS_COORD = "statGpsCoord";
	// presiune atmosferica
	private static final  String PREFS_STAT_PRESSURE = "statPressure";
	// light position
	public static String PREFS_LIGHT_POS_X = "lightPosX";
	public static String PREFS_LIGHT_POS_Y = "lightPosY";
	public static String PREFS_LIGHT_POS_Z = "lightPosZ";
	public static float PREFS_LIGHT_POS_X_DEF = 240.0f;
	public static float PREFS_LIGHT_POS_Y_DEF = -840.0f;
	public static float PREFS_LIGHT_POS_Z_DEF = 1245.0f;
	
	/**
	 * Editor for the current save session. It is null until startSaveSession, so every put* call
	 * and commit require that call first.
	 */
	private SharedPreferences.Editor edit;
	private String altUm;
	private String distUm;
	private String speedUm;
	private int mapRez = 8;
	private String mapOrientation;
	private boolean mapElevationGroundBased;
	private int minTimeLocUpd;
	private int minDistLocUpd;
	private float mapBrightness;
	private float mapElevationFactor;
	private float mapContrast;
	private SharedPreferences prefs;
	/**
	 * Snapshot taken by storePrefs and compared by prefChanged; it is empty until the first
	 * snapshot.
	 */
	private Map<String, Object> storedPrefs = new HashMap<String, Object>();
	private boolean showLabelsAlways;
	/**
	 * These initialisers hold only until resetCaches reloads the fields, which init always runs
	 * right after construction.
	 */
	private int trackColor = Color.RED;
	private int trackRecBldColor = Color.BLUE;
	private float trackThickness = 2;
	private float corrAzimuth;
	private String[] geoFeatureClasses;
	private String geoCountryCode;
	private boolean internalShader;
	private int lblFontSize = 8;
	private float mfLblFontSize = 0.5f;
	private String trackStyle;
	private float lightPosX =  PREFS_LIGHT_POS_X_DEF;
	private float lightPosY = PREFS_LIGHT_POS_Y_DEF;
	private float lightPosZ = PREFS_LIGHT_POS_Z_DEF;
	
	public static Preferences init(Context context){
		// Later calls return the existing instance and ignore the given context, so the
		// resource-derived strings are read only once.
		if (instance!=null) return instance;
		instance = new Preferences();
		instance.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// These statics must be set before resetCaches, which uses them as defaults for altitude
		// units, label mode and track style. alt_um and lbl_disp_mode need at least two entries
		// each, and track_disp_mode needs at least one.
		PREFS_ALT_UM_M = context.getResources().getStringArray(R.array.alt_um)[0];
		PREFS_ALT_UM_F = context.getResources().getStringArray(R.array.alt_um)[1];
		SHOW_LABELS_ALWAYS = context.getResources().getStringArray(R.array.lbl_disp_mode)[0];
		SHOW_LABELS_POI_FOCUSED = context.getResources().getStringArray(R.array.lbl_disp_mode)[1];
		PREFS_TRACK_STYLE_DEFAULT = context.getResources().getStringArray(R.array.track_disp_mode)[0];
		
		instance.resetCaches();
		return instance;
	}
	/**
	 * Returns null before the first init.
	 */
	public static Preferences getInstance(){
		return instance;
	}
	public static Preferences getInstance(Context context){
		init(context);return instance;
	}
	
	public void resetCaches(){
		// Numeric settings are stored as strings and parsed here. A non-numeric stored value
		// throws NumberFormatException out of resetCaches, and so out of init.
		mapRez = Integer.parseInt(prefs.getString(Preferences.PREFS_MAP_REZ, Preferences.PREFS_MAP_REZ_DEFAULT));
		internalShader  = prefs.getBoolean(Preferences.PREFS_INTERNAL_SHADER, true);		
		mapOrientation = prefs.getString(Preferences.PREFS_MAP_ORIENTATION, Preferences.PREFS_MAP_ORINTATION_NORTH_UP);
		altUm = prefs.getString(Preferences.PREFS_ALT_UM, Preferences.PREFS_ALT_UM_M);		
		distUm = prefs.getString(Preferences.PREFS_DIST_UM, Preferences.PREFS_DIST_UM_KM);
		speedUm = prefs.getString(Preferences.PREFS_SPEED_UM, Preferences.PREFS_SPEED_UM_KMH);
		mapBrightness = prefs.getFloat(Preferences.PREFS_MAP_BRIGHTNESS, Preferences.PREFS_MAP_BRIGHTNESS_DEFAULT);
		mapElevationFactor = prefs.getFloat(Preferences.PREFS_MAP_ELEVATION_FACTOR, 1.5f);
		mapContrast = prefs.getFloat(Preferences.PREFS_MAP_CONTRAST, Preferences.PREFS_MAP_CONTRAST_DEFAULT);
		// True only when the stored mode string equals the first lbl_disp_mode entry. An unset key
		// falls back to the second entry, which gives false.
		showLabelsAlways = prefs.getString(Preferences.PREFS_SHOW_LABELS_ALWAYS, SHOW_LABELS_POI_FOCUSED).equals(SHOW_LABELS_ALWAYS);
		trackColor = prefs.getInt(Preferences.PREFS_TRACK_COLOR, Color.RED);
		trackRecBldColor = prefs.getInt(Preferences.PREFS_TRACK_REC_BLD_COLOR, Color.BLUE);
		trackThickness = Float.parseFloat(prefs.getString(Preferences.PREFS_TRACK_THICKNESS, "2"));
		corrAzimuth = prefs.getFloat(PREFS_CORRECTION_AZIMUTH, 0);
		mapElevationGroundBased = prefs.getBoolean(PERFS_MAP_ELEVATION_GROUND_BASED, PERFS_MAP_ELEVATION_GROUND_BASED_DEFAULT);
		// The setting is a comma-separated list: "a,b" gives {"a","b"}, while an unset key gives a
		// one-element array holding an empty string rather than an empty array.
		geoFeatureClasses = prefs.getString(PREFS_GEO_FEATURE_CLASSES, "").split(",");
		geoCountryCode = prefs.getString(PREFS_GEO_COUNTRY_CODE, "");		
		
		
		// These two settings are read through getString, which reads the same storage as the
		// direct prefs calls.
		minTimeLocUpd = Integer.parseInt(getString(Preferences.PREFS_MIN_TIME_LOC_UPD, PREFS_MIN_TIME_LOC_UPD_DEFAULT));
		minDistLocUpd = Integer.parseInt(getString(Preferences.PREFS_MIN_DIST_LOC_UPD, PREFS_MIN_DIST_LOC_UPD_DEFAULT));
		
		// An unset label font size yields 6 here, replacing the field initialiser of 8.
		lblFontSize = Integer.parseInt(prefs.getString(PREFS_LABEL_FONT_SIZE, "6"));
		mfLblFontSize = Float.parseFloat(prefs.getString(PREFS_MF_LABEL_FONT_SIZE, "0.5"));
		
		trackStyle = prefs.getString(PREFS_TRACK_STYLE, PREFS_TRACK_STYLE_DEFAULT);
		lightPosX = prefs.getFloat(PREFS_LIGHT_POS_X, PREFS_LIGHT_POS_X_DEF);
		lightPosY = prefs.getFloat(PREFS_LIGHT_POS_Y, PREFS_LIGHT_POS_Y_DEF);
		lightPosZ = prefs.getFloat(PREFS_LIGHT_POS_Z, PREFS_LIGHT_POS_Z_DEF);
	}
	
	public void storePrefs(){
		// Copies all current values into a new map, so later writes to storage don't change the
		// snapshot.
		storedPrefs = new HashMap<String, Object>(prefs.getAll());
	}
	
	
	public void startSaveSession(){
		edit = prefs.edit();	
	}
	public void commit(){
		// Writes the session's changes synchronously. Cached fields such as mapRez keep their old
		// values until resetCaches is called.
		edit.commit();	
	}
	
	public void putInt(String name, int val){
		edit.putInt(name, val);	
	}
	
	public void putString(String name, String val){
		edit.putString(name, val);	
	}
	public void putFloat(String name, float val){
		edit.putFloat(name, val);	
	}
	public void putBoolean(String name, boolean val){
		edit.putBoolean(name, val);	
	}
	/**
	 * Unlike the cached getters, these read storage on each call.
	 */
	public String getString(String name, String val){
		return prefs.getString(name, val);	
	}
	public int getInt(String name, int val){
		return prefs.getInt(name, val);	
	}	
	public boolean getBoolean(String name, boolean val){
		return prefs.getBoolean(name, val);	
	}	
	
	public int getMapRez() {
		return mapRez;
	}
	
	public boolean isInternalShader() {
		return internalShader;
	}
	
	public int getMinTimeLocUpd() {
		return minTimeLocUpd;
	}
	public int getMinDistLocUpd() {
		return minDistLocUpd;
	}
	public String getMapOrientation() {
		return mapOrientation;
	}
	/**
	 * Each stat flag is read live from storage with its own default, so a change shows up without
	 * resetCaches.
	 */
	public boolean isStatAlt(){
		return getBoolean(PREFS_STAT_ALT, PREFS_STAT_ALT_DEFAULT);
	}
	// relative mean see level
	public boolean isStatLevel(){
		return getBoolean(PREFS_STAT_LEVEL, false);
	}
	// altitudine bazat pe GPS
	public boolean isStatAltGps(){
		return getBoolean(PREFS_STAT_ALT_GPS, PREFS_STAT_ALTG_DEFAULT);
	}
	// track length
	public boolean isStatLength(){
		return getBoolean(PREFS_STAT_TR_LENGTH, PREFS_STAT_TR_LENGTH_DEFAULT);
	}
	//current speed
	public boolean isStatCrtSpeed(){
		return getBoolean(PREFS_STAT_CRT_SPEED, PREFS_STAT_CRT_SPEED_DEFAULT);
	}
	//aver speed
	public boolean isStatAvSpeed(){
		return getBoolean(PREFS_STAT_AV_SPEED, PREFS_STAT_AV_SPEED_DEFAULT);
	}
	// display general info
	public boolean isStatGenInfo(){
		return getBoolean(PREFS_STAT_GEN_INFO, PREFS_STAT_GEN_INFO_DEFAULT);
	}
	
	public boolean isStatGpsCoord(){
		return getBoolean(PREFS_STAT_GPS_COORD, false);
	}
	
	public boolean isStatPressure(){
		return getBoolean(PREFS_STAT_PRESSURE, false);
	}
	
	public int getStateLocService(){
		return getInt(PREFS_STATE_LOC_SRV, 0);
	}
	public String getAltUm(){
		return altUm;
	}
	public String getDistUm(){
		return distUm;
	}
	public String getSpeedUm(){
		return speedUm;
	}
	
	/**
	 * These setters change only the cached field and write nothing; the next resetCaches restores
	 * the stored value.
	 */
	public void setMapBrightness(float val){
		mapBrightness = val ;
	}
	
	public float getMapBrightness() {
		return mapBrightness;
	}
	public void setMapElevationFactor(float val){
		mapElevationFactor = val ;
	}
	public void setMapContrast(float val){
		mapContrast = val ;
	}
	
	public float getMapContrast() {
		return mapContrast;
	}
	public float getMapElevationFactor() {
		return mapElevationFactor;
	}
	
	public boolean isShowLabelsAlways() {
		return showLabelsAlways;
	}
	
	public int getTrackColor() {
		return trackColor;
	}
	public int getTrackRecBldColor() {
		return trackRecBldColor;
	}
	public float getTrackThickness() {
		return trackThickness;
	}
	public float getCorrAzimuth(){
		return corrAzimuth;
	}
	public boolean getMapElevationGroundBased(){
		return mapElevationGroundBased;
	}

	public String[] getGeoFeatureClasses(){
		return geoFeatureClasses;
	}
	
	public String getGeoCountryCode(){
		return geoCountryCode;
	}
	
	public int getLblFontSize() {
		return lblFontSize;
	}
	public float getMfLblFontSize() {
		return mfLblFontSize;
	}
	public String getTrackStyle() {
		return trackStyle;
	}
	public boolean isFlightMode(){
		return getBoolean(PREFS_FLIGHT_MODE, false);
	}
	
	/**
	 * The adjustment applies only in flight mode. Otherwise, or when the stored string is not an
	 * integer, the result is 0. Example: flight mode on with "120" stored gives 120.
	 */
	public int getAltAdjustment(){
		if (!isFlightMode()) return 0;
		try {
			int adj = Integer.parseInt(getString(PREFS_ALT_ADJUST, "0"));
			return adj;
		}catch(Exception ex){
			return 0;
		}		
	}
	public float getLightPosX() {
		return lightPosX;
	}
	public float getLightPosY() {
		return lightPosY;
	}
	public float getLightPosZ() {
		return lightPosZ;
	}
	
	public boolean prefChanged(String key){
		// Reads current values live and compares one of them with the storePrefs snapshot through
		// Helper.equals. A key missing from the snapshot is looked up as null, as happens after
		// clearStoredPrefs.
		Map<String, ?> currPrefs = prefs.getAll();
		Object stStoredVal = storedPrefs.get(key);
		Object currVal = currPrefs.get(key);
		return !Helper.equals(stStoredVal, currVal);		
	}
	/**
	 * Empties the snapshot, so prefChanged compares against no stored values until storePrefs runs
	 * again.
	 */
	public void clearStoredPrefs(){
		if (storedPrefs!=null){
			storedPrefs.clear();
		}
	}
}
