// Stand-in for Google Play services' com.google.android.gms.location.places.ui.PlacePicker:
// a plain stand-in written from the app's callers, not the real library.
// The picker is any activity answering the PICK_PLACE action; it returns the chosen place
// as double extras "latitude" and "longitude".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

  public static class IntentBuilder {

    public IntentBuilder() {
    }

    public Intent build(Activity activity) {
      return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
    }
  }

  /**
   * The place in the picker's result, null when the result carries none.
   */
  public static Place getPlace(Context context, Intent data) {
    if (data == null || !data.hasExtra("latitude") || !data.hasExtra("longitude")) {
      return null;
    }
    final LatLng ll = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
    return () -> ll;
  }
}
