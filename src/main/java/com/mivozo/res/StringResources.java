package com.mivozo.res;

import com.mivozo.R;

/**
 * String resource ids used by the permission checks of setLockScreen.
 */
public final class StringResources {
    public static final int overlayPermissionToast = R.string.overlay_permission_toast;
    public static final int permissionDialogTitle = R.string.permission_dialog_title;
    public static final int overlayPermissionMessage = R.string.overlay_permission_message;
    public static final int devicePermissionMessage = R.string.device_permission_message;
    public static final int vivoPermissionMessage = R.string.vivo_permission_message;
}
