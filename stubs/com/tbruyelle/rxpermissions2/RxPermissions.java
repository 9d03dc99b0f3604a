// Stand-in for RxPermissions (not served here): request answers the permission's current grant
// state as an RxJava 2 Observable; it shows no system dialog.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import io.reactivex.Observable;

public class RxPermissions {
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Takes one permission, where the library's request takes a varargs list.
     */
    public Observable<Boolean> request(String permission) {
        return Observable.fromCallable(() ->
                ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }
}
