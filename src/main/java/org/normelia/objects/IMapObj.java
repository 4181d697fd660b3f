/*
 * Named, typed map object that prepares rendering data, draws and clears.
 */
package org.normelia.objects;

public interface IMapObj {
	
	public String getName();
	
	public String getType();
	
	public void prepareRenderingData(MapRenderContext pRenderCtxt, MapTileSrf pTileSrf);

	public void drawES();
	
	public void clear();
}
