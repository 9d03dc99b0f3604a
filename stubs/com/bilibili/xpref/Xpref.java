// Stand-in for com.bilibili.xpref (not served here): the default preferences, backed by the
// context's own SharedPreferences file instead of a cross-process provider.
package com.bilibili.xpref;

import android.content.Context;
import android.content.SharedPreferences;

public final class Xpref {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
