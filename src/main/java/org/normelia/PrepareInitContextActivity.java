package org.normelia;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the launcher activity: asks for the storage permission at start. The answer arrives in
 * the subclass's onRequestPermissionsResult with request code 101; until then the app runs on
 * internal storage.
 */
public abstract class PrepareInitContextActivity extends AppCompatActivity {

  protected static final int REQUEST_WRITE_STORAGE = 101;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runtime permissions exist from API 23; before that the manifest grant is enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && PlatformApi.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      PlatformApi.requestPermissions(this,
              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }
  }
}
