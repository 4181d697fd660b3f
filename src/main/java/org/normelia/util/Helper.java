/*
 * Static helpers for a map app. They cover geodesic distance and in-place 3D point rotation, and
 * they inspect map sources on disk: a tile cache laid out as source/level/x/y.png.tile, a single
 * .map file, or another single file whose size comes from OziSystem. From these they derive zoom
 * levels, tile bounds and a geographic range. Range queries go through getMapCoords, whose
 * three-point list getMapRange turns into ordered min/max GPoints that isPointInMapRange and
 * getMiddlePoint consume. Bitmaps are converted to RGB565 buffers or OpenGL ES textures. The only
 * shared state is the menu id counter and one number formatter; the remaining helpers handle
 * files, wake locks, intents and permissions.
 */
package org.normelia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.normelia.maps.util.Map;
import org.normelia.objects.GPoint;
import org.normelia.objects.LPoint;
import org.normelia.objects.MapRenderContext;
import org.normelia.prefs.Preferences;
import org.normelia.providers.ITileSource;
import org.normelia.providers.MFTileSource;
import org.normelia.providers.TileSourceFactory;
import org.normelia.tracking.POIPoint;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.reader.MapFile;

/**
 * Collection of various commonly used shit.
 */
public class Helper {
	private static final String TAG = "Helper";
	private static final String TAG_LOG = "Helper";

	/**
	 * Formats with at least one integer digit and exactly five fraction digits, using the default
	 * locale's symbols.
	 */
	private static NumberFormat formatter = new DecimalFormat( "#0.00000" );
	/**
	 * Shared counter behind getNextMenuId; starts at 0 and is atomic, so ids stay distinct across
	 * threads.
	 */
	private static AtomicInteger seq = new AtomicInteger();

	/**
	 * Shrinks the range (a,b) so that a lies at most one unit below b on each axis.
	 */
	public static void limitRange( Point a, Point b ) {
		// Example: a=(2,3), b=(5,4): the x gap of 3 moves a.x to 4, while the y gap of 1 leaves
		// a.y alone. Gaps of 1 or less, including negative ones, are never changed.
		if ( ( b.x - a.x ) > 1 ) {
			a.x = b.x - 1;
		}
		if ( ( b.y - a.y ) > 1 ) {
			a.y = b.y - 1;
		}
	}

	/**
	 * Combines the haversine ground distance in metres with the absolute elevation difference as
	 * two legs of a right triangle, so the elevation must be in the same unit for the result to be
	 * consistent.
	 */
	public static float getDistance( GPoint a, GPoint b ) {
		float hDistance = getHDistance( a, b );
		float vDistance = Math.abs( a.getElevation() - b.getElevation() );

		return (float) Math.sqrt( hDistance * hDistance + vDistance * vDistance );
	}

	/**
	 * Haversine great-circle distance in metres on a sphere of the equatorial radius. Example: one
	 * degree of longitude along the equator gives aa ≈ 7.6e-5, cc ≈ 0.01745 rad, and a result of
	 * about 111319 m.
	 */
	private static float getHDistance( GPoint a, GPoint b ) {
		float R = 6378.137f; // Radius of earth in KM
		double dLat = Math.toRadians( b.getLatitude() - a.getLatitude() );
		double dLon = Math.toRadians( b.getLongitude() - a.getLongitude() );
		double latAR = Math.toRadians( a.getLatitude() );
		double latBR = Math.toRadians( b.getLatitude() );

		double aa = Math.sin( dLat / 2 ) * Math.sin( dLat / 2 ) + Math.sin( dLon / 2 ) * Math.sin( dLon / 2 ) * Math.cos( latAR ) * Math.cos( latBR );
		double cc = 2 * Math.atan2( Math.sqrt( aa ), Math.sqrt( 1 - aa ) );

		return (float) ( R * cc * 1000 );
	}

	/**
	 * Plain Euclidean distance in degrees, with no correction for latitude; fine for comparing
	 * nearby points, not for metres.
	 */
	public static float getLongLatDistance( GPoint a, GPoint b ) {

		return (float) Math.sqrt( ( a.getLongitude() - b.getLongitude() ) * ( a.getLongitude() - b.getLongitude() ) +
		                          ( a.getLatitude() - b.getLatitude() ) * ( a.getLatitude() - b.getLatitude() ) );
	}

	public static float getPjElevation( float a, float dRef ) {
		// Integer division. With a 256-pixel tile and a map resolution of 16, one texel step is 16
		// pixels; the elevation is then scaled by that step and divided by dRef, the metres per
		// step returned by getDRef.
		int dTexel = TileSystem.getTileSize() / Preferences.getInstance().getMapRez();
		return Preferences.getInstance().getMapElevationFactor() * dTexel * a / dRef;
	}

	/**
	 * Rotate a vector around Oz to a certain angle.
	 */
	/* 	|a|   |cos  -sin|	|x0 - cx|
	  	|b| = |         | * |       |
	  	|c|   |sin   cos|	|y0 - cy|
	*/
	public static void rotateOz( LPoint p, float angle ) {
		// The angle is in radians, as Math.cos and Math.sin expect; the point is rotated about the
		// origin and overwritten in place.
		float cos = (float) Math.cos( angle );
		float sin = (float) Math.sin( angle );

		float xi = p.x * cos - p.y * sin;
		float yi = p.x * sin + p.y * cos;

		p.x = xi;
		p.y = yi;
	}

	public static void rotateOz( LPoint center, LPoint p, float angle ) {
		float cos = (float) Math.cos( angle );
		float sin = (float) Math.sin( angle );

		// Translates to the center, rotates, then translates back, so center itself is unchanged.
		// Example: center (1,1), p (2,1), angle π/2 gives p ≈ (1,2).
		LPoint p0 = new LPoint();
		p0.x = p.x - center.x;
		p0.y = p.y - center.y;

		float xi = p0.x * cos - p0.y * sin;
		float yi = p0.x * sin + p0.y * cos;

		p.x = xi + center.x;
		p.y = yi + center.y;
	}

	/**
	 * Rotate a vector around Ox to a certain angle.
	 */
	/*
	|a|	=	|1 0        0   |	|x0 - cx|
	|b| 	= 	|0 cosA -sinA   | * |y0 - cy|
	|c| 	=	|0 sinA  cosA   |	|z0 - cz
		*/
	public static void rotateOx( LPoint p, float angle ) {
		// Rotates in the y-z plane only; x is left untouched.
		float cos = (float) Math.cos( angle );
		float sin = (float) Math.sin( angle );

		float yi = p.y * cos - p.z * sin;
		float zi = p.y * sin + p.z * cos;

		p.y = yi;
		p.z = zi;
	}

	public static void rotateOy( LPoint p, float angle ) {

		// Rotates in the x-z plane with x' = x·cos − z·sin, so a positive angle turns +x toward
		// +z; y is left untouched.
		float cos = (float) Math.cos( angle );
		float sin = (float) Math.sin( angle );

		float xi = p.x * cos - p.z * sin;
		float zi = p.x * sin + p.z * cos;

		p.x = xi;
		p.z = zi;
	}

	/**
	 * Return list of folder from given file parent
	 */
	public static List<File> getDirList( File parent ) {
		List<File> lst = new ArrayList<File>();

		// listFiles returns null when parent is not a directory or cannot be read; that case
		// yields an empty list rather than null.
		File[] a = parent.listFiles();
		if ( a != null ) {
			for ( File f : a ) {
				if ( f.isDirectory() ) {
					lst.add( f );
				}
			}
		}

		return lst;
	}

	/**
	 * Return list of file from given file parent with given extension suffix
	 */
	public static List<File> getFileList( File dir, String suffix ) {
		List<File> lst = new ArrayList<File>();

		// A null suffix passes a null filter, so every entry is listed; directories are then
		// dropped by the isFile check.
		File[] a = dir.listFiles( suffix != null ? new OnlyExt( suffix ) : null );
		if ( a != null ) {
			for ( File f : a ) {
				if ( f.isFile() ) {
					lst.add( f );
				}
			}
		}

		return lst;
	}

	/**
	 * check exist a token with given extension suffix
	 */
	public static boolean existAFileWithExt( File dir, String suffix ) {
		// Unlike getFileList, this has no isFile check, so any entry the filter accepts counts.
		File[] a = dir.listFiles( suffix != null ? new OnlyExt( suffix ) : null );

		if ( a != null && a.length > 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * Generate a unique ID for menu of my app
	 */
	public static final int getNextMenuId() {
		// Returns the current value and advances by one, so the first id handed out is 0.
		return seq.getAndIncrement();
	}

	public static final int getNextMenuId( int num ) {
		// Reserves a block of num consecutive ids and returns the first. Example: with the counter
		// at 5, getNextMenuId(3) returns 5 and the next call returns 8.
		return seq.getAndAdd( num );
	}

	/**
	 * Return the geographic common of middle point, the middle point of map
	 */
	public static final GPoint getMiddleMapPoint( File dir ) {
		GPoint mPoint = null;
		// Multiplies tile indexes by the tile size to get pixel coordinates. Index 2 of the coords
		// list carries the level in its x.
		int texel = TileSystem.getTileSize();

		List<Point> lst = getMapCoords( dir );
		if ( lst != null && lst.size() != 0 ) {
			int a = lst.get( 0 ).x;
			int b = lst.get( 0 ).y;
			int c = lst.get( 1 ).x;
			int d = lst.get( 1 ).y;
			int l = lst.get( 2 ).x;

			// Midpoint of the tile rectangle, whose max corner is exclusive. Example: tiles x
			// 10..12 stored as 10 and 13 give a pixel x of 11.5 tiles × texel.
			mPoint = new GPoint( ( c + a ) * texel / 2, ( d + b ) * texel / 2, l );
		}

		return mPoint;
	}

	/**
	 * Return the map range (2 points) in geographic degree.
	 */
	public static final List<GPoint> getMapRange( File dir ) {
		if ( dir == null ) {
			return null;
		}

		// A .map file is read by mapsforge directly; its bounding box is already in degrees, and
		// the file is closed before the points are built.
		if ( dir.isFile() && dir.getName().endsWith( ".map" ) ) {
			List<GPoint> lst = new ArrayList<>();
			MapFile mapFile = new MapFile( dir );
			BoundingBox bb = mapFile.boundingBox();
			mapFile.close();
			GPoint a = new GPoint( (float) bb.minLongitude, (float) bb.minLatitude, Float.NEGATIVE_INFINITY );
			GPoint b = new GPoint( (float) bb.maxLongitude, (float) bb.maxLatitude, Float.NEGATIVE_INFINITY );
			lst.add( a );
			lst.add( b );

			return lst;
		} else {
			int texel = TileSystem.getTileSize();
			List<Point> lst = getMapCoords( dir );
			GPoint mPoint1;
			GPoint mPoint2;

			if ( lst == null || lst.size() == 0 ) {
				return null;
			}

			int a = lst.get( 0 ).x;
			int b = lst.get( 0 ).y;
			int c = lst.get( 1 ).x;
			int d = lst.get( 1 ).y;
			int l = lst.get( 2 ).x;

			// Pads the tile rectangle by one tile on every side before projecting, so the range is
			// slightly wider than the tiles on disk.
			mPoint1 = new GPoint( ( a - 1 ) * texel, ( b - 1 ) * texel, l );
			mPoint2 = new GPoint( ( c + 1 ) * texel, ( d + 1 ) * texel, l );

			List<GPoint> lst1 = new ArrayList<GPoint>();
			// Min and max are taken on each axis because the projected pixel corners need not be
			// ordered in degrees; isPointInMapRange requires index 0 to hold the smaller values.
			GPoint a1 = new GPoint( Math.min( mPoint1.getLongitude(), mPoint2.getLongitude() ), Math.min( mPoint1.getLatitude(), mPoint2.getLatitude() ), 0f );
			GPoint a2 = new GPoint( Math.max( mPoint1.getLongitude(), mPoint2.getLongitude() ), Math.max( mPoint1.getLatitude(), mPoint2.getLatitude() ), 0f );
			lst1.add( a1 );
			lst1.add( a2 );

			return lst1;
		}
	}

	/**
	 * check a point inside a region (defined by 2 points also)
	 */
	public static final boolean isPointInMapRange( GPoint p, List<GPoint> lst ) {
		if ( p == null ) {
			return false;
		}

		// Expects lst in the order getMapRange builds it: minimum corner first, maximum second.
		// Bounds are inclusive.
		GPoint p1 = lst.get( 0 );
		GPoint p2 = lst.get( 1 );

		if ( p.getLatitude() >= p1.getLatitude() && p.getLatitude() <= p2.getLatitude() &&
		     p.getLongitude() >= p1.getLongitude() && p.getLongitude() <= p2.getLongitude() ) {
			return true;
		}

		return false;
	}

	/**
	 * Return a middle point, give a region
	 */
	public static final GPoint getMiddlePoint( List<GPoint> lst ) {
		GPoint p1 = lst.get( 0 );
		GPoint p2 = lst.get( 1 );

		// Midpoint in degrees; the elevation is set to negative infinity, like the .map range
		// points.
		GPoint p = new GPoint( p1.getLongitude() + ( p2.getLongitude() - p1.getLongitude() ) / 2,
				p1.getLatitude() + ( p2.getLatitude() - p1.getLatitude() ) / 2, Float.NEGATIVE_INFINITY );

		return p;
	}

	/**
	 * x = [minX, maxX]; y = [minY, maxY]; z = [firstLevel, lastLevel]
	 */
	private static final List<Point> getMapCoords( File dir ) {
		// Any file goes to the Ozi path, including a .map file when the caller has not handled
		// that case first.
		if ( dir.isFile() ) {
			return getOziMapCoords();
		}

		return getMapSysTileCoords( dir );
	}

	private static final List<Point> getOziMapCoords() {
		Map map = OziSystem.getMap();
		List<Point> lst = new ArrayList<>();

		lst.add( new Point( 1, 1 ) );
		// Width and height in whole tiles, with integer division dropping any partial tile; the
		// level is fixed at 1.
		lst.add( new Point( map.width / TileSystem.getTileSize(), map.height / TileSystem.getTileSize() ) );
		lst.add( new Point( 1, 1 ) );

		return lst;
	}

	private static final List<Point> getMapSysTileCoords( File dir ) {
		List<File> lstRootDir = Helper.getDirList( dir );
		if ( lstRootDir.size() == 0 ) {
			return null;
		}

		// Only the first source directory is inspected, and listFiles gives no guaranteed order,
		// so with several sources the pick is arbitrary.
		List<File> lstLevel = Helper.getDirList( lstRootDir.get( 0 ) );
		if ( lstLevel.size() == 0 ) {
			return null;
		}

		int firstLevel = Integer.MAX_VALUE;
		File leastLevelDir = null;

		try {
			for ( File f : lstLevel ) {
				// Any non-numeric level directory name makes the whole layout unreadable and
				// returns null.
				int z = Integer.parseInt( f.getName() );
				if ( firstLevel > z ) {
					firstLevel = z;
					leastLevelDir = f;
				}
			}
		} catch ( NumberFormatException e ) {
			return null;
		}

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		// Only the lowest level is scanned, so lastLevel is reported equal to firstLevel.
		int lastLevel = firstLevel;

		List<File> lstX = Helper.getDirList( leastLevelDir );
		if ( lstX.size() == 0 ) {
			return null;
		}

		try {
			for ( File f : lstX ) {
				int x = Integer.parseInt( f.getName() );
				if ( x < minX ) {
					minX = x;
				}
				if ( x > maxX ) {
					maxX = x;
				}
			}
		} catch ( NumberFormatException e ) {
			return null;
		}

		// The y range comes from the first x directory alone; other columns are assumed to hold
		// the same rows.
		File leastEPlusDir = lstX.get( 0 );
		List<File> lstFile = Helper.getFileList( leastEPlusDir, null );

		for ( File f : lstFile ) {
			int y;
			try {
				// File names must look like "<y>.png.tile". A name without that suffix gives
				// indexOf −1, and substring throws, which also returns null.
				y = Integer.parseInt( f.getName().substring( 0, f.getName().indexOf( ".png.tile" ) ) );
			} catch ( Exception e ) {
				return null;
			}

			if ( y < minY ) {
				minY = y;
			}

			if ( y > maxY ) {
				maxY = y;
			}
		}

		List<Point> lst = new ArrayList<Point>();
		lst.add( new Point( minX, minY ) );
		// The max corner is exclusive. Example: x dirs 10, 11, 12 and files 40..42 give (10,40)
		// and (13,43).
		lst.add( new Point( maxX + 1, maxY + 1 ) );
		lst.add( new Point( firstLevel, lastLevel ) );

		return lst;
	}

	public static final int getFirstLevel( File dir ) {
		if ( dir.isFile() ) {
			// A single file is treated as a source that starts at level 1. Empty or unparsable
			// layouts give 0, not an exception.
			return 1;
		}

		List<File> lstRootDir = Helper.getDirList( dir );
		if ( lstRootDir.size() == 0 ) {
			return 0;
		}

		List<File> lstLevel = Helper.getDirList( lstRootDir.get( 0 ) );
		if ( lstLevel.size() == 0 ) {
			return 0;
		}

		int firstLevel = Integer.MAX_VALUE;

		try {
			for ( File f : lstLevel ) {
				int z = Integer.parseInt( f.getName() );
				if ( firstLevel > z ) {
					firstLevel = z;
				}
			}
		} catch ( NumberFormatException e ) {
			return 0;
		}

		return firstLevel;
	}

	/**
	 * Return last level
	 */
	public static final int getLastLevel( File dir ) {
		if ( dir.isFile() ) {
			// A single file is treated as reaching level 19.
			return 19;
		}

		List<File> lstRootDir = Helper.getDirList( dir );
		if ( lstRootDir.size() == 0 ) {
			return 0;
		}

		List<File> lstLevel = Helper.getDirList( lstRootDir.get( 0 ) );
		if ( lstLevel.size() == 0 ) {
			return 0;
		}

		int lastLevel = Integer.MIN_VALUE;

		try {
			for ( File f : lstLevel ) {
				int z = Integer.parseInt( f.getName() );
				if ( lastLevel < z ) {
					lastLevel = z;
				}
			}
		} catch ( NumberFormatException e ) {
			return 0;
		}

		return lastLevel;
	}

	public static final ITileSource getTileSource( File dir ) {

		if ( dir.isFile() && dir.getName().endsWith( ".map" ) ) {
			// A .map file always uses the source registered as "MapsForge"; a tile cache uses the
			// name of its first source directory. A non-.map file has no subdirectories and so
			// yields null.
			return TileSourceFactory.getTileSource( "MapsForge" );
		}

		List<File> lstRootDir = Helper.getDirList( dir );
		if ( lstRootDir.size() == 0 ) {
			return null;
		}

		return TileSourceFactory.getTileSource( lstRootDir.get( 0 ).getName() );
	}


	public static final boolean mapHasLevelIn( File dir, int level ) {
		if ( dir.isFile() && dir.getName().endsWith( ".map" ) ) {
			// For a .map file the answer comes from the zoom limits of a fresh MFTileSource, not
			// from the file itself.
			int lMin = new MFTileSource().getMinimumZoomLevel();
			int lMax = new MFTileSource().getMaximumZoomLevel();

			return ( lMin <= level && lMax >= level );
		}

		List<File> lstRootDir = Helper.getDirList( dir );
		if ( lstRootDir.size() == 0 ) {
			return false;
		}

		List<File> lstLevel = Helper.getDirList( lstRootDir.get( 0 ) );
		if ( lstLevel.size() == 0 ) {
			return false;
		}

		try {
			for ( File f : lstLevel ) {
				// The scan stops at the first match, so a bad name after a match does not turn the
				// result false.
				int z = Integer.parseInt( f.getName() );

				if ( z == level ) {
					return true;
				}
			}
		} catch ( NumberFormatException e ) {
			return false;
		}

		return false;
	}

	/**
	 * Return geographic distance
	 */
	public static final float getDRef( int level, Point p1 ) {

		int tileSize = TileSystem.getTileSize();

		// The ground distance in metres covered by one texel step eastward from the corner of tile
		// p1 at this level.
		int step = tileSize / Preferences.getInstance().getMapRez();
		GPoint a = new GPoint( p1.x * tileSize, p1.y * tileSize, level );
		GPoint b = new GPoint( p1.x * tileSize + step, p1.y * tileSize, level );

		return getHDistance( a, b );
	}

	public static List<GPoint> getGPointList( List<POIPoint> ppList ) {
		List<GPoint> gpList = new ArrayList<>();
		for ( POIPoint p : ppList ) {
			// The result keeps the order of ppList and holds the POIs' own point objects.
			gpList.add( p.getgPoint() );
		}

		return gpList;
	}

	/**
	 * Packs each ARGB pixel into RGB565 by keeping the top 5, 6 and 5 bits of red, green and blue;
	 * alpha is dropped. Example: 0xFFFF0000 becomes 0xF800. A bitmap that throws
	 * IllegalStateException while reading rows yields null.
	 */
	public static ShortBuffer getTextureBuffer( Bitmap bitmap ) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int[] row = new int[ width ];

		short[] pixels = new short[ width * height ];
		int pixel = 0;

		for ( int y = 0; y < height; y++ ) {
			try {
				bitmap.getPixels( row, 0, width, 0, y, width, 1 );
			} catch ( IllegalStateException e ) {
				return null;
			}
			for ( int i = 0; i < width; i++, pixel++ ) {
				int v = row[ i ];
				pixels[ pixel ] = (short) ( ( ( v >> 19 ) & 0x1f ) << 11
				                            | ( ( v >> 10 ) & 0x3f ) << 5
				                            | ( ( v >> 3 ) & 0x1f ) );
			}
		}

		return ShortBuffer.wrap( pixels, 0, width * height );
	}

	public static int[] glBindTextureES( Bitmap bitmap ) {
		Log.d( TAG_LOG, "begin binding tex tile " );
		int[] mTextureID = new int[ 1 ];
		// Needs a current GLES context on the calling thread. The caller owns the returned texture
		// name and must delete it.
		GLES20.glGenTextures( 1, mTextureID, 0 );

		if ( bitmap == null ) {
			// A null bitmap yields an empty array rather than the generated texture name, which is
			// deleted again.
			GLES20.glDeleteTextures( 1, mTextureID, 0 );
			return new int[ 0 ];
		}

		int tileSize = TileSystem.getTileSize();

		if ( bitmap.getWidth() != tileSize ) {
			// getResizedBitmap only shrinks, so a narrower bitmap is uploaded at its own size.
			bitmap = getResizedBitmap( bitmap, tileSize, tileSize );
		}

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, mTextureID[ 0 ] );
		// Nearest filtering when minifying and linear when magnifying; both axes repeat at the
		// edges.
		GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
		GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D,
				GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT );

		// A recycled bitmap leaves the texture bound but with no image uploaded.
		if ( bitmap.isRecycled() ) {
			return mTextureID;
		}

		GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );
		Log.d( TAG_LOG, "texture bound for tile " );

		return mTextureID;

	}

	public static void checkGlError( String op ) {
		int error;
		// glGetError reports one flag per call, so it is looped until GL_NO_ERROR to log and clear
		// every pending error.
		while ( ( error = GLES20.glGetError() ) != GLES20.GL_NO_ERROR ) {
			Log.e( TAG_LOG, op + ": glError " + error );
		}
	}

	private static Bitmap getResizedBitmap( Bitmap bm, int newHeight, int newWidth ) {
		// Returns the input untouched when it is narrower than the target. Otherwise it scales
		// both axes independently, so the aspect ratio may change.
		if ( bm.getWidth() < newWidth ) {
			return bm;
		}

		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ( (float) newWidth ) / width;
		float scaleHeight = ( (float) newHeight ) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale( scaleWidth, scaleHeight );

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bm, 0, 0, width, height, matrix, false );

		return resizedBitmap;
	}


	/**
	 * h = false ==> newBmp = [tobj, appendBmp] or [ tobj ]
	 * h = true  ==> newBmp = [tobj | appendBmp] or [ tobj ]
	 */
	public static Bitmap combineBitmaps( Bitmap tobj, Bitmap appendBmp, boolean h ) {
		// A null or empty tobj returns appendBmp as is, and an empty appendBmp returns tobj, so
		// the result can be either input rather than a new bitmap.
		if ( tobj == null || tobj.getHeight() <= 0 || tobj.getWidth() <= 0 ) {
			return appendBmp;
		}

		if ( appendBmp.getHeight() <= 0 || appendBmp.getWidth() <= 0 ) {
			return tobj;
		}

		Bitmap c;

		if ( h ) {
			// The combined size follows tobj on the cross axis, so a taller or wider appendBmp is
			// cropped. Example: 256×256 joined side by side with 256×256 gives 512×256.
			c = Bitmap.createBitmap( tobj.getWidth() + appendBmp.getWidth(), tobj.getHeight(), Bitmap.Config.ARGB_8888 );
		} else {
			c = Bitmap.createBitmap( tobj.getWidth(), tobj.getHeight() + appendBmp.getHeight(), Bitmap.Config.ARGB_8888 );
		}

		Canvas canvas = new Canvas( c );

		if ( h ) {
			canvas.drawBitmap( tobj, 0, 0, null );
			canvas.drawBitmap( appendBmp, tobj.getWidth(), 0, null );
		} else {
			canvas.drawBitmap( tobj, 0, 0, null );
			canvas.drawBitmap( appendBmp, 0, tobj.getHeight(), null );
		}

		return c;
	}

	public static int mod( int n, int M ) {
		int ret;
		// Positive n uses %. Zero and negative n add M until the value is non-negative. Example:
		// mod(-7, 5) steps −7 → −2 → 3.
		if ( n > 0 ) {
			return n % M;
		}

		for ( ret = n; ret < 0; ret += M ) {
		}

		return ret;
	}

	public static String formatCoord( float coord ) {
		return formatter.format( (double) coord );
	}

	public static boolean isNaN( GPoint p ) {
		// Checks the projected x and y coordinates, not latitude and longitude.
		if ( Float.isNaN( p.getxCoord() ) ) {
			return true;
		}

		if ( Float.isNaN( p.getyCoord() ) ) {
			return true;
		}

		return false;
	}

	/**
	 * Helper method to copy a file to another location.
	 */
	public static void copyFile( File srcFile, File destFile ) throws EMException {
		InputStream is = null;
		OutputStream os = null;

		try {
			is = new FileInputStream( srcFile );
			// FileOutputStream truncates an existing destination. Copying uses a 1 KB buffer, and
			// errors are wrapped in EMException.
			os = new FileOutputStream( destFile );

			byte[] buf = new byte[ 1024 ];
			int len = 0;
			while ( ( len = is.read( buf ) ) > 0 ) {
				os.write( buf, 0, len );
			}
		} catch ( FileNotFoundException e ) {
			throw new EMException( e );
		} catch ( IOException e1 ) {
			throw new EMException( e1 );
		} finally {
			try {
				if ( is != null ) {
					is.close();
				}
				if ( os != null ) {
					os.close();
				}
			} catch ( IOException e2 ) {
				// do nothing
			}
		}
	}

	/**
	 * Helper method to recursively delete subfolder and files.
	 */
	public static void deleteRecursive( File f ) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		// Individual delete failures are silently ignored.
		if ( f.isDirectory() && f.listFiles().length != 0 ) {
			for ( File s : f.listFiles() ) {
				deleteRecursive( s );
			}
		}
		f.delete();
	}


	public static String getCurrentVersion( Context context ) {
		try {
			// Returns null if the package cannot be found.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			return pInfo.versionName;
		} catch ( PackageManager.NameNotFoundException e ) {
			return null;
		}
	}

	public static void showMemInfo() {
		// Reports the native heap in bytes, not the Java heap.
		Log.d( TAG_LOG, "Allocated heap mem: " + Debug.getNativeHeapAllocatedSize() + "; Free heap mem: " + Debug.getNativeHeapFreeSize() );
	}

	public static Bitmap loadBitmap( Context context, int resourceId ) {
		// decodeStream returns null for data it cannot decode. The stream is closed either way.
		InputStream is = context.getResources().openRawResource( resourceId );
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream( is );
		} finally {
			try {
				is.close();
			} catch ( IOException e ) {
				// Ignore.
			}
		}

		return bitmap;
	}

	public static void showToastMessage( final MapRenderContext xrc, final String message ) {
		Runnable test = new Runnable() {
			@Override
			public void run() {
				Toast.makeText( xrc.getContext(), message, Toast.LENGTH_LONG ).show();
			}
		};

		// Posting through the context's handler shows the Toast on that handler's thread, so
		// callers on other threads, such as the renderer, can use this.
		xrc.getHandler().post( test );
	}

	/**
	 * Projects the geographic point on the given level and returns its map coordinates.
	 */
	public static Point convertToMapPoint( GPoint p, int level ) {
		// Mutates p by projecting it at the given level. The coordinates are then truncated toward
		// zero.
		p.setCoords( level );
		return new Point( (int) p.getxCoord(), (int) p.getyCoord() );
	}

	public static boolean checkContext( MapRenderContext xrc ) {
		// A null context object counts as usable. Otherwise the context must be an Activity, which
		// is cast and treated as unusable while finishing.
		if ( xrc == null ) {
			return true;
		}

		if ( xrc.getContext() == null ) {
			return false;
		}

		if ( ( (Activity) xrc.getContext() ).isFinishing() ) {
			return false;
		}

		return true;
	}

	/**
	 * Check two object are equal to each other.
	 */
	public static boolean equals( Object a, Object b ) {
		if ( a == null && b == null ) {
			return true;
		}

		if ( a == null && b != null ) {
			return false;
		}

		// A non-null a delegates to its own equals, which decides how a null b is treated.
		return a.equals( b );
	}

	/**
	 * Return the track color for the given track source.
	 */
	public static int getTrackColor( String src ) {

		// "track_bld" and "track_rec" both read getTrackRecBldColor; any other value, including
		// null, reads getTrackColor.
		if ( "track_bld".equals( src ) ) {
			return Preferences.getInstance().getTrackRecBldColor();
		} else if ( "track_rec".equals( src ) ) {
			return Preferences.getInstance().getTrackRecBldColor();
		} else {
			return Preferences.getInstance().getTrackColor();
		}
	}

	public static PowerManager.WakeLock acquireWakeLock( Context ctx, PowerManager.WakeLock wakeLock ) {
		Log.i( TAG, "Acquiring wake lock." );
		try {
			PowerManager pm = (PowerManager) ctx.getSystemService( Context.POWER_SERVICE );
			if ( pm == null ) {
				Log.e( TAG, "Power manager null." );
				return wakeLock;
			}
			// An existing lock is reused. A new partial lock keeps the CPU on and is tagged
			// "Helper".
			if ( wakeLock == null ) {
				// PARTIAL_WAKE_LOCK: Ensures that the CPU is running; the screen and keyboard backlight will be allowed to go off.
				wakeLock = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, TAG );
				if ( wakeLock == null ) {
					Log.e( TAG, "Cannot create a new wake lock." );
					return null;
				}
			}
			if ( !wakeLock.isHeld() ) {
				// Acquired with no timeout, so the caller must keep the returned lock and release
				// it.
				wakeLock.acquire();
				if ( !wakeLock.isHeld() ) {
					Log.e( TAG, "Cannot acquire wake lock." );
				}
			}
		} catch ( RuntimeException e ) {  // catch the underlying exceptions
			// Runtime failures are logged, and the lock as it stands, possibly unheld, is
			// returned.
			Log.e( TAG, e.getMessage(), e );
		}
		return wakeLock;
	}


	/**
	 * Shortcut to Intent creation.
	 */
	public static final Intent newIntent( Context context, Class<?> cls ) {
		// NEW_TASK allows starting from a non-Activity context. CLEAR_TOP finishes activities
		// above an existing instance of cls.
		return new Intent( context, cls ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
	}

	/**
	 * Check permissions at runtime.
	 */
	public static final boolean checkPermissions( Activity activity, String[] permissions ) {
		for ( String permission : permissions ) {
			// On the first missing permission, the whole array is requested with code 123, and the
			// answer arrives in the activity's permission result callback. An empty array returns
			// true.
			if ( ActivityCompat.checkSelfPermission( activity, permission ) != PackageManager.PERMISSION_GRANTED ) {
				ActivityCompat.requestPermissions( activity, permissions, 123 );
				return false;
			}
		}
		return true;
	}

	private static final String getStringImg( String[] args ) {
		String ret = "";
		for ( int i = 0; i < args.length; i++ ) {
			ret += args[i];
			if ( i < args.length - 1 ) {
				ret += ", ";
			}
		}

		return ret;
	}

	/**
	 * Check whether Google Play services are available.
	 */
	public static boolean isGooglePlayServicesAvailability( Context context ) {
		// True only for SUCCESS; any state that needs an update or resolution counts as
		// unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context ) == ConnectionResult.SUCCESS;
	}

}
