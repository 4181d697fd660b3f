package org.normelia.operations;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.normelia.objects.DPoint;
import org.normelia.objects.DSegment;
import org.normelia.objects.GPoint;
import org.normelia.objects.GPointComparator;
import org.normelia.objects.IMapObj;
import org.normelia.objects.MapSurface;
import org.normelia.objects.MapTileSrf;
import org.normelia.prefs.Preferences;
import org.normelia.tracking.POIPoint;
import org.normelia.tracking.TrackObj;
import org.normelia.util.Helper;
import org.normelia.util.TileSystem;

/**
 * help to operate with Map Surface.
 * 
 */
public class MapSrfOperations {
	private static final String TAG_LOG = "MapSrfOperations";	
	private int mapRez;
	private float tileSizeR;
	
	/**
	 * track will be displayed <code>ADD</code> meters from terrain.
	 */
	public static final float ADD     = 3.0f;

	public MapSrfOperations() {		
		 float tileSize = TileSystem.getTileSize();
		 mapRez = Preferences.getInstance().getMapRez();
		 // Size of one grid cell: the tile size split into mapRez cells, e.g. 256 / 16 = 16.
		 // mapRez is read once, so later preference changes do not reach this instance.
		 tileSizeR = tileSize / mapRez;
	}	
	
	/**
	 * determine the tile in which the dPoint has the x and y coordinate
	 * and then calculate the elevation,
	 * 
	 * @param tile
	 * @param dPoint
	 * @return true if the elevation was calculated
	 */
	public boolean intersect(GPoint tile[][], DPoint dPoint) {
		if(tile == null || tile.length == 0){
			return false;
		}
		// The grid must have mapRez + 3 rows. Its origin is row mapRez + 2, column 0, and rows are
		// addressed upward from it as mapRez + 2 - j.
		if(tile.length != mapRez + 3){
			return false;
		}
		float origX = tile[mapRez+2][0].getxCoord();
		float origY = tile[mapRez+2][0].getyCoord();
		float xi = dPoint.x -   origX;
		float yj = dPoint.y -   origY;

		int i = (int) (xi / tileSizeR);
		int j = (int) (yj / tileSizeR);
		float rx = xi - i * tileSizeR;
		float ry = yj - j * tileSizeR;
		
		// Clamping i and j to 0..mapRez + 1 keeps i + 1 and mapRez + 1 - j inside the grid. A
		// point outside the grid still gets an elevation from an edge cell, and true is returned.
		if(j >= mapRez+2){
			j = mapRez+1;
		}
		if(i >= mapRez+2){
			i = mapRez+1;
		}
		if(j <= -1){
			j = 0;
		}
		if(i <= -1){
			i = 0;
		}
		
		// The cell is split along its diagonal rx == ry. Each half is interpolated on its own
		// triangle, whose first corner shares a row with the second and a column with the third.
		float dif = ry - rx;
		if (dif < 0) {
			intersect(dPoint, new DPoint(tile[mapRez+2 - j][i + 1]),
					new DPoint(tile[mapRez+2 - j][i]),
					new DPoint(tile[mapRez + 1 - j][i + 1]));
		} else {
			intersect(dPoint, new DPoint(tile[mapRez +1 - j][i]),
					new DPoint(tile[mapRez+1 - j][i + 1]),
					new DPoint(tile[mapRez + 2 - j][i]));
		}
		return true;		
	}
	
	/** 
	 * basic on two point provide by the tracking device ( such as GPS )
	 * using the track segment and find the intersection points 
	 * segment end points are also included 
	 * with the terrain and map tiles and returns the intersection points. 
	 * 
	 * @param af previous point by the tracking device  
	 * @param a current point by the tracking device 
	 * @param mapSrfTiles a list of mapTileSrf objs that will be updated during the execution of the method 
	 * @return a list with intersection points of the map objects, first and last point is also considered
	 */
	public List<GPoint> buildTrackFragment(final MapSurface mapSrf, 
			final GPoint af, final GPoint a, List<MapTileSrf> mapSrfTiles){
		// Ordering and duplicate removal come from GPointComparator built on af, so points it
		// ranks equal are kept once.
		Set<GPoint> set = new TreeSet<GPoint>(new GPointComparator(af));
		// Elevations are written into the caller's af and a, raised by ADD.
		af.setElevation(ADD + mapSrf.getInternalElevation(af).getElevation());
		a.setElevation(ADD + mapSrf.getInternalElevation(a).getElevation());
		set.add(af);
		set.add(a);
		//first get map tiles that are intersected with the track segment
		DSegment seg = new DSegment(new DPoint(af), new DPoint(a));					
		// Tiles are appended to the caller's list, which is not cleared first. If no tile is
		// touched, an empty list is returned even though af and a are in the set.
		mapSrfTiles.addAll(getIntersectedMapTiles(mapSrf, af, a));
		if(mapSrfTiles.size() == 0){
			return new ArrayList<GPoint>();
		}
		int zoom = mapSrf.getZoomLevel();
		for(MapTileSrf mapTile : mapSrfTiles){
			GPoint[][] mapTilePoints = mapTile.getGridPoints();
			// The grid is treated as square: its row count bounds both indices. Each cell tests
			// three segments against the track segment: its edge along the row, its edge along the
			// column, and the diagonal between the other two corners.
			for(int valy = 0; valy < mapTilePoints.length - 1; valy++){
				for(int valx = 0; valx < mapTilePoints.length - 1; valx++){
					DSegment segX = new DSegment(
							new DPoint(mapTilePoints[valy][valx]), 
							new DPoint(mapTilePoints[valy][valx+1]));
					DSegment segY = new DSegment(
							new DPoint(mapTilePoints[valy][valx]), 
							new DPoint(mapTilePoints[valy+1][valx]));
					DSegment segDiag = new DSegment(
							new DPoint(mapTilePoints[valy+1][valx]), 
							new DPoint(mapTilePoints[valy][valx+1]));		


					DPoint isect;
					if ((isect = seg.getIntersection(segX)) != null){
						GPoint gPoint = new GPoint(isect.x, isect.y, zoom);
						gPoint.setElevation(ADD + mapTile.getSrtmElevation(gPoint).getElevation());
						set.add(gPoint);
					 
						
					}
					if  ((isect = seg.getIntersection(segY)) != null){
						GPoint gPoint = new GPoint(isect.x, isect.y, zoom);
						gPoint.setElevation(ADD + mapTile.getSrtmElevation(gPoint).getElevation());
						set.add(gPoint);
					
						
					}
					if  ((isect = seg.getIntersection(segDiag)) != null){
						 GPoint gPoint = new GPoint(isect.x, isect.y, zoom);
						 gPoint.setElevation(ADD + mapTile.getSrtmElevation(gPoint).getElevation());
						 set.add(gPoint);
					
					
						
					}
				}
			}
		}	 
		 if(set.size() == 0){
			 return new ArrayList<GPoint>();
		 }
		 List<GPoint> gPoints = new ArrayList<GPoint>();
		 for(GPoint b : set){
			 gPoints.add(b);
			 
		 }			 
		 set.clear();
		 return gPoints;
	}
	
	/**
	 * Splits the track into pieces inside the box, with left and top inclusive and right and
	 * bottom exclusive. Each piece also gets the point before it enters and the first point after
	 * it leaves, so pieces reach the box border. The result is a synchronized list.
	 */
	public List<IMapObj> getMapObs(TrackObj pelegTrackObj, List<POIPoint> pois, 
			GPoint leftTopPoint, GPoint rightDwPoint){
		Log.d(TAG_LOG,"begin getMapObs " + leftTopPoint + " ; rightDwPoint = " + rightDwPoint);
		List<IMapObj> mapObjs = Collections.synchronizedList(new ArrayList<IMapObj>());
		TrackObj mapObj = null;
		if(pelegTrackObj != null){
			List<GPoint> trackPoints = pelegTrackObj.getTrackPoints();
			// a null list has no lock to take
			if(trackPoints != null)
			synchronized (trackPoints) {
				if(trackPoints != null){
					GPoint prvPoint = null;
					for(GPoint gPoint : trackPoints){					
						if ((gPoint.getxCoord() >= leftTopPoint.getxCoord()) && 
								(gPoint.getxCoord() < rightDwPoint.getxCoord()) &&
								(gPoint.getyCoord() >= leftTopPoint.getyCoord()) && 
								(gPoint.getyCoord() < rightDwPoint.getyCoord())) {
							if(mapObj == null){
								mapObj = new TrackObj(pelegTrackObj.getTrackName(), pelegTrackObj.getType());
								if(prvPoint != null){
									mapObj.addTrackPoint(0, prvPoint);
								}
								mapObjs.add(mapObj);
							}
							mapObj.addTrackPoint(gPoint);
						} else {
							if(mapObj != null){
								mapObj.addTrackPoint(gPoint);
								mapObj = null;
							}
						}
						prvPoint = gPoint;
					}
				}
			}
		}
		if(pois != null){
			synchronized (pois) {
				for(POIPoint poi : pois){
					if ((poi.getgPoint().getxCoord() >= leftTopPoint.getxCoord()) && 
							(poi.getgPoint().getxCoord() < rightDwPoint.getxCoord()) &&
							(poi.getgPoint().getyCoord() >= leftTopPoint.getyCoord()) && 
							(poi.getgPoint().getyCoord() < rightDwPoint.getyCoord())) {
						mapObjs.add(poi);
					}
				}
			}
		}
		Log.d(TAG_LOG,"end getMapObs");
		return mapObjs;
	}
	
	/**
	 * returns the map tiles whose diagonals are intersected by the segment
	 * formed by <code>prePoint</code> and <code>gPoint</code>, or that contain
	 * one of these points
	 * @param prePoint
	 * @param gPoint
	 */
	public List<MapTileSrf> getIntersectedMapTiles(MapSurface mapSrf, GPoint prePoint, GPoint gPoint){

		List<MapTileSrf> mapSrfTiles = new ArrayList<MapTileSrf>();
		List<MapTileSrf> mapTiles = mapSrf.getMapTiles();
		DSegment seg = new DSegment(new DPoint(prePoint), new DPoint(gPoint));
		Point mPoint1 = Helper.convertToMapPoint(prePoint, mapSrf.getZoomLevel());
		Point mPoint2 = Helper.convertToMapPoint(gPoint, mapSrf.getZoomLevel());
		
		synchronized(mapTiles){
			for(MapTileSrf mapTile : mapTiles){
				GPoint[][] mapTilePoints = mapTile.getGridPoints();
				if(mapTilePoints == null || mapTilePoints[0][0] == null){
					continue;// skip map tiles without grid points
				}
				DPoint topLeftPoint = new DPoint(mapTilePoints[0][0]);
				DPoint dwRightPoint = new DPoint(mapTilePoints[mapTilePoints.length-1][mapTilePoints.length-1]);
				DPoint topRightPoint = new DPoint(mapTilePoints[0][mapTilePoints.length-1]);
				DPoint dwLeftPoint = new DPoint(mapTilePoints[mapTilePoints.length-1][0]);
				DSegment diagonal1 = new DSegment(topLeftPoint, dwRightPoint);
				DSegment diagonal2 = new DSegment(topRightPoint, dwLeftPoint);
				// The else-if chain adds a tile at most once. The endpoint checks catch a segment
				// that lies inside a tile without crossing either diagonal.
				if (seg.getIntersection(diagonal1) != null){									
					mapSrfTiles.add(mapTile);
				} else if (seg.getIntersection(diagonal2) != null){							
					mapSrfTiles.add(mapTile);
				} else if(mapTile.isPointInternal(mPoint1)){
					mapSrfTiles.add(mapTile);
				} else if(mapTile.isPointInternal(mPoint2)){
					mapSrfTiles.add(mapTile);
				}
			}
		}		
		return mapSrfTiles;
	}
	
	/**
	 * verify if exist a tile that has the point <code>gPoint</code> internal
	 * @param gPoint
	 * @return the tile containing the point, or null
	 */
	public MapTileSrf getIntersectedMapTile(MapSurface mapSrf, GPoint gPoint){
		List<MapTileSrf> mapTiles = mapSrf.getMapTiles();
		Point mPoint = Helper.convertToMapPoint(gPoint, mapSrf.getZoomLevel());
		synchronized(mapTiles){
			for(MapTileSrf mapTile : mapTiles){
				// When several tiles contain the point, the first one in list order is returned.
				if(mapTile.isPointInternal(mPoint)){
					return mapTile;
				}
			}
		}
		return null;		
	}
	
	/**
	 * sets the elevation of <code>ffp</code> by linear interpolation
	 * on the plane through <code>af</code>, <code>a</code> and <code>c</code>
	 * @param ffp
	 * @param af
	 * @param a
	 * @param c
	 */
	
	public void intersect(DPoint ffp, DPoint af,  DPoint a, DPoint c){
		
	    // a must differ from af only in x, and c only in y. An equal x or y makes b1 * b2 zero.
	    // Worked example: af (0,0,10), a (2,0,14), c (0,2,6) and ffp (1,1) give (40 - 8 + 8) / 4 =
	    // 10.
	    float b1 = a.x - af.x;
	    float b2 = c.y - af.y;
	    ffp.elev = (af.elev * b1 * b2 + (ffp.y - af.y) * b1 * (c.elev -af.elev) + 
	    (ffp.x - af.x) * (a.elev - af.elev) * b2)/ (b1 * b2);
	}
	
	/**
	 * return the map tile that has internal the point mapPoint
	 * @param lMapSrf
	 * @param mapPoint
	 * @return the tile containing the point, or null
	 */
	
	public MapTileSrf getMapIileSrf(MapSurface lMapSrf, Point mapPoint){
		List<MapTileSrf> mapTiles = lMapSrf.getMapTiles();
		synchronized(mapTiles){
			for(MapTileSrf mapTile : mapTiles){
				// Same lookup as getIntersectedMapTile, but for a point already in map
				// coordinates.
				if(mapTile.isPointInternal(mapPoint)){
					return mapTile;
				}
			}
		}
		return null;	
	}
}
