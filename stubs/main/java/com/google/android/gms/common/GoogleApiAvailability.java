// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability:
// a plain stand-in written from the app's callers, not the real library.
// Play services count as available when some activity answers the place picker intent.
package com.google.android.gms.common;

import android.content.Context;
import android.content.Intent;

public class GoogleApiAvailability {

  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return instance;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    // Same action as PlacePicker.IntentBuilder.build().
    Intent intent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
    if (context.getPackageManager().resolveActivity(intent, 0) != null) {
      return ConnectionResult.SUCCESS;
    }
    return ConnectionResult.SERVICE_MISSING;
  }
}
