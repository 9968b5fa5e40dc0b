/*
 * Sends log messages to the Android system log and, when enabled, appends them to a private file
 * in the app's files directory. Each e, d or w call writes to android.util.Log first and then
 * passes the text to the synchronized log(), which returns at once unless setEnabled(true) has
 * been called. The file path is kept in a static field that only init(Context) can fill. log()
 * calls init() with no context, and that call cannot set the path, so a context-bearing init must
 * run first or nothing is written. A newly created file starts with a header of device, memory and
 * time-zone details.
 */
package com.zaldanix.dejahelper.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.zaldanix.dejahelper.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/** 
 This class is used to log information and put it in a file in the phones file directory
 */
public class Log {
    private static String TAG = "Log";
    private static String m_sFileName = null;
    /**
     * Gives month, day and time with no year. SimpleDateFormat is not thread-safe, but this one is
     * used only inside the synchronized log().
     */
    private static SimpleDateFormat DtFmt = new SimpleDateFormat("MM-dd HH:mm:ss");
    /**
     * Counts numbered lines for the life of the process. Neither clear() nor init(bForce) resets
     * it, so the value 1 marks the first numbered line of each run.
     */
    private static long m_lLogLine = 1; 
    /**
     * Starts false, so file logging is off until setEnabled(true). The system-log output from e, d
     * and w does not depend on it.
     */
    private static boolean m_bEnabled = false;

    public static void e(String tag, String text) {
        e(tag, text, null);
    }

    public static void e(String tag, String text, Exception e) {
        android.util.Log.e(tag, text, e);

        // The exception is reduced to its toString() after a comma, e.g. "failed,
        // java.io.IOException: x". The stack trace reaches only the system log.
        log(text + (e != null ? ", " + e.toString() : ""), true, tag);
    }

    public static void d(String tag, String text) {
        android.util.Log.d(tag, text);

        log(text, true, tag);
    }

    public static void w(String tag, String text) {
        android.util.Log.w(tag, text);

        log(text, true, tag);
    }

    /**
     * Logs an intent object.
     * 
     * @param intentIn the intent to log
     * @param text text to prepend to our log message
     */
    public static void logIntent(Intent intentIn, String text) {
        // When logging is disabled this returns before d(), so the intent is not sent to the
        // system log either, and the string is never built.
        if(!isEnabled()) return;

        String sMessage = text + " " + intentToString(intentIn);

        d(TAG, sMessage);
    }

    /**
     * Used to created a readable version of the intent.
     * 
     * @param intentIn the intent to convert to a string
     * @return A readable version of the intent
     */
    public static String intentToString(Intent intentIn) {
        if(intentIn == null) return "";

        String sReturn = "";
        if(intentIn != null) {
            try {
                Uri uri = intentIn.getData();
                String type = intentIn.getType();
                String action = intentIn.getAction();
                Set<String> categories = intentIn.getCategories();
                ComponentName component = intentIn.getComponent();
                Bundle extras = intentIn.getExtras();
                int flags = intentIn.getFlags();
                // i doubles as a found flag: after each loop it equals the number of items
                // written, so 0 selects the placeholder text.
                int i = 0;

                if(component != null) sReturn = "component: " + component.toString();
                else sReturn = "component: <no component>";

                if(uri != null) sReturn +=", uri: " + uri.toString();
                else sReturn += ", uri: <no url>";

                if(action != null) sReturn +=", action: " + action;
                else sReturn += ", action: <no action>";

                if(type != null && type.length() > 0) sReturn += ", type: " + type;
                else sReturn += ", type: <no type>";

                sReturn +=", flags: " + flags;

                sReturn += ", categories: ";

                // Categories are joined with no separator between them.
                if(categories != null) {
                    Object object[] = categories.toArray();
                    i = 0;
                    if(object != null) {
                        for(i = 0; i < object.length; i++) {
                            sReturn += object[i].toString();
                        }
                    }
                }
                if(i <= 0) sReturn += "<no categories>";

                // Reset here so that a nonzero category count cannot hide "<no extras>".
                i = 0;
                sReturn += ", extras: ";
                if(extras != null) {
                    Set<String> set = extras.keySet();
                    if(set != null) {
                        Object object[] = set.toArray();
                        i = 0;
                        if(object != null) {
                            for(i = 0; i < object.length; i++) {
                                if(i > 0) sReturn += " "; // Add a <space> to every extra that is not the first

                                Object objectValue = extras.get(object[i].toString());
                                if(objectValue != null) {
                                    if(objectValue instanceof int[]) {
                                        sReturn += "(" + object[i].toString() + "=[";
                                        int nNumbers[] = (int[])objectValue;

                                        // int arrays show at most five values: a seven-element
                                        // array prints as "(k=[1, 2, 3, 4, 5, ...])". At j = 5 the
                                        // ", " is added, then "..." and the loop breaks.
                                        for(int j = 0; j < nNumbers.length; j++) {
                                            if(j > 0) sReturn += ", ";

                                            // Only show the first 5 values
                                            if(j >= 5) {
                                                sReturn += "...";
                                                break;
                                            }else {
                                                sReturn += nNumbers[j];
                                            }
                                        }
                                        sReturn += "])";
                                    }else {
                                        // Any other type use the toString() but put it in parenthesis so its easier to visual see what the object is
                                        sReturn += "(" + object[i].toString() + "=" + objectValue.toString() + ")";
                                    }
                                }else {
                                    sReturn += "(" + object[i].toString() + "=(null))";
                                }
                            }
                        }
                    }
                }
                if(i <= 0) sReturn += "<no extras>";
            }catch(Exception ex) {
                // The partial string built before the failure is logged here and is also returned
                // to the caller.
                Log.e(TAG, "intentToString()",ex);

                Log.d(TAG, sReturn);
            }
        }

        return sReturn;
    }

    public static void init() {
        init(null);
    }

    public static void init(Context context) {
        init(context, false);
    }

    public static void init(Context context, boolean bForce) {
        try {
            // Forcing clears the cached path so that the lines below rebuild it from the given
            // context.
            if(bForce) m_sFileName = null;

            if(m_sFileName == null) {
                // A null context throws here, and the empty catch swallows it, leaving m_sFileName
                // unchanged.
                String sDirectory = context.getFilesDir().getPath();

                m_sFileName = sDirectory + "/dejahelper.log";

            }
        }catch(Exception ex) {
        }
    }

    public static synchronized void log(String sText, boolean bIncludeLineNum, String sClassName) {
        if(!isEnabled()) return;

        BufferedWriter out = null;
        try {
            // Without a context this only succeeds when an earlier init(Context) has already set
            // the path; otherwise the null check below returns.
            init();

            if(m_sFileName == null || m_sFileName.length() == 0) return;

            File file = null;
            if(m_sFileName != null && m_sFileName.length() > 0) {
                file = new File(m_sFileName);
            }

            // Writes when the file is missing (it is created below) or when it is writable. An
            // existing read-only file is skipped without any message.
            if(file != null && (file.exists() == false || file.canWrite() == true)) {
                Calendar now = Calendar.getInstance();
                Date dt = now.getTime();
                String sNow = DtFmt.format(dt);
                boolean bNewFile = false;
                if(file.exists() == false) {
                    file.createNewFile();
                    bNewFile = true;
                }

                // The true flag opens the file in append mode, so earlier lines are kept; the
                // buffer holds 256 characters.
                out = new BufferedWriter(new FileWriter(file, true), 256);

                // The header is written only when this call created the file, so after clear() the
                // next line starts a fresh header.
                if(bNewFile) {
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                    out.append("----- LOG START " + formatter.format(dt) + " -----\r\n");

                    Runtime runtime = Runtime.getRuntime();
                    String sTimeZone = "";
                    TimeZone tz = TimeZone.getDefault(); 
                    Calendar dtLoop = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    // Show attributes of TimeZone that will be used in time zone conversions.
                    if(tz.useDaylightTime()) {
                        // The scan starts at noon on January 1 of the current year and steps one
                        // day at a time for 365 days. Each day on which inDaylightTime flips is
                        // recorded, giving e.g. "DST Starts: <date>, DST Ends: <date>".
                        dtLoop.set(Calendar.MONTH, Calendar.JANUARY);
                        dtLoop.set(Calendar.DAY_OF_MONTH, 1);
                        dtLoop.set(Calendar.HOUR_OF_DAY, 12);

                        boolean bInDST = tz.inDaylightTime(dtLoop.getTime());
                        String sDT = null;
                        // The first day checked is January 2, and each date reported is the first
                        // noon found in the new state.
                        for(int i = 0; i < 365; i++) {
                            dtLoop.add(Calendar.DAY_OF_MONTH, 1);
                            Date dtNow = dtLoop.getTime();
                            if(tz.inDaylightTime(dtNow) != bInDST) {
                                bInDST = !bInDST;

                                if(sDT == null) sDT = "";
                                else sDT += ", ";

                                if(bInDST) {
                                    sDT += "DST Starts: " + dateFormat.format(dtLoop.getTimeInMillis());
                                }else {
                                    sDT += "DST Ends: " + dateFormat.format(dtLoop.getTimeInMillis());
                                }
                            }
                        }

                        // Offsets are in milliseconds and are divided down to minutes, e.g.
                        // -18000000 / 60000 = -300.
                        sDT += ", UTC Offset: " + tz.getRawOffset() / (60*1000);
                        sDT += ", DST Shift: " + (tz.getDSTSavings() / (60*1000));

                        sTimeZone = sDT;
                    }else {
                        sTimeZone = "DST unused, UTC Offset: " + (tz.getRawOffset() / (60*1000));
                    }
                    String sHeader = "";
                    try {
                        sHeader = "App Version:    " + App.getVersionName() + " (Build " + App.getVersionCode() + ")";
                        sHeader += "\r\nOS v:           " + Build.VERSION.RELEASE;
                        sHeader += "\r\nsdk v:          " + Build.VERSION.SDK_INT;
                        sHeader += "\r\nBrand:          " + Build.BRAND;
                        sHeader += "\r\nDevice:         " + Build.DEVICE;
                        sHeader += "\r\nModel:          " + Build.MODEL;
                        sHeader += "\r\nManufacturer:   " + Build.MANUFACTURER;
                        sHeader += "\r\nExt path:       " + Environment.getExternalStorageDirectory().toString();
                        sHeader += "\r\nExt state:      " + Environment.getExternalStorageState();
                        sHeader += "\r\nFree Space:     0 MB of 0 MB (0% free)";

                        sHeader += "\r\nMax Memory:     " + runtime.maxMemory() + " bytes";
                        sHeader += "\r\nFree Memory:    " + runtime.freeMemory() + " bytes";
                        sHeader += "\r\nTotal Memory:   " + runtime.totalMemory() + " bytes";
                        sHeader += "\r\nProcessors:     " + runtime.availableProcessors();
                        sHeader += "\r\nTime Zone:      " + tz.getID() + " (" + sTimeZone + ") (" + tz.getDisplayName() + ")";

                        sHeader += "\r\n-------------------------------------\r\n";
                    }catch(Exception ex) {
                        sHeader = sHeader + ex.toString();
                    }

                    out.append(sHeader);
                }

                if(bIncludeLineNum) {
                    if(m_lLogLine == 1)out.append("---- Start Log ----\r\n");

                    out.append(Long.toString(m_lLogLine++) + ") ");
                    out.append(sNow + " ");
                }

                if(sClassName != null && sClassName.length() > 0) {
                    // The tag gets ": " appended unless it already ends with it, e.g. "Log"
                    // becomes "Log: ".
                    if(sClassName.endsWith(": ") == false) out.append(sClassName + ": ");
                    else out.append(sClassName);
                }
                out.append(sText);
                out.append("\r\n");
                // Flush and close run on every successful write, so no handle stays open between
                // calls.
                out.flush();
                out.close();
            }
        }catch (IOException e) {
            // A failed append or flush still closes the file.
            try { if(out != null) out.close(); } catch (IOException exClose) {}
        }
    }

    /**
     * Retrieves the file object of the log file this 
     * class uses. This file is not opened in this method.
     * 
     * @return The file used by this class to store the log
     */
    public static File getLogFile() {
        // This depends on init(Context) having run earlier, since init() with no context cannot
        // set the path.
        if(m_sFileName == null) init();

        return new File(m_sFileName);
    }

    /**
     * Clears the log file
     */
    public static void clear() {
        // Only deletes the file. The next log() call recreates it with a header, and line
        // numbering carries on from the current count.
        if(m_sFileName != null) {
            File f = new File(m_sFileName);
            if(f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Gets if the logging is currently enabled or not
     * @return True if the log file is enabled
     */
    public static boolean isEnabled() {
        return m_bEnabled;
    }

    /**
     * Enable or disable logging
     *
     * @param bEnabled If the log should be enabled or not
     */
    public static void setEnabled(boolean bEnabled) {
        // This only controls file writing and logIntent. The e, d and w methods still reach the
        // system log either way.
        m_bEnabled = bEnabled;
    }
}
