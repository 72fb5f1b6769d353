/*
 * Performs file operations on Android storage through java.io and, when that fails, through the
 * Storage Access Framework. getDocumentFile maps a path to a DocumentFile by finding a persisted
 * tree permission whose volume path, resolved by getVolumePath via reflection, contains the path,
 * then walking members from the tree root. createDirectory, deleteFile and deleteRecursively
 * return 1 for a direct success, 4 for a framework success and negative codes for failures. Path
 * helpers, a write probe, copy statistics, storage-root discovery and a picker dialog complete the
 * class.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.ui.dialog2.SelectorDialog;

import androidx.documentfile.provider.DocumentFile;

import com.brisazo.dsfile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageFileUtils
{
  public static final String TAG = "StorageFileUtils";
  
  /**
   * Returns -5 if the directory exists, 1 if mkdirs makes it, -4 if no granted tree yields a
   * document for the parent, 4 if the framework creates the last name there and -1 otherwise.
   */
  public static int createDirectory(Context context, File dir) {
   
	  // first try the normal way
      	if (dir.exists())
          return -5;

      	if (dir.mkdirs() ) 	
      		return 1;
	    
	    DocumentFile parentDocument = getDocumentFile(context, dir.getParentFile());
	    int Result = -1;
	    
      	if (parentDocument == null)
      		return -4;
	       
      	// fall back to the storage access framework
      	if (parentDocument.createDirectory(dir.getName()) != null) Result = 4;

      	return  Result;
  }
  
  /**
   * Returns -6 when the file is missing, 1 for a direct delete, -4 when no granted tree yields a
   * document for it, 4 for a framework delete and -1 when both ways fail.
   */
  public static int deleteFile(Context context, File file) {
      
	  	if (!file.exists())
          return -6;

	  	int Result = -1;
	  	if ( file.delete() ) 
      		Result = 1;
	    else {
	          
	    		DocumentFile document = getDocumentFile(context, file);
	    		if (document == null)
	    			return -4;
	            
	    		// fall back to the storage access framework
	            if (document.delete()) 
	            	Result = 4;
	        }

		return  Result;
  }
  

  /**
   * Returns null when no permission is persisted, no granted tree contains the path, a member
   * cannot be found or created, or any exception occurs, since the catch swallows it. The first
   * matching permission is used, not the most specific one.
   */
  public static DocumentFile getDocumentFile(Context context, File file) {

      try
      {
          List<UriPermission> uriPermissions = context.getContentResolver().getPersistedUriPermissions();

          String fullPath  = file.getCanonicalPath();
          if (uriPermissions.size() == 0)
              return null;  // access was not granted on any folder


          String matchingPath = null;
          Uri matchingUri = null;

          for (int i=0; i<uriPermissions.size(); i++)
          {
              String rootPath = getVolumePath(context, uriPermissions.get(i).getUri());
              // The match must end at a separator: root "/storage/emulated/0/Download" covers
              // "/storage/emulated/0/Download/a.txt" but not "/storage/emulated/0/Downloads".
              if (rootPath != null && (fullPath.equals(rootPath) || fullPath.startsWith(rootPath + File.separator)))
              {
                  matchingPath = rootPath;
                  matchingUri = uriPermissions.get(i).getUri();
                  break;
              }
          }


          if (matchingPath != null && fullPath.length() >= matchingPath.length() )
          {
              Uri uri  = matchingUri;

              DocumentFile curFile = DocumentFile.fromTreeUri(context, uri);

              if (fullPath.length() != matchingPath.length())
              {
                  // Skips the root and its separator: root "/storage/emulated/0/Download" and path
                  // "/storage/emulated/0/Download/a/b.txt" give ["a", "b.txt"].
                  String[] dirMembers = fullPath.substring(matchingPath.length()+1).split("/");
                  int left = dirMembers.length;
                  for (String member : dirMembers)
                  {
                      if (curFile == null)
                          return null;

                      DocumentFile temp = curFile.findFile(member);
                      if (temp == null)
                      {
                          // create the missing path member: a folder, or the last member as a file typed by
                          // the extension of the full path
                          String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fullPath));
                          if (mime == null)
                              mime = "";

                          curFile = left > 1 ? curFile.createDirectory(member) : curFile.createFile(mime, member);
                      }
                      else
                          curFile = temp;
                      left--;
                  }
                  return curFile;
              }
              else if (matchingPath.equals(fullPath))
                  return curFile;
          }
      }
      catch (Exception e) {}

      return null;
  }      
  
  /**
   * Turns a tree URI into a file-system path. Tree id "primary:Download" on a primary volume at
   * "/storage/emulated/0" gives "/storage/emulated/0/Download". An id without a colon gives the
   * bare volume path. A volume that is not found gives null.
   */
  public static String getVolumePath(Context context, Uri uri) {
	    
	  	if (uri == null) return null;

	  	String rootId = DocumentsContract.getTreeDocumentId(uri);
	    String uuid = "";
	    // The tree id has the form "volume:relative path", where the part before the colon is
	    // either "primary" or a volume uuid.
	    String[] split = rootId.split(":");

	    if (split.length > 0)
	        uuid = split[0];
	    
	    String volumePath = null;

		try {
		    StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
	
		    // getVolumeList and the StorageVolume getters are reached by reflection; any failure
		    // is logged and leaves volumePath null, so the method returns null.
		    Method getVolumeList = sm.getClass().getMethod("getVolumeList");
		    Class<?> clsStorageVolume = Class.forName("android.os.storage.StorageVolume");
		    Method getUuid = clsStorageVolume.getMethod("getUuid");
		    Method getPath = clsStorageVolume.getMethod("getPath");
		    Method isPrimary = clsStorageVolume.getMethod("isPrimary");
		    Object result = getVolumeList.invoke(sm);  
		    
		    for (int i = 0; i < Array.getLength(result); i++) {
		    	
		        Object object = Array.get(result, i);
		        String volId = "";
            	
		        // The primary volume matches only the id "primary"; every other volume, and the
		        // primary one for other ids, is compared by uuid, and a null uuid never matches.
		        if ((Boolean) isPrimary.invoke(object) && uuid.equals("primary"))
		        {
		            volId = (String) getPath.invoke(object);
		            volumePath = volId;
		            break;
		        }
		        else
		        {
		            volId = (String) getUuid.invoke(object);
		            if (volId != null && uuid.equals(volId))
		            {
		                volumePath = (String) getPath.invoke(object);
		                break;
		            }
		        }
		    }
		}
		catch (Exception e) {
		    Log.e(TAG, "getVolumePath: Error");
		}

		final String separator = File.separator;

		if (volumePath == null)
		    return null;
    
		if (volumePath.endsWith(separator))
		    volumePath = volumePath.substring(0, volumePath.length()-1);

		String extraPath = separator;


		// split drops trailing empty strings, so "ABCD-1234:" yields one element; extraPath then
		// stays the separator, which trimming turns into an empty string, giving the bare volume
		// path.
		if (split.length >= 2 && split[1] != null)
		    extraPath = split[1];

		if (extraPath.endsWith(separator))
		    extraPath = extraPath.substring(0, extraPath.length()-1);


		if (extraPath.length() > 0 )
		{
		    if (extraPath.startsWith(separator))
		        return concat(volumePath, extraPath);
		    else
		        return concatWith(volumePath, separator, extraPath);
		}
    
		return volumePath;
	}
  
  // returns true when the test file can not be written in the folder
  public static boolean isNotWritable(final File file) {
	        
	  	String folderPath;
	  	
	    if (file.isDirectory()) folderPath = file.getAbsolutePath();
	    else  folderPath = file.getParent();
	    
	    File touchFile = new File(concat(folderPath, "/__dsfile_write_test__"));
	    boolean touchFileExisted = touchFile.exists();

	    FileOutputStream fos;
	    try {
	    	
	            // Append mode leaves the content of an existing probe file intact; failing to open
	            // it counts as not writable.
	            fos = new FileOutputStream(touchFile, true);
	    } catch (FileNotFoundException e) {
	             e.printStackTrace();
	             return true;
		}

	    try {
	    	
		        fos.close();
	    } catch (IOException e) {
	            e.printStackTrace();
	    }
	            
	    boolean outcome = touchFile.canWrite();

	    // The probe is deleted only when this call created it, so a pre-existing file of that name
	    // survives.
	    if (touchFileExisted == false)
	             touchFile.delete();
	    
	    return !outcome;
	}	
  
  /**
   * Shows a selector dialog whose positive button opens the system folder-tree picker; the chosen
   * tree comes back to the host activity's onActivityResult under request code 925.
   * getDocumentFile only sees trees whose permission was persisted.
   */
  public static void requestFolderAccess(final Activity hostActivity) {
    
	  	SelectorDialog selectorDialog = new SelectorDialog(hostActivity);
	  	
	    selectorDialog.positiveListener = new DialogInterface.OnClickListener() {
	        
	    	@Override
	        public void onClick(DialogInterface dialog, int which) {
	         
	        try {
            	
		            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		            hostActivity.startActivityForResult(intent, 925);
            }
        	catch (Exception e) {
        		 
        		ToastUtils.showCenteredToast(hostActivity, hostActivity.getString(R.string.error_selector_ui));
        	}
            
	        }
	    };
	    
	    selectorDialog.dialog.show();
  }
  
  /**
   * Deletes depth-first so each directory is empty before its own deleteFile call. The first
   * negative code from a child stops the walk and is returned, leaving later entries in place;
   * otherwise the result is deleteFile's code for the entry itself.
   */
  public static int deleteRecursively(Context context, final File fileOrDirectory) {
	    
	  	if (fileOrDirectory.isDirectory()) {
	    	
	        File[] children = fileOrDirectory.listFiles();
	        if (children != null && children.length != 0) {
	          
	        for (File child : children) {
	        
	            if (child.isDirectory()) {
	              
	              int deleteResult = deleteRecursively(context, child);
	              if (deleteResult < 0) 
	            	  return deleteResult;
	          }
	          else {

	                int deleteResult = deleteFile(context, child);
	                if (deleteResult < 0) 
	                	return deleteResult;
	            }
	        }
	        }
	    }

	  	return deleteFile(context, fileOrDirectory);
	}
  
  /**
   * Returns {files that already exist under targetDir, total files, total bytes}. Each level
   * appends its own name, so copying "docs" into "/out" checks "/out/docs/...". Directories are
   * never counted.
   */
  public static long[] countFilesAndSize(final File fileOrDirectory, String targetDir) {
	    
	  	long[] statsArr = {0, 0, 0};
	  	targetDir = concatWith(targetDir, "/", fileOrDirectory.getName());
	  	File targetEntry = new File(targetDir);
	  	
	    // Only a non-directory at the target counts as a conflict, so merging into an existing
	    // folder adds nothing, while copying "a.txt" into "/out" with "/out/a.txt" present gives
	    // {1, 1, length of a.txt}.
	    if (targetEntry.exists()  &&  targetEntry.isDirectory() == false) statsArr[0] = statsArr[0] + 1; 
	    
	    if (fileOrDirectory.isDirectory()) {
	    	
	        File[] children = fileOrDirectory.listFiles();
	        if (children == null || children.length == 0) 
	             return statsArr;
	
	          for (File child : children) {
	              
	              long[] childTotals = countFilesAndSize(child, targetDir);
	              statsArr[0] = statsArr[0] + childTotals[0];	// files already existing at the target
	              statsArr[1] = statsArr[1] + childTotals[1];	// total files
	              
	              statsArr[2] =  statsArr[2] + childTotals[2]; 	// file size in bytes
	          }
	    }
	    else {
	    	
                statsArr[1] =  statsArr[1] + 1; 	// files
                statsArr[2] =  statsArr[2] + fileOrDirectory.length(); 	// file size in bytes
        }
	
	    return statsArr;
	}
  
  /**
   * Collects roots of secondary external volumes: null entries (unavailable volumes) and the
   * primary app directory are skipped, and each remaining app directory is cut at "/Android/data",
   * so "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234".
   */
  public static List<String> getExternalStorageRoots(Context context) {
    
	  	final File[] dirs = context.getExternalFilesDirs(null);
	    final File fileDir = context.getExternalFilesDir(null);

	    final List<String> rootsList = new ArrayList<String>();

          for (final File dir : dirs) {
              if (dir == null || dir.equals(fileDir)) {
          	
                  continue;
              }
              
              final int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
              if (index < 0) {
                  Log.e(TAG, "Unexpected external storage directory.");
                  continue;
              }
              
              String path = dir.getAbsolutePath().substring(0, index);
              try {
                  path = new File(path).getCanonicalPath();
              } catch (IOException e) {
                  // Keep non-canonical path.
                  Log.e(TAG, "Could not get canonical path for external storage. Using absolute.");
              }
              rootsList.add(path);
          }
          
          return Collections.unmodifiableList(rootsList);
	}

  /**
   * Returns the lower-cased text after the last dot, or an empty string when there is no dot or
   * the dot is first or last: "Photo.JPG" gives "jpg", ".nomedia" and "file." give "".
   */
  public static String getFileExtension(String url) {
	    
	  	String ext =  "";
	  	int pos = url.lastIndexOf('.');
	    
	    if(pos>0 && pos < (url.length() - 1)) ext = url.substring(pos+1).toLowerCase();
	    
	    return ext;
	}
  
  /**
   * Cuts the app's external files directory at "/Android/data/":
   * "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0"; without that marker
   * the whole path is returned.
   */
  public static String getPrimaryStorageRoot(Context context) {
	    
	final File fileDir = context.getExternalFilesDir(null);	  
	final String path = fileDir.getAbsolutePath();
	final int index = path.indexOf("/Android/data/");
	
	return index > 0 ? path.substring(0, index) : path;
 }

  /**
   * Tries counters from 1 upward, inserting "(n)" before the extension until no such entry exists
   * in absFolder: "report.pdf" gives "report(1).pdf", then "report(2).pdf". The unnumbered name is
   * never returned, and ".env" gives ".env(1)".
   */
  public static String findUniqueFileName(final String absFolder, String filename) {

	  	String extension = "";
	  	String baseName = getFileName(filename);

	    int dotIdx = baseName.lastIndexOf(".");
	    if (dotIdx > 0) {
	    	
	    	extension = baseName.substring(dotIdx + 1);
  	        baseName =  baseName.substring(0, dotIdx);
	    }

	    String uniqueName;
	    int counter  = 0;
	    
	    do{
	    	
    	 	counter = counter + 1;
    	 	if (extension.equals("") == false) uniqueName = baseName + "(" + counter + ")." + extension;
    	 	else uniqueName = baseName + "(" + counter + ")";
    	 	
    	 	File fileTest = new File(absFolder, uniqueName);
    	 	
    	 	if (fileTest.exists() == false) break;
    	 	
	    }while (true);
	    
	    return uniqueName;
    }

  /**
   * Returns the text after the last slash: "dir/a.txt" gives "a.txt"; a slash at index 0 is kept,
   * so "/a.txt" comes back unchanged.
   */
  public static String getFileName(String docName) {
	    
	  	int slashIndex = docName.lastIndexOf("/");
	    if (slashIndex > 0) docName = docName.substring(slashIndex  + 1);
	    
	    return  docName;	    	
  }

  /**
   * Returns the text before the last slash, or an empty string when there is none or only a
   * leading one: "dir/sub/a.txt" gives "dir/sub", "/a.txt" gives "".
   */
  public static String getParentPath(String docName) {
	    
      int slashIndex = docName.lastIndexOf("/");
      
      return slashIndex > 0 ? docName.substring(0,slashIndex) : "";
  }  

  private static String concat(String prefix, String suffix) {

      StringBuilder stringBuilder = new StringBuilder(prefix);
   
      stringBuilder.append(suffix);
   
      return stringBuilder.toString();
  }

  private static String concatWith(String absolutePrefix, String delimiter, String suffix) {

      StringBuilder stringBuilder = new StringBuilder(absolutePrefix);
   
      stringBuilder.append(delimiter);
      stringBuilder.append(suffix);
   
      return stringBuilder.toString();
  }

}
