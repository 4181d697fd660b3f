// Stand-in for Google Play services' com.google.android.gms.location.places.Place:
// a plain stand-in written from the app's callers, not the real library.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

  LatLng getLatLng();
}
