/*
 * Reads terrain heights from tile files and sets them on GPoint objects. Each file holds 1201 rows
 * of 1201 two-byte samples for one degree square, with row 0 at the north edge. prepare opens the
 * file for one point, or the files for the four corners of a box, into rafMap. When one file is
 * enough it also becomes raf, and every lookup uses it; otherwise each point finds its file by
 * name. A height is interpolated over a triangle of three neighbouring samples. A void sample is
 * replaced by a sample found on a spiral whose spacing, step, is set by calculateElevations.
 */
package org.normelia.providers;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.normelia.objects.DPoint;
import org.normelia.objects.GPoint;
import org.normelia.operations.MapSrfOperations;
import org.normelia.prefs.Preferences;
import org.normelia.util.ElevFileCecker;
import org.normelia.util.FilePaths;

public class ElevLoader {
	/**
	 * Grid steps per degree, so the fraction 0.5 of a degree maps to sample 0.5 / (1/1200) = 600.
	 */
	private static final int NR_STEP_GRID = 1200;
	private static final String TAG_LOG = "ElevLoader";
	private static final float EMPTY_ELEVATION = -32768;
	private double umGrid; 
	private RandomAccessFile raf;
	/**
	 * (1200 + 1) * 2 = 2402 bytes, because a row holds 1201 two-byte samples and includes both
	 * edges of the degree.
	 */
	private int nrBytesPerRow;
	/**
	 * Spacing, in samples, between probes of the void spiral; calculateElevations sets it.
	 */
	private int step = 1;
	
	/**
	 * Keys are file names without the ".hgt" suffix, the same names calculateElevation looks up.
	 */
	private Map<String, RandomAccessFile> rafMap = new HashMap<>();

	public ElevLoader() {
		super();
		umGrid = 1.0/NR_STEP_GRID;
		nrBytesPerRow = (NR_STEP_GRID + 1)*2;
	}


	/**
	 * close runs first, so raf is null unless exactly one file is needed. Any file that fails to
	 * open ends the method early, and the files opened before it stay in rafMap.
	 */
	public void prepare(GPoint p, GPoint p2){
        Log.d(TAG_LOG, "buildGrid begin");
        
        close();
        String fileName = ElevFileCecker.getElevFileName(p).toString();
        RandomAccessFile randomAccessFile = null;
        try {
			randomAccessFile = getSrtmFile(p);
			rafMap.put(fileName, randomAccessFile);
			
		} catch (FileNotFoundException e) {
			return;
		}
        
        // With no second point, or with both points in the same file, that single file becomes
        // raf, so lookups skip the map.
        if(p2 == null){
        	raf = randomAccessFile;
        	return;
        }
        
        String fileName2 = ElevFileCecker.getElevFileName(p2).toString();
        
        if (fileName.equals(fileName2)){
        	raf = randomAccessFile;
        	return;
        }
        
		try {
			randomAccessFile = getSrtmFile(p2);
			rafMap.put(fileName2, randomAccessFile);
		    
		} catch (FileNotFoundException e) {
			return;
		}
		
		// These are the two remaining corners of the box, so a box crossing a degree line in both
		// directions gets its four files.
		GPoint gp3 = new GPoint(p2.getLongitude(), p.getLatitude());
		GPoint gp4 = new GPoint(p.getLongitude(), p2.getLatitude());
		
		fileName = ElevFileCecker.getElevFileName(gp3).toString();
		
        try {
			randomAccessFile = getSrtmFile(gp3);
			rafMap.put(fileName, randomAccessFile);
			
		} catch (FileNotFoundException e) {
			return;
		}
        
        fileName = ElevFileCecker.getElevFileName(gp4).toString();
		
        try {
			randomAccessFile = getSrtmFile(gp4);
			rafMap.put(fileName, randomAccessFile);
			
		} catch (FileNotFoundException e) {
			return;
		}
		
		Log.d(TAG_LOG, "buildGrid end");

    }
	
    /**
     * step is the longitude gap between the first two points of row 0, in samples: a 0.01 degree
     * gap gives 12, and anything under 1/1200 degree gives 0, which is raised to 1. Every row is
     * walked for the length of row 0.
     */
    public void calculateElevations(GPoint gp[][]){
        Log.d(TAG_LOG, "Elevation calculations, begin");
        
        if(gp == null || gp.length == 0 || gp[0][1] == null || gp[0][0] == null){
        	Log.d(TAG_LOG, "ooops ! ooops ! ooops ! ooops ! ooops ! ");
        	return;
        }
        
        step = (int) ((gp[0][1].getLongitude() - gp[0][0].getLongitude())*NR_STEP_GRID);
        if(step == 0){
        	step = 1;
        }
        
        for(int i = 0; i < gp.length; i++){
        	for(int j = 0; j < gp[0].length; j++){
        		calculateElevation(gp[i][j]);
        	}
        }
        Log.d(TAG_LOG, "Elevation calculations, end");
    }

	/**
	 * Uses raf, or else the file named for gp; with neither, the elevation is set to 0. The
	 * longitude fraction is measured east from the cell's west edge, and the latitude fraction
	 * south from its north edge: 23.25 gives 0.25, or 300; -23.25 gives 1 - 0.25 = 0.75, or 900;
	 * 45.75 gives 0.25, or 300.
	 */
	public float calculateElevation(GPoint gp) {
		RandomAccessFile raf = this.raf;
		if(raf == null) {
			String fileName = ElevFileCecker.getElevFileName(gp);
			raf = rafMap.get(fileName);
			if(raf == null){
				gp.setElevation(0);
				return 0;
			}
		}
		if (gp == null)
			return 0;

		double x, y;

		x = gp.getLongitude() >= 0 ? gp.getLongitude() - (int) gp.getLongitude()
				: 1.0f - ((int) gp.getLongitude() - gp.getLongitude());
		y = gp.getLatitude() >= 0 ? 1.0f - (gp.getLatitude() - (int) gp.getLatitude())
				: (int) gp.getLatitude() - gp.getLatitude();
		
		x = x / umGrid;
		y = y / umGrid;
		
		float elevation = getElevation(raf, (float)x, (float)y);
		gp.setElevation(elevation);
		
		return elevation;
	}
	
	
	
	/**
	 * The diagonal from (ix, iy+1) to (ix+1, iy) splits the grid square. When the fractions sum to
	 * under 1 the upper-left triangle with (ix, iy) is used, else the lower-right one with (ix+1,
	 * iy+1). For example, (300.2, 300.3) sums to 0.5 and uses (300,300), (301,300) and (300,301).
	 * The result is read from vr5.elev after intersect.
	 */
	private float getElevation(RandomAccessFile raf, float xf, float yf){
		//Intersect 3 points
		int ix = (int)xf, iy = (int)yf;
		MapSrfOperations op = new MapSrfOperations();
		
		DPoint vr1 = new DPoint(ix, iy+1);
		DPoint vr2 = new DPoint(ix, iy); 
		DPoint vr3 = new DPoint(ix+1, iy);
		DPoint vr4 = new DPoint(ix+1, iy+1);
		DPoint vr5 = new DPoint(xf, yf);
		vr1.elev = getRawPElevation(raf, ix, iy + 1);       
		vr3.elev = getRawPElevation(raf, ix + 1, iy);
		
		// pick the grid triangle that contains the point
		if ((double) (xf - ix) + (yf - iy) < 1){
			vr2.elev = getRawPElevation(raf, ix, iy);
			op.intersect(vr5, vr2, vr3, vr1);
		}else{
			vr4.elev = getRawPElevation(raf, ix + 1, iy + 1);
			op.intersect(vr5, vr4, vr1, vr3);
		}
		
		return vr5.elev;
	}
	
	
	private float getRawPElevation(RandomAccessFile raf, int x, int y){
		double el = getRawElevation(raf, x, y);
		if(el == EMPTY_ELEVATION){
			el = aproximateElevation(raf, x, y);
		}
		
		return(float)el;
	}
	
	/**
	 * The offset is x*2 + y*2402, so (300,300) seeks to 721200. readShort reads a signed
	 * big-endian 16-bit value.
	 */
	private float getRawElevation(RandomAccessFile raf, int x, int y){
		// A failed read counts as a void sample, not as a height of 0.
		float el = EMPTY_ELEVATION;
		try {
			raf.seek(x * 2 + y*nrBytesPerRow);
			el = raf.readShort();
		} catch (Exception e) {
			Log.d(TAG_LOG, "Exception ", e);
		}
		
		return el;
	}
	
	// walks a growing spiral around the point until a non empty elevation is found
	private float aproximateElevation(RandomAccessFile raf, int x, int y){
		float el;
		int nrSteps = 0;
		
		for(int i = 0; i < Preferences.getInstance().getMapRez(); i++){
			nrSteps = i * 2;
			nrSteps ++;
			for(int j = 0; j < nrSteps; j++){
				x += step;
				el = getRawElevation(raf, x, y);
				if(el != EMPTY_ELEVATION){
					return el;
				}
			}
			for(int j = 0; j < nrSteps; j++){
				y -= step;
				el = getRawElevation(raf, x, y);
				if(el != EMPTY_ELEVATION){
					return el;
				}
			}
			nrSteps ++;
			for(int j = 0; j < nrSteps; j++){
				x -= step;
				el = getRawElevation(raf, x, y);
				if(el != EMPTY_ELEVATION){
					return el;
				}
			}
			for(int j = 0; j < nrSteps; j++){
				y += step;
				el = getRawElevation(raf, x, y);
				if(el != EMPTY_ELEVATION){
					return el;
				}
			}
		}
		
		return 0;
	}

	
	/**
	 * Opens the named ".hgt" file read-only from the elevation directory; a missing file throws
	 * FileNotFoundException.
	 */
	private RandomAccessFile getSrtmFile(GPoint point) throws FileNotFoundException{
    	String fileName =  ElevFileCecker.getElevFileName(point)+ ".hgt";
		File fp = new File(FilePaths.getSrtmDir(), fileName);
		
		RandomAccessFile raf = new RandomAccessFile(fp, "r");
		
		return raf;
	}
	
	/**
	 * The first IOException silently ends the loop. The files are forgotten either way, so the next
	 * prepare reads none of them.
	 */
	public void close(){
		try{
			Iterator<RandomAccessFile> i = rafMap.values().iterator();
			while(i.hasNext()){
				i.next().close();
			}
		}catch(  IOException ioe){}
		rafMap.clear();
		raf = null;
	}

}
