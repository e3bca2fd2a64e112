package com.rentevio.common.util;

import android.content.Context;
import android.content.Intent;

public class StatusBarUtils {
    /** Closes the notification shade (and other system dialogs). */
    public static void collapse(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
