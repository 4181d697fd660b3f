/*
 * Fills an ActivityManager.MemoryInfo from the activity service, then logs the process's Java heap
 * ceiling and the native heap bytes currently allocated.
 */
package org.normelia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

public class MemInfo {

    private static final String MEM_INFO = "MemInfo";

    public static long getaAvailableMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        Log.i(MEM_INFO, "Max memory: " + Runtime.getRuntime().maxMemory());
        // This is native heap use, a different pool from the Java heap ceiling logged above.
        Log.i(MEM_INFO, "Allocated memory: " + Debug.getNativeHeapAllocatedSize());
        return 0;
    }
    
}
