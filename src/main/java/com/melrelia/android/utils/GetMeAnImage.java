/*
 * Gets an image for an activity from the camera or the gallery. Gallery picks are copied to a
 * temporary file and sent to a 400x400 crop. Later calls recompress and rotate the working file,
 * then pass its path to onDataObtained. State shared across calls: mCurrentPhotoPath and photoFile
 * name the working file, and bitmap holds the last decoded image. createNewImageFile must set
 * photoFile before the camera can start. Results come back to the activity's onActivityResult
 * under request codes 2 (camera), 4 (crop) and 5 (gallery). onRemovePic and onDataObtained are
 * empty hooks meant for subclasses.
 */
package com.melrelia.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melrelia.android.R;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.libs.CropImageIntentBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * This class setup Camera for capturing an Image/Image Selection
 */

public class GetMeAnImage implements SelectPictureInterface
{
	
	/*Other Declarations	  */
	Bitmap bitmap,imageBitmap; 
	/**
	 * mCurrentPhotoPath is the working image path. createNewImageFile,
	 * verifyImageFromExternalMedia and both crop methods set it; setPic and checkForRotatedImage
	 * read it.
	 */
	private String mCurrentPhotoPath,TAG= "TAG";
	/**
	 * photoFile must be non-null before the camera or a crop starts; both crop methods build their
	 * Uri from it.
	 */
	private File photoFile;	
	
	/*Def Context Instances	 */
	
	Activity activity;
	Context context;
	Fragment fragment;
	
	/*Constants	  */
	static final int REQUEST_TAKE_PHOTO = 2;
	static final int REQUEST_CROP_PHOTO = 4;
	static final int REQUEST_FILE = 5;
	

	/**
	 * activity starts every intent and receives the results; context backs the toasts, the dialog
	 * and the resource lookup.
	 */
	public GetMeAnImage(Activity activity, Context context, Fragment fragment)
	{
		super();
		
		this.activity = activity;
		this.context = context;
		this.fragment = fragment;
	}	
	
	
	public void setPicForCompression()
	{		  		
       setPic();                   
	}
	
	/**
	 * Positive starts the camera, negative opens the gallery, and neutral calls the onRemovePic
	 * hook.
	 */
	public void firePicSelection()
	{ 
	  
		Log.i(TAG, "file path "+mCurrentPhotoPath);                         
		CustomAlertDialog alertDialog = new CustomAlertDialog(activity, context) {

			@Override
			public void onPositiveButtonClick(View v) {
				dispatchTakePictureIntent();
			}

			@Override
			public void onNegativeButtonClick(View v) {
				pickFileFromExternalStorage();
			}

			@Override
			public void onNeutralButtonClick(View v) {

				onRemovePic();

			}

		};

		alertDialog.setTripleButton();
		alertDialog.setDialogCancellable(true);
		alertDialog.dismissOnButtonClick(true);
		alertDialog.setTitle("Attachment");
		alertDialog.setMessage("Select the attachment from one of the folowing methods");
		alertDialog.setPositiveButton("Take a photo");
		alertDialog.setNegativeButton("Choose a file");
		alertDialog.setNeutralButton("Remove Photo");

		alertDialog.showDialog();
	}
	
	/**
	 * The picked image comes back as the result's data Uri, which verifyImageFromExternalMedia
	 * expects.
	 */
	public void pickFileFromExternalStorage()
	{
		
	     Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	     
	     // With a null activity, only a log line is written and nothing starts.
	     if(activity == null)
	     {
	     	Log.i(TAG, "activity is null in pickFileFromExternalStorage line (82) GetMeAnImage.java");
	     }
	     else
	     {
	        activity.startActivityForResult(intent, REQUEST_FILE);
	     }		
		
	}	
	
	/**
	 * Empty by default; subclasses override this to react to picture removal.
	 */
	public void onRemovePic()
	{
		
	}
	
	
	public void onDataObtained(String data)
	{
		
	}
	
	/**
	 * Takes the gallery result Intent. It checks that the file decodes as an image, copies it
	 * beside the original so later rewrites touch only the copy, then starts the library crop. Any
	 * exception ends in the "File cannot be attached" toast.
	 */
	public void verifyImageFromExternalMedia(Intent data) throws Exception
	{
	    
		try {
		
			if(data != null)
			{
				
				if(data.getDataString() != null)
				{
					
					Uri selectedImage = data.getData();

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true; // obtain image without load
					BitmapFactory.decodeFile(AndroidUtils.getRealPathFromURI(selectedImage,activity), options);

					// A bounds-only decode that fails leaves outWidth and outHeight at -1, which
					// is how a non-image file is detected without loading its pixels.
					if (options.outWidth != -1 && options.outHeight != -1) {
						 
						mCurrentPhotoPath = AndroidUtils.getRealPathFromURI(selectedImage,activity);
						
						// The split always happens 5 characters from the end, and dots are removed
						// from the file name's prefix only. Example: "/x.y/photo.jpg" becomes
						// "/x.y/ph_tempo.jpg".
						int nameStart = mCurrentPhotoPath.lastIndexOf('/') + 1;
						String mCurrentPhotoPathTemp = mCurrentPhotoPath.substring(0, nameStart) + mCurrentPhotoPath.substring(nameStart, mCurrentPhotoPath.length()- 5).replace(".", "")+"_temp";
						String extension =  mCurrentPhotoPath.substring(mCurrentPhotoPath.length()- 5, mCurrentPhotoPath.length());
						mCurrentPhotoPathTemp += extension;
						
						  FileChannel src = null,dst = null;
						  try {
						       src = new FileInputStream(new File(mCurrentPhotoPath)).getChannel();
						       dst = new FileOutputStream(new File(mCurrentPhotoPathTemp)).getChannel();
						        // Copies the whole source, from position 0 through its size, into
						        // the new file.
						        dst.transferFrom(src, 0, src.size());
						       }
						    finally {
						            if(src != null){
						              src.close();
						            }
						           if(dst != null){
						              dst.close();
						           }	
						           
						           // This runs in finally, so the path switches to the temp name
						           // even when the copy throws. That exception still reaches the
						           // outer catch, which skips the crop.
						           mCurrentPhotoPath = mCurrentPhotoPathTemp;
						           
						    }					
						
						// photoFile now points at the copy, so the crop reads from and writes to
						// the copy, not the gallery original.
						photoFile = new File(mCurrentPhotoPath);
						cropImageWithLibrary();

					} else {
						Toast.makeText(context, "Selected file is not an image",Toast.LENGTH_LONG).show();
					}
					
				
				}
				else
				{
					Toast.makeText(context, "No file selected",Toast.LENGTH_LONG).show();
				}
				
			}
			else
			{
				
				Toast.makeText(context, "No file selected",Toast.LENGTH_LONG).show();
				
			}
			
		} catch (Exception e) {
			
			Toast.makeText(context, "File cannot be attached",Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	  
		
	}	 
	
	public void firePicFromCamera()
	{
		dispatchTakePictureIntent();
	}
	
	public void firePicFromGallery()
	{
		pickFileFromExternalStorage();
	}	
	
	/**
	 * Only builds the path; nothing is created on disk. The name is "JPEG_" plus a yyyyMMdd_HHmmss
	 * stamp plus "_.png", inside a dot-prefixed folder named after the app_name string under
	 * external storage.
	 */
	@SuppressLint("SimpleDateFormat")
	public void createNewImageFile() throws IOException{
			String path;
			// The stamp has one-second resolution, so two calls within the same second produce the
			// same path.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			String imageFileExtension = ".png";
			String directoryName = "."+context.getResources().getString(R.string.app_name);

			path = Environment.getExternalStorageDirectory() +"/"+ directoryName + "/";
			
			File image = new File(path + imageFileName+ imageFileExtension);
			mCurrentPhotoPath = image.getAbsolutePath();
			photoFile = image;
	}
	
	/**
	 * photoFile must already be set by createNewImageFile; otherwise this only logs. With
	 * EXTRA_OUTPUT, the camera app writes the full image to that file instead of returning a
	 * thumbnail.
	 */
	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	

			// resolveActivity returns null when no app handles image capture, which leads to the
			// "Camera not supported" toast.
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				if (photoFile != null) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					
					if(activity == null)
				     {
				     	Log.i(TAG, "activity is null in pickFileFromExternalStorage line (169) GetMeAnImage.java");
				     }
				     else
				     {
				        activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
				     }					
				
				} else {
					Log.i(TAG, "file to store picture is null or doesnot exist");
				}
			} else {
				Toast.makeText(context, "Camera not supported", Toast.LENGTH_LONG)
						.show();
			}
	}

	/**
	 * Decodes at half size (4000x3000 becomes 2000x1500), overwrites the same file as JPEG at
	 * quality 100 with the original EXIF put back, then applies the EXIF rotation.
	 */
	private void setPic() {

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = 2;
		bmOptions.inPurgeable = true;

		// The bitmap field may still hold an image from an earlier call; recycling it frees that
		// pixel memory before it is replaced.
		if (bitmap != null) {
     	  bitmap.recycle();
		}		
		
		bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		
		 FileOutputStream out;
		
		try {
			// The EXIF data must be read before the FileOutputStream truncates the file;
			// saveAttributes then writes those tags into the new JPEG.
			ExifInterface exif = new ExifInterface(mCurrentPhotoPath);
			out = new FileOutputStream(new File(mCurrentPhotoPath));
		
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			exif.saveAttributes();
			
		} catch (IOException e) {
			
			e.printStackTrace();
	    } 

		// Rotation runs even after an IOException here, on whatever bitmap was decoded.
		checkForRotatedImage();
	}

	/**
	 * Asks the platform crop action for a 2:2 (square) selection scaled to 2080x2080. The output
	 * is written back over photoFile itself, and the result arrives under the same request code as
	 * the library crop.
	 */
	public void cropCapturedImage(){
	        //call the standard crop action intent 
	        Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        //indicate image type and Uri of image
	        cropIntent.setDataAndType(Uri.fromFile(photoFile), "image/*");
	        //set crop properties
	        cropIntent.putExtra("crop", "true");
	        //indicate aspect of desired crop
	        cropIntent.putExtra("aspectX", 2);
	        cropIntent.putExtra("aspectY", 2);
	        //indicate output X and Y
	        cropIntent.putExtra("outputX", 2080);
	        cropIntent.putExtra("outputY", 2080);
	        //retrieve data on return
	        cropIntent.putExtra("return-data", false);
	        try {
		        File f = photoFile;
				
	        	mCurrentPhotoPath = f.getAbsolutePath();
		        
		        // uri of cropped image 
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));
		
				// uri of cropped image
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(f));
				
	        } catch (Exception e) {
	        	
				e.printStackTrace();
			}
	        
	        //start the activity - the result is handled in onActivityResult
	        activity.startActivityForResult(cropIntent, REQUEST_CROP_PHOTO);     
	}
	
	/**
	 * photoFile must be set. Its file is both the crop's source and its output, so the crop
	 * overwrites the working copy.
	 */
	public void cropImageWithLibrary()
	{
		File f = null;
		
		try {
		 f = photoFile;
			
     	 mCurrentPhotoPath = f.getAbsolutePath();
        } catch (Exception e) 
        {	        	
			 e.printStackTrace();
		}			
		
		// Requests a 400 by 400 output saved to f.
		CropImageIntentBuilder cropImage = new CropImageIntentBuilder(400, 400,
                Uri.fromFile(f));
			       
		cropImage.setOutputQuality(100);
		cropImage.setSourceImage(Uri.fromFile(f));
	    activity.startActivityForResult(cropImage.getIntent(activity), REQUEST_CROP_PHOTO);
	}
	
    /**
     * Relies on bitmap from an earlier setPic. With a normal orientation, the bitmap is not
     * touched and only onDataObtained runs.
     */
    public void correctImageRotation()
    {
    	checkForRotatedImage();
    }
 
	/**
	 * Only 90 and 180 degree orientations rotate the bitmap, which is then saved over the file;
	 * every other EXIF value leaves it unchanged. An IOException skips onDataObtained.
	 */
	private void checkForRotatedImage()
	{
		try 
		{
		    
			// A missing orientation tag reads as ORIENTATION_NORMAL, which falls to the default
			// case.
			ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
		    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		    ExifInterface.ORIENTATION_NORMAL);

		    switch(orientation) {
		        case ExifInterface.ORIENTATION_ROTATE_90:
		        {
		        	  Matrix matrix = new Matrix();
		        	  matrix.postRotate(90);
		        	  // The filter flag smooths the rotated pixels; a 90 degree turn swaps the
		        	  // dimensions, for example 2000x1500 becomes 1500x2000.
		        	  bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		        	
		            break;
		        }
		        case ExifInterface.ORIENTATION_ROTATE_180:
		        {
		        	  Matrix matrix = new Matrix();
		        	  matrix.postRotate(180);
		        	  bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		        	
		            break;
		        }
		        default:
		        	
		            break;
		    }
		    // Bitmap.compress writes no EXIF data, so the rewritten file loses its orientation
		    // tag, and a later call does not rotate the image again.
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
		    	FileOutputStream out = new FileOutputStream(mCurrentPhotoPath);
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    	out.close();
		    }
		   	   
		    // Gives the final path to the onDataObtained hook, which subclasses override to use
		    // the image.
		    onDataObtained(mCurrentPhotoPath);
		
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}

}
