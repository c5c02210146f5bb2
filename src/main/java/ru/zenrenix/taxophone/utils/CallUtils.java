package ru.zenrenix.taxophone.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Calls a phone number through the dialler: the number is put in the dialler, and the user
 * places the call there.
 */
public final class CallUtils {

    private CallUtils() {
    }

    /**
     * Does nothing without a number.
     */
    public static void call(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
