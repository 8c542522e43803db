/*
 * Sets the chat background in one of three ways: opening the built-in background chooser, taking a
 * photo with the system camera, or picking a picture from the device. Camera results arrive in
 * onActivityResult and gallery results in onPictureChooseResult. Both read the image bytes through
 * the ContentResolver and rotate the bitmap by its EXIF orientation. Both then write it to a
 * single "background" file under the message folder and register that path with
 * ChatBackgroundProvider. cameraImgUri is shared between doTakePhoto, which points the camera at
 * the save file, and the camera result handler, which reads it back.
 */
package com.garbenor.gocom.activity.personal_center;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.ChatBackgroundProvider;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.im.IMFilePathManager;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class BackgroundActivity extends GCBaseActivity implements View.OnClickListener{

	/**
	 * Initial value of cameraImgUri only; doTakePhoto replaces it with a file URI for the camera
	 * save path before starting the camera.
	 */
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
	/**
	 * Request code that routes the camera's result to the matching case in onActivityResult.
	 */
	private static final int MENUID_CAMERA = 5;
	private LinearLayout selectLayout = null;
	private LinearLayout selectfromcellphoneLayout = null;
	private LinearLayout photographLayout = null;
	private Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initControl();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		
		ba.mTitleTextStringId = R.string.setup_chatBackground;
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, BackgroundActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	private void initControl() {
		selectLayout = (LinearLayout) findViewById(R.id.background_select);
		selectfromcellphoneLayout = (LinearLayout) findViewById(R.id.background_selectfromcellphone);
		photographLayout = (LinearLayout) findViewById(R.id.background_photograph);

		selectLayout.setOnClickListener(this);
		selectfromcellphoneLayout.setOnClickListener(this);
		photographLayout.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.background_select) {
			ChooseChatBackgroundActivity.launch(this);
		}else if(id==R.id.background_photograph){
			doTakePhoto();
		}else if(id==R.id.background_selectfromcellphone){
			launchPictureChoose(true);
		}
	}

	/** 调用系统相机拍照 */
    private void doTakePhoto() {
		// The camera writes its full image to the file given in EXTRA_OUTPUT, so the parent folder
		// is created first. Any exception, such as ActivityNotFoundException when no app handles
		// the capture intent, is only printed and the tap has no visible effect.
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(getCameraSaveFilePath());
			if (!file.exists()) {
				File vDirPath = file.getParentFile();
				vDirPath.mkdirs();
			}
            cameraImgUri = Uri.fromFile(file);
     		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImgUri);
			startActivityForResult(intent, MENUID_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case MENUID_CAMERA: {
			// A cancelled capture returns without touching the saved background.
			if (resultCode != RESULT_OK) {
				break;
			}
			// The URI is rebuilt from the same save path, so reading the photo does not depend on
			// cameraImgUri keeping its value since doTakePhoto ran.
			File file = new File(getCameraSaveFilePath());
			if (!file.exists()) {
				File vDirPath = file.getParentFile();
				vDirPath.mkdirs();
			}

			if (Uri.fromFile(file) != null) {
				cameraImgUri = Uri.fromFile(file);
			}
			    
			Uri originalUri = cameraImgUri;
			
			if (originalUri == null) {
				try {
					originalUri = Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ContentResolver resolver = getContentResolver();
			try {
				// The whole image is read into a byte array and decoded in memory before any
				// rotation.
				byte[] mContent = SystemUtils.readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
				Bitmap b = SystemUtils.getPicFromBytes(mContent, null);
				
				// Maps EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
				// ROTATE_270 gives 270. Any other value, or a failure to read the EXIF data,
				// leaves rotate at 0 and the bitmap as decoded.
				int rotate = 0;
		        try {
		            ExifInterface exif = new ExifInterface(FilePaths.getCameraSaveFilePath());
		            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
		           if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		        	   rotate = 180;
		           }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
		        	   rotate = 270;
		           }else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		        	   rotate = 90;
		           }
		        }catch (Exception e) {
		            e.printStackTrace();
		        }
		        
		        // Example: a 4000×3000 photo tagged ROTATE_90 becomes a 3000×4000 bitmap. If
		        // allocating the rotated copy runs out of memory, the error is swallowed and the
		        // unrotated bitmap is saved instead.
		        if (rotate != 0) {
		        	try {
						Matrix matrix = new Matrix();
				        matrix.preRotate(rotate);
				        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),b.getHeight(), matrix, true);
					} catch (OutOfMemoryError e) {
					}
		        }
		        
				// Every new background is written to this same path, so only the latest image is
				// kept on disk before the path is registered with ChatBackgroundProvider.
				String path = IMFilePathManager.getInstance().getMessageFolderPath() 
						+ File.separator
						+ "background";
				FileHelper.saveBitmapToFile(path, b);
				ChatBackgroundProvider.saveBackground(path);

			}catch (Exception e) {
				e.printStackTrace();
			}
			} break;
			default:
				break;
		}
	}

	@Override
	protected void onPictureChooseResult(Intent data) {
		super.onPictureChooseResult(data);
		// When getData() is null, the chosen image is read from the chat picture file. This is the
		// same file onSetCropExtra names as EXTRA_OUTPUT.
		Uri originalUri = data.getData();
		if (originalUri == null) {
			try {
				originalUri = Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ContentResolver resolver = getContentResolver();
		try {
			byte[] mContent = SystemUtils.readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
			Bitmap b = SystemUtils.getPicFromBytes(mContent, null);
			
			int rotate = 0;
	        try {
	            // ExifInterface here needs a file path, so the path is looked up through the
	            // MediaStore DATA column. If the query returns null or lacks that column, the
	            // exception is caught below and the picture is saved without rotation.
	            String[] proj = { MediaStore.Images.Media.DATA };
	            Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
	            String path;
	            try {
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            cursor.moveToFirst();
	            path = cursor.getString(column_index);
	            } finally {
	            	cursor.close();
	            }

	            ExifInterface exif = new ExifInterface(path);
	            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	           if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	        	   rotate = 180;
	           }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	        	   rotate = 270;
	           }else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	        	   rotate = 90;
	           }
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        if (rotate != 0) {
	        	try {
					Matrix matrix = new Matrix();
			        matrix.preRotate(rotate);
			        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),b.getHeight(), matrix, true);
				} catch (OutOfMemoryError e) {
				}
	        }
	        
			String path = IMFilePathManager.getInstance().getMessageFolderPath() 
					+ File.separator
					+ "background";
			FileHelper.saveBitmapToFile(path, b);
			ChatBackgroundProvider.saveBackground(path);
			
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onSetCropExtra(Intent intent) {
		super.onSetCropExtra(intent);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FilePaths.getChatPictureChooseFilePath())));		//保存的路径
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}
}
