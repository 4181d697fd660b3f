// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng:
// a plain stand-in written from the app's callers, not the real library.
package com.google.android.gms.maps.model;

public class LatLng {

  public final double latitude;
  public final double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }
}
