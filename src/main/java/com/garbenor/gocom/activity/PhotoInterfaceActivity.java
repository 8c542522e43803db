/*
 * Opens the system camera to write a photo to the path given in the "filePath" extra, then returns
 * a PhotoModel for that path in the "photoUri" extra. The path is kept in a field and saved in
 * onSaveInstanceState. If the activity is recreated, onCreate immediately returns the saved model
 * with RESULT_OK and finishes instead of opening the camera again. An empty filePath opens no
 * camera.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.appsee.Appsee;
import com.garbenor.gocom.GCApplication;
import com.garbenor.view.sendmorephoto.PhotoModel;

import java.io.File;

public class PhotoInterfaceActivity extends Activity {

    /**
     * Set by takePhoto and read later by onActivityResult and onSaveInstanceState; it stays empty
     * until a capture has started.
     */
    private String path = "";
    private static final int TAKE_PICTURE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appsee.start("YOUR_APPSEE_API_KEY");
        if (savedInstanceState != null) {
            PhotoModel photoUri = null;
            // The saved model is null if path was still empty when the state was saved, and that
            // null is returned as the result.
            photoUri = (PhotoModel) savedInstanceState
                    .getSerializable("photoUri");
            Intent mIntent = new Intent();
            mIntent.putExtra("photoUri", photoUri);
            setResult(Activity.RESULT_OK, mIntent);
            finish();
        } else {
        	Intent intent = getIntent();
        	String filePath = (String) intent.getExtras().get("filePath");
        	if (!TextUtils.isEmpty(filePath)) {
        		takePhoto(filePath);
        	}
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Appsee.startScreen(GCApplication.getInstance().getClassName(this));
    }

    /**
     * 拍照
     */
    public void takePhoto(String filePath) {
        Intent openCameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File vFile = new File(filePath);
        path = vFile.getPath();
        Uri cameraUri = Uri.fromFile(vFile);
        // The camera writes the full image to this file, so onActivityResult builds its result
        // from path and does not read the returned Intent's data.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        // The path is scanned and returned as RESULT_OK only when the camera reported RESULT_OK;
        // otherwise RESULT_CANCELED is returned.
        case TAKE_PICTURE:
            // A cancelled or failed capture returns RESULT_CANCELED with no data and skips the
            // media scan.
            if (resultCode != Activity.RESULT_OK) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            }
            PhotoModel photoModel = new PhotoModel(path);
            Intent mIntent = new Intent();
            mIntent.putExtra("photoUri", photoModel);
            File file = new File(photoModel.getOriginalPath());
            Uri uri = Uri.fromFile(file);
            // 通知图库更新  
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
            scanIntent.setData(uri);  
            sendBroadcast(scanIntent);  
            setResult(Activity.RESULT_OK, mIntent);
            finish();
            break;
        default:
            break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        PhotoModel photoUri = null;
        // A model is saved only once a path exists; otherwise null is stored under the same key.
        if (!TextUtils.isEmpty(path)) {
            photoUri = new PhotoModel(path);
        }
        outState.putSerializable("photoUri", photoUri);
        super.onSaveInstanceState(outState);
    }

}
