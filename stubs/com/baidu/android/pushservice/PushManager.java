/** Stand-in for Baidu's push service: nothing is registered or received; the call is only logged. */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public final class PushManager {

    private PushManager() {
    }

    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "Push service not available (login type " + loginType + ")");
    }
}
