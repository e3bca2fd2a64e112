/** Stand-in for Baidu's statistics service: nothing is gathered; the setting is only logged. */
package com.baidu.mobstat;

import android.util.Log;

public final class StatService {

    private StatService() {
    }

    public static void setDebugOn(boolean debugOn) {
        Log.d("StatService", "Statistics not gathered (debug " + debugOn + ")");
    }
}
