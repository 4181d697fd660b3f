/*
 * Hosts the map download screen, forwarding the start and stop buttons to DownloadMapView, which
 * does the work. goToMap returns the typed map name only once a download has started and is no
 * longer running. onStop stops any download when the screen leaves view.
 */
package org.normelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.normelia.views.DownloadMapView;

public class DownloadMapActivity extends AppCompatActivity {

   public static final String DWL_MAP_NAME = "DWL_MAP_NAME";

   private DownloadMapView dwlMapView;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      //init
      Preferences.init(this);
      FilePaths.initInstance(this);

      //load view
      setContentView(R.layout.map_dwl);

      // Created only after setContentView, and used by every button handler and by onStop.
      dwlMapView = new DownloadMapView(this);
      dwlMapView.initView();
   }

   public void startDownloadMap(View view) {
      dwlMapView.startDownloadMap();
   }

   public void stopDownloadMap(View view) {
      dwlMapView.stopDownloadMap();
   }

   public void goToMap(View view) {

      // A running download is checked first, so its message wins over the not-started one.
      if (dwlMapView.isDwlInProgress()) {
         Toast.makeText(this, getString(R.string.downloadInProgress), Toast.LENGTH_LONG).show();

      } else if (!dwlMapView.isDwlStarted()) {
         Toast.makeText(this, getString(R.string.mapNotPrepared), Toast.LENGTH_LONG).show();

      } else {

         // Taken as typed, with no emptiness check.
         String mapName = ((EditText) findViewById(R.id.mapNameFld)).getText().toString();

            Intent intent = new Intent();
            intent.putExtra(DWL_MAP_NAME, mapName);
            setResult(Activity.RESULT_OK, intent);

            finish();
      }
   }

   @Override
   protected void onStop() {
      dwlMapView.stopDownloadMap();

      super.onStop();
   }
}
