package com.zaldanix.dejahelper;

import com.zaldanix.dejahelper.helpers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * The utilities class to handle all kinds of specialized functions
 */
public class Utility {
    private static final String TAG = "Utility";

    /**
     * Get the file extension for a filename, without the preceding period
     * @param filePath the file path to inspect
     * @return the file extension, or null if there is none
     */
    public static String getFileExtension(String filePath) {
        // The search covers the whole path. "a.tar.gz" gives "gz", "file." gives "", and
        // "/dir.v2/file" gives "v2/file".
        if(filePath == null || filePath.length() == 0)
            return null;

        int iIndex = filePath.lastIndexOf(".");
        if(iIndex < 0)
            return null;

        return filePath.substring(iIndex + 1);
    }

    /**
     * Replace a file's extension
     * @param filePath the fully qualified file path
     * @param fileExtension the new file extension, don't include the period
     * @return the new filename
     */
    static public String replaceFileExtension(String filePath, String fileExtension) {
        String filePathNew = null;

        if(filePath == null || filePath.length() == 0)
            return filePathNew;

        if (fileExtension == null)
            fileExtension = "";

        // "a.txt" with "log" gives "a.log", and "a" gives "a.log". A null extension leaves a
        // trailing dot, as in "a.". The same directory-dot case as getFileExtension applies.
        int iIndex = filePath.lastIndexOf(".");
        if (iIndex >= 0)
            filePathNew = filePath.substring(0, iIndex + 1) + fileExtension;
        else
            filePathNew = filePath + "." + fileExtension;

        return filePathNew;
    }

    /**
     * Copy a file from one location to another
     * @param filePathSource source file path
     * @param filePathTarget target file path
     * @param bOverwriteExisting set to true if you wish to overwrite the destination filename if it exists
     * @return true if the file was copied, false if it was not or there was an error (will not overwrite existing file by default)
     */
    public static boolean copyFile(String filePathSource, String filePathTarget, boolean bOverwriteExisting) {
        // Returns false without copying when the source is missing, or when the target exists and
        // overwriting is off.
        boolean bResult = false;

        File fileSource = new File(filePathSource);
        File fileDest = new File(filePathTarget);

        try	{
            if(fileSource.exists() == false || (fileDest.exists() && bOverwriteExisting == false)) {
                return false;
            } else {
                // Delete the target file if it already exists
                if(fileDest.exists())
                    fileDest.delete();

                // Make sure the directory structure leading up to the file exists
                File fileDir = fileDest.getParentFile();
                if(fileDir != null && fileDir.exists() == false)
                    fileDir.mkdirs();

                try (FileInputStream inStream = new FileInputStream(fileSource);
                     FileOutputStream outStream = new FileOutputStream(fileDest)) {
                    byte buffer[] = new byte[1024];
                    int read = inStream.read(buffer);

                    // Copy the data
                    while(read > 0) {
                        outStream.write(buffer, 0, read);
                        read = inStream.read(buffer);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "copyFile()", ex);
            return bResult;
        }

        try	{
            // Success means only that the target exists, so copying an empty source returns true
            // with a 0-byte file.
            if(fileDest.exists()) {
                bResult = true;
                Log.d(TAG, "copyFile() successful, " + fileDest.getPath() + ", " + fileDest.length() + " bytes");
            } else {
                Log.d(TAG, "copyFile() failed, did not save correctly");
            }
        } catch(Exception ex) {
            Log.e(TAG, "copyFile()", ex);
        }

        return bResult;
    }
}
