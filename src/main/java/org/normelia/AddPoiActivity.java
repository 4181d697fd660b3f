/*
 * Collects a point-of-interest name and an optional camera photo and returns them to the calling
 * activity as result extras. takePicture creates a uniquely named temporary JPEG in the app's
 * external pictures folder and asks a camera app to write into it. onActivityResult decodes that
 * file for the preview, then moves it into the track image subfolder. tmpFileImage links the
 * capture request to its result, and fileImage links that result to addPoi.
 */
package org.normelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import org.normelia.prefs.Preferences;
import org.normelia.util.FilePaths;
import org.normelia.util.StreamUtils;

public class AddPoiActivity extends AppCompatActivity {

   public static final String POI_NAME = "POI_NAME";
   public static final String PICTURE_FILE_NAME = "PICTURE_FILE_NAME";
   public static final String TRACKS_IMG_DIR = "tracks_img";

   /**
    * Code sent with the camera intent and matched in onActivityResult; any other request code is
    * ignored there.
    */
   public static final int REQUEST_IMAGE_CAPTURE = 1;

   private String poiName;
   private EditText nameText;
   /**
    * Photo's location after the move; null until a move succeeds, and reset to null when a move
    * fails.
    */
   private File fileImage;
   private File tmpFileImage;

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      //init
      Preferences.init(this);
      FilePaths.initInstance(this);

      //load view
      setContentView(R.layout.add_poi);

      //load name field
      nameText = (EditText) findViewById(R.id.name_text);
      nameText.setText("");
      // Focus plus the explicit soft keyboard request let the name be typed at once.
      nameText.requestFocusFromTouch();

      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(nameText, 0);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

         if (tmpFileImage != null) {
            // Decoded from the temp path before that file is moved away.
            Bitmap imageBitmap = BitmapFactory.decodeFile(tmpFileImage.getAbsolutePath());

            File imgDir = new File(FilePaths.getTrackDir(), TRACKS_IMG_DIR);
            // mkdir creates only the last folder and its result is not checked; an existing folder
            // is fine.
            imgDir.mkdir();

            // The moved file keeps the generated temp name, and addPoi returns that name; a failed
            // move leaves no picture.
            fileImage = new File(imgDir, tmpFileImage.getName());
            try {
               StreamUtils.move(tmpFileImage, fileImage);
            } catch (IOException e) {
               e.printStackTrace();
               fileImage = null;
            }
            ImageView photoView = (ImageView) findViewById(R.id.poi_picture);
            photoView.setImageBitmap(imageBitmap);
         }
      }
   }

   public void addPoi(View view) {

      //check if not empty
      if (nameText.getText().toString().trim().length() == 0) {
         Toast.makeText(this, R.string.msg_cannot_be_empty, Toast.LENGTH_LONG).show();
      } else {
         // The emptiness check trims, so a name of only spaces is refused, but the name stored and
         // returned keeps its spaces.
         poiName = nameText.getText().toString();

         //call back service
         Intent intent = new Intent();
         intent.putExtra(POI_NAME, poiName);
         if (fileImage != null) {
            intent.putExtra(PICTURE_FILE_NAME, fileImage.getName());
         }
         setResult(Activity.RESULT_OK, intent);

         finish();
      }
   }

   public void takePicture(View view) {

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      try {
         // If the temp file cannot be created, the intent goes on without EXTRA_OUTPUT.
         takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Without an app that handles image capture, nothing is started and no result arrives.
      if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
         startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
      }
   }

   private Uri getImageUri() throws IOException {

      File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      poiName = nameText.getText().toString();
      // createTempFile keeps the IMG_ prefix and .jpg suffix and adds a unique middle part, so
      // each call yields a new file.
      tmpFileImage = File.createTempFile("IMG_", ".jpg", storageDir);

      return Uri.fromFile(tmpFileImage);
   }
}
