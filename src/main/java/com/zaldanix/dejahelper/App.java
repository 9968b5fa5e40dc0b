package com.zaldanix.dejahelper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zaldanix.dejahelper.helpers.Log;

import java.io.File;
import java.io.IOException;

/**
 * Caches the package version once at startup so the static getters can return it without a
 * Context.
 */
public class App extends Application
{
    private static final String TAG = "App";
    /**
     * Stays 0 and "Unknown" if the package lookup in onCreate fails.
     */
    private static int VersionCode = 0;
    private static String VersionName = "Unknown";

    public App()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Any exception leaves the default version values in place.
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            VersionName = pInfo.versionName;
            VersionCode = pInfo.versionCode;
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Get an Intent to share a given file
     * @param context Context used to get files directory
     * @param cFile File object to share
     * @param strMimeType Set to NULL to let android decide based on the file extension
     * @return Intent that can be used in a startActivity() call
     */    
    public static Intent getSharedFileIntent(Context context, File cFile, String strMimeType)
    {
    	return getSharedFileIntent(context, cFile, strMimeType, Intent.EXTRA_STREAM);
    }

    /**
     * Get an Intent to share a given file
     * @param context Context used to get files directory
     * @param cFile File object to share
     * @param strMimeType Set to NULL to let android decide based on the file extension
     * @param strExtra Will use EXTRA_STREAM if set to NULL
     * @return Intent that can be used in a startActivity() call
     */    
    public static Intent getSharedFileIntent(Context context, File cFile, String strMimeType, String strExtra)
    {
    	// Returns null rather than throwing when the file is null or missing, so callers must
    	// check before startActivity().
    	if (cFile==null)
    	{
        	Log.d(TAG, "getSharedFileIntent() failed, invalid file");
            return null;
    	}
        else if (cFile.exists()==false)
    	{
        	Log.d(TAG, "getSharedFileIntent() failed, file does not exist");
            return null;
    	}
        
        // A null or empty extra name falls back to EXTRA_STREAM.
        if(strExtra==null || strExtra.length()==0)strExtra = Intent.EXTRA_STREAM;
        
        // Files are shared from files/shared_files under their own name; FileProvider only serves
        // paths under its configured roots.
        File cDir = new File(context.getFilesDir(), "shared_files");
        File cFileNew = new File(cDir, cFile.getName());
        Intent intentShare = new Intent();
        String strExtension = Utility.getFileExtension(cFileNew.getPath());
        // Only a PDF extension, in any case, is rewritten to lower case, e.g. "report.PDF" becomes
        // "report.pdf".
        if(strExtension!=null && strExtension.equalsIgnoreCase("PDF"))
        {
        	cFileNew = new File(Utility.replaceFileExtension(cFileNew.getPath(), strExtension.toLowerCase()));
        	Log.d(TAG, "Using lower case extension: " + cFileNew.getName());
        }
        intentShare.setAction(Intent.ACTION_SEND);
        // This is a substring test: a file whose path contains the shared directory path is shared
        // where it is, not copied, unless its extension was lowered above.
        boolean bFileInCachePath = cFile.getPath().contains(cDir.getPath());
		if (cDir.exists()==false)
		{
			// mkdir is enough because getFilesDir() already exists as the parent.
			cDir.mkdir();
		}
        
        if(bFileInCachePath==false || cFileNew.getName().equals(cFile.getName())==false)
        {
        	// A failed copy is only logged; the Intent is still built for cFileNew.
        	if (Utility.copyFile(cFile.getPath(), cFileNew.getPath(), true)==false)
        	{
            	Log.d(TAG, "Copy failed");
        	}
        }

    	Log.d(TAG, "getSharedFileIntent() File.exists(): " + cFileNew.exists());
        
        // The authority is the package name plus ".fileprovider" and must match the provider's
        // declared authority, or getUriForFile throws.
        Uri uriFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cFileNew);
        
        // With no MIME type given, the type is left unset.
        if(strMimeType!=null && strMimeType.length() > 0)intentShare.setType(strMimeType);
        intentShare.putExtra(strExtra, uriFile);
        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	intentShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Grants one fixed package access outright; the flags above only reach whoever receives
        // this Intent.
        context.grantUriPermission("com.zaldanix.clusbsync", uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intentShare;
    }

    /**
     * Get an Intent to share a given file
     * @param context Context used to get files directory
     * @param strFile Name of the shared file
     * @param strMimeType Set to NULL to let android decide based on the file extension
     * @param strExtra Will use EXTRA_STREAM if set to NULL
     * @return Intent that can be used in a startActivity() call
     */    
    public static Intent getSharedFileIntent(Context context, String strFile, String strMimeType, String strExtra)
    {
    	// The named file is created empty first if absent, so the existence check in the overload
    	// passes.
    	return getSharedFileIntent(context, getSharedFile(context, strFile), strMimeType, strExtra);
    }

    /**
     * @param strFile Name of the file to get, created if missing
     * @return File in the shared files directory
     */
    public static File getSharedFile(Context context, String strFile)
    {
        // Same directory that getSharedFileIntent copies into.
        File cDir = new File(context.getFilesDir(), "shared_files");

		if (cDir.exists()==false)
			cDir.mkdir();
        File cFile = new File(cDir, strFile);
        if(cFile.exists()==false)
        {
        	try
        	{
				// A failure is only logged and the File is still returned, so it may not exist;
				// getSharedFileIntent then returns null.
				cFile.createNewFile();
			}
        	catch (IOException e)
			{
				Log.e(TAG, "getSharedFile() failed to create file", e);
			}
        }
        
        return cFile;
    }

    /**
     * Check permissions
     * @param context Context to use for request
     * @param strPermission Permission to verify
     * @return TRUE if permission granted, FALSE otherwise
     */
    public static boolean hasPermission(Context context, String strPermission)
    {
        return (ContextCompat.checkSelfPermission(context, strPermission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check permissions
     * @param context Context to use for request
     * @param strPermissions Permissions to verify
     * @return TRUE if all permissions granted, FALSE otherwise
     */
    public static boolean hasPermission(Context context, String[] strPermissions)
    {
    	// Stops at the first denied permission; an empty array returns true.
    	boolean bGranted = true;
    	for(String strPermission : strPermissions)
    	{
    		bGranted = hasPermission(context, strPermission);
    		if(bGranted == false)break;
    	}
    	
    	return bGranted;
    }

    public static int getVersionCode()
    {
        return VersionCode;
    }
     
    public static String getVersionName()
    {
        return VersionName;
    }
}
