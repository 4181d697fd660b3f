/*
 * Contract for a GLSurfaceView renderer that can also be cleared and exposes its map surface,
 * model and projector.
 */
package org.normelia;

import android.opengl.GLSurfaceView;

import org.normelia.objects.MapModel;
import org.normelia.objects.MapSurface;
import org.normelia.projection.Projector;

public interface IMapSurfaceRenderer extends GLSurfaceView.Renderer {

  void clear();

  MapSurface getMapSurface();

  MapModel getMapModel();

  Projector getProjector();
}
