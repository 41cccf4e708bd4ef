/*
 * Connects the game runner to Android file, media and memory services, and reports most outcomes
 * back as async events built by AsyncResponse or AsyncResponse_filename. file_import and
 * file_export store their arguments in fields and open a system document picker; onActivityResult
 * later reads those fields to copy the chosen file in or out. add_zip queues entries that
 * export_zip writes into one archive, and clear_zip empties the queue. The remaining methods
 * convert audio to Ogg Vorbis, pack GIF frames into a horizontal PNG strip, rescale images in
 * place as PNG, and report memory in use.
 */
package com.telmenia.fnmm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.yoyogames.runner.RunnerJNILib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.droidsonroids.gif.GifDrawable;

public class GenericTest {
	/**
	 * Request codes tell onActivityResult which of the two picker launches is returning.
	 */
	private static final int FILE_SELECT_CODE = 0;
	private static final int FILE_COPY_CODE = 1;
	/**
	 * Event kind attached to every async map this class raises.
	 */
	private static final int EVENT_OTHER_SOCIAL = 70;
	/**
	 * Source file copied out by the FILE_COPY_CODE branch of onActivityResult.
	 */
	private String file_path;
	/**
	 * Suffix an imported file name must end with; an empty string disables the check.
	 */
	private String requiredExtension;
	/**
	 * Destination directory for imported files.
	 */
	private String path;
	
	/**
	 * Builds a map with key "type" plus one entry per result element, keyed by its index as a
	 * string ("0", "1", and so on), then raises it as an event. An empty array sends only the
	 * type.
	 */
	public void AsyncResponse(String type, String [] result){
		int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
		RunnerJNILib.DsMapAddString(dsMapIndex, "type", type);
		int i;
		for(i = 0; i<result.length; i++){
			RunnerJNILib.DsMapAddString(dsMapIndex, String.valueOf(i), result[i]);
		}
		RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
	}
	/**
	 * Same event shape as AsyncResponse, but with a single "filename" key instead of indexed
	 * entries.
	 */
	public void AsyncResponse_filename(String type, String filename){
		int dsMapIndex = RunnerJNILib.jCreateDsMap(null,null,null);
		RunnerJNILib.DsMapAddString(dsMapIndex, "type", type);
		RunnerJNILib.DsMapAddString(dsMapIndex, "filename", filename);
		RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
	}
	
	/**
	 * The fields set here are read only when the picker result arrives, and each call overwrites
	 * them, so only the latest request's settings apply. The picker accepts any MIME type; the
	 * suffix is checked after selection.
	 */
	public void file_import(String ext, String output){
		RunnerActivity.suscriptor = this;
		
		path = output;
		requiredExtension = ext;
		
	    Activity currentActivity = RunnerActivity.CurrentActivity;
	        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	        intent.setType("*/*");	       
	        currentActivity.startActivityForResult(intent, FILE_SELECT_CODE);
	    }
	/**
	 * Only the source path is stored here; the target folder comes from the tree the user picks.
	 */
	public void file_export(String file_orig){
		RunnerActivity.suscriptor = this;
		
		file_path = file_orig;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
	    RunnerActivity.CurrentActivity.startActivityForResult(intent, FILE_COPY_CODE);	
	}
	/**
	 * FFmpeg runs synchronously with the libvorbis encoder, and a return code of 0 means success.
	 * The event carries only the output file's name, not its directory.
	 */
	public void to_ogg(String input, String output){
		 String[] command = new String[]{"-i", input, "-c:a", "libvorbis", output};
		 int rc = FFmpeg.execute(command);
	     if (rc == 0) {
	    	 File file = new File(output);
	    	 AsyncResponse_filename("sucess", file.getName());
	     } else {
	         AsyncResponse("failed", new String[]{});
	     }
	}
	
	
	public String getFileName(Uri uri) {
	    String result = null;
	    if (uri.getScheme().equals("content")) {
	        Cursor cursor = null;
	        try {
	            cursor = RunnerActivity.CurrentActivity.getContentResolver().query(uri, null, null, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	                if (index != -1) {
	                    result = cursor.getString(index);
	                }
	            }
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
	    }
	    if (result == null) {
	        result = uri.getLastPathSegment();
	    }
	    return result;
	}
	
	private static final int BUFFER = 2048;
	
	/**
	 * Entries are kept in insertion order; file is the path read from disk and dest is the name
	 * stored in the archive.
	 */
	private file_zip [] _files = new file_zip[0];
	public void clear_zip(){
		_files = new file_zip[0];
	}
	/**
	 * Copies the array into one a slot longer, keeping earlier entries in order. A repeated dest
	 * makes ZipOutputStream reject that entry, which export_zip reports as failed.
	 */
	public void add_zip(String file, String dest){
		file_zip [] new_files = new file_zip[_files.length+1];
		int i = 0;
		for(i=0; i<_files.length; i++){
			new_files[i] = _files[i];
		}
		new_files[_files.length] = new file_zip(file, dest);
		_files = new_files;
	}
	/**
	 * Each queued file is streamed into its entry in chunks of BUFFER bytes; putNextEntry closes
	 * the previous entry, and close writes the archive's directory. Any exception, such as a
	 * missing source, sends "failed" instead of propagating. The queue is not cleared, so another
	 * call writes the same entries again.
	 */
	public void export_zip(String path) throws IOException  {
		try  {
			FileOutputStream dest = new FileOutputStream(path);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for(int i = 0; i < _files.length; i++) {
			Log.v("yoyo", "Adding: " + _files[i].file);

			FileInputStream fi = new FileInputStream(_files[i].file);
			BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

			ZipEntry entry = new ZipEntry(_files[i].dest);
			out.putNextEntry(entry);
			
			int count;
			while ((count = origin.read(data, 0, BUFFER)) != -1) { 
			    out.write(data, 0, count);
			}
			origin.close();
			}

			out.close();
			AsyncResponse("ZIP", new String[]{"success"});
		}
		catch(Exception e) {
			Log.d("yoyo", "exception",e);
			AsyncResponse("ZIP", new String[]{"failed"});
		}
	}
	
	/**
	 * Codes other than the two picker codes raise no event, and neither do result codes other than
	 * OK or CANCELED.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		    Activity currentActivity = RunnerActivity.CurrentActivity;      
		    
			 //Select file
		    if(requestCode == FILE_SELECT_CODE){
			 	// Get the Uri of the selected file 
			 	if(resultCode == Activity.RESULT_OK)
			 	{
			 		Uri uri = data.getData();
			 		String fileName = getFileName(uri);
							try {
								// The suffix test is case-sensitive, so "A.PNG" does not match
								// ".png".
								if(!requiredExtension.equals("") && !fileName.endsWith(requiredExtension)){
									
									AsyncResponse("failed", new String[]{});
						 			return;
								}
								File target = new File(path+"/"+fileName);
								// Canonical paths make sure the file lands directly in path. With
								// path "/sdcard/out", the name "a.png" has parent "/sdcard/out"
								// and passes, while a name that resolves into a subfolder or a
								// parent folder fails.
								File baseDir = new File(path+"/").getCanonicalFile();
								if(!baseDir.equals(target.getCanonicalFile().getParentFile())){
									
									AsyncResponse("failed", new String[]{});
						 			return;
								}
								InputStream in = currentActivity.getContentResolver().openInputStream(uri);
					 			OutputStream out =  new FileOutputStream(target);

					            byte[] buf = new byte[1024];
					            int len;
					            while((len=in.read(buf))>0){
					                out.write(buf,0,len);
					            }
					            in.close();
					            out.close();
					            AsyncResponse_filename("sucess", fileName);
					            return;
					 			
							} catch (Exception e) {
								
							}
			 			
			 			// Reached when any step in the try block throws, because the catch is
			 			// empty.
			 			AsyncResponse("failed", new String[]{});
			 			return;
			 	}
			 	else if(resultCode == Activity.RESULT_CANCELED){
			 		AsyncResponse("failed", new String[]{});
			 		return;
			 	}
		    }
		    else if(requestCode == FILE_COPY_CODE)
		    {
		    	if(resultCode == Activity.RESULT_OK)
			 	{
		    	    // The new document takes the source file's name and a generic binary MIME
		    	    // type. Copy failures report "failed1" and cancellation reports "failed2",
		    	    // unlike import's single "failed".
		    	    DocumentFile pickedDir = DocumentFile.fromTreeUri(currentActivity, data.getData());
			 		try {
						InputStream in = new FileInputStream(file_path);
						
						File somefile = new File(file_path);
						DocumentFile yoyo_df = pickedDir.createFile("application/octet-stream", somefile.getName());
						OutputStream out =  currentActivity.getContentResolver().openOutputStream(yoyo_df.getUri());
			            byte[] buf = new byte[1024];
			            int len;
			            while((len=in.read(buf))>0){
			                out.write(buf,0,len);
			            }
			            in.close();
			            out.close();
			            AsyncResponse("sucess", new String[]{});
			            return;   
			 			
					} catch (IOException e) {
						Log.d("yoyo", "exception",e);
			 			AsyncResponse("failed1", new String[]{});
			 			return;
					}  			
			 	}
			 	else if(resultCode == Activity.RESULT_CANCELED){
			 		AsyncResponse("failed2", new String[]{});
			 		return;
			 	}
		    }
	}
	/**
	 * For example, a totalMem of 4294967296 and an availMem of 1610612736 give 2684354560 /
	 * 1048576 = 2560, returned as a double.
	 */
	public double getRamUsage(){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) RunnerActivity.CurrentActivity.getSystemService(RunnerActivity.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Memory in use (total minus available), in whole MiB, truncated.
		long usedMegs = (mi.totalMem - mi.availMem) / 1048576L;	
		return usedMegs;
	}
	/**
	 * Frame 0's size is used for every frame. Scaling keeps the aspect ratio while the larger side
	 * fits max_size, and frame i is drawn at x = i*NW. Example: 10 frames of 400x200 with max_size
	 * 100 give scale min(0.25, 0.5) = 0.25, frames of 100x50, and a 1000x50 strip. Frames already
	 * within max_size are copied unscaled.
	 */
	public void gif_to_sprite(String input, String output, double max_size){
		Log.v("yoyo", "##########IMPORTING GIF############");
		  try {
			  GifDrawable gd = new GifDrawable(input);
			  int maxwh = (int)max_size;
			  int frames = gd.getNumberOfFrames();
			  
			  Bitmap frame0 = gd.seekToFrameAndGet(0);
			  int ow = frame0.getWidth();
			  int oh = frame0.getHeight();
			  
			  float nw = ow;
			  float nh = oh;
			  float scale_factor = 1.0f;
			  if((nw > maxwh) || (nh > maxwh)){
			      scale_factor = Math.min(maxwh/nw, maxwh/nh);
				  nw = (int)(nw*scale_factor);
				  nh = (int)(nh*scale_factor);
			  }
			  int NW = (int)nw;
			  int NH = (int)nh;
			  

			  Bitmap out = Bitmap.createBitmap(NW*frames, NH, Bitmap.Config.ARGB_8888);
			  Canvas canvas = new Canvas(out);
			  
			  int i = 0;
			  for(i = 0; i < frames; i++){
				  Bitmap input_frame = gd.seekToFrameAndGet(i);
				  if(scale_factor < 1.0){
					  input_frame  = Bitmap.createScaledBitmap(input_frame, NW, NH, false);
					  
				  }
				  canvas.drawBitmap(input_frame, new Rect(0, 0, NW, NH), new Rect(i*NW, 0, (i+1)*NW, NH), null);
				  
			  }
			  FileOutputStream fos = new FileOutputStream(output);
			  out.compress(Bitmap.CompressFormat.PNG, 100, fos);
			  fos.close();
			  // On success, the event carries the frame count and the output path, so the caller
			  // can split the strip into frames.
			  AsyncResponse("GIF", new String[]{"sucess",String.valueOf(frames),output});
		  } catch (IOException e) {
			 AsyncResponse("GIF", new String[]{"failed"});
			 Log.d("yoyo", "exception",e);
		  }
	}
	
	/**
	 * Overwrites input with a PNG scaled on both axes and truncated, so scale 0.5 on 301x200 gives
	 * 150x100. Scale must leave each side at least 1 pixel. No event is raised, and failures are
	 * only logged.
	 */
	public void file_resize(String input, double scale){
		try {                 
	        Bitmap b = BitmapFactory.decodeFile(input);  
	        if (b == null) throw new IOException("Not an image: " + input);
	        Bitmap out = Bitmap.createScaledBitmap(b, (int)(b.getWidth()*scale), (int)(b.getHeight()*scale), false);  
	        File file = new File(input);  
	        FileOutputStream fOut = new FileOutputStream(file);  
	        out.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
	        fOut.flush();  
	        fOut.close();
	        }  
	    catch (IOException e){
	        e.printStackTrace();  
	        Log.d("yoyo", "exception",e);
	    }
	}
	/**
	 * Treats the image as num equal frames side by side.
	 */
	public void sprite_resize_num(String input, double scale, double num){
		try {                 
	       
	        Bitmap b = BitmapFactory.decodeFile(input);  
	        if (b == null) throw new IOException("Not an image: " + input);
	        // Each frame's width is scaled and rounded, then multiplied back, so the total width
	        // stays a multiple of num. Width 100, num 3 and scale 0.5 give 33.33*0.5 = 16.67,
	        // which rounds to 17, for a width of 51 rather than 50.
	        int ww = (int)Math.round((b.getWidth()/num)*scale) * (int)num;
	        // Height is truncated rather than rounded, as in file_resize.
	        int hh = (int)(b.getHeight()*scale);
	        Log.d("yoyo", "resizing... W:"+Integer.toString(ww)+" H: "+Integer.toString(hh));
	        Bitmap out = Bitmap.createScaledBitmap(b, ww, hh, false);  
	        Log.d("yoyo", "resized!!");
	        File file = new File(input);  
	        FileOutputStream fOut = new FileOutputStream(file);  
	        out.compress(Bitmap.CompressFormat.PNG, 100, fOut);  
	        fOut.flush();  
	        fOut.close();
	        }  
	    catch (IOException e){
	        e.printStackTrace();  
	        Log.d("yoyo", "exception",e);
	    }
	}
}
