/*
 * Bridges a Flutter method channel named "iShowPlugin" to Android features: live wallpaper and
 * lockscreen setup, GL render threads drawn into Flutter textures, typed preference storage, image
 * export, version lookup and upgrade. Calls arrive in onMethodCall, which answers directly or
 * hands off to the handleSet* methods. Those methods start system screens and finish later in
 * onActivityResult by matching request codes 1001, 1002 and 1006. The activity is stored
 * statically when the plugin attaches to it, so activity-based calls only work after
 * onAttachedToActivity. Render threads and their texture entries are kept in two maps keyed by
 * texture id and torn down together.
 */
package com.mivozo.ishow

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.graphics.drawable.toBitmap
import com.mivozo.App
import com.mivozo.R
import com.mivozo.doAsync
import com.mivozo.ishow.device.DevicePermissionChecker
import com.mivozo.ishow.device.Vivo
import com.mivozo.ishow.lockscreen.LockscreenService
import com.mivozo.ishow.opengl.GlRenderThread
import com.mivozo.ishow.prefs.AppPreferences
import com.mivozo.ishow.wallpaper.IShowWallpaperService
import com.mivozo.threading.getVersionCode
import com.mivozo.threading.getVersionName
import com.mivozo.threading.openInstallActivity
import com.mivozo.threading.runInMain
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.TextureRegistry
import java.io.File
import java.io.FileOutputStream

/**
 * Registered as the method handler plus activity-result, permission-result and new-intent
 * listener. Only the activity-result and new-intent callbacks do work; the permission callback
 * declines every request.
 */
class IShowPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener, PluginRegistry.NewIntentListener {

    /**
     * Shared by every instance; reading activity before onAttachedToActivity throws an
     * uninitialized-property exception.
     */
    companion object{
        @SuppressLint("StaticFieldLeak")
        lateinit var activity: Activity
        /**
         * Holds the Result of a setWallpaper call until request code 1002 or 1006 returns in
         * onActivityResult. A second setWallpaper before then replaces the first Result, and the
         * first is never answered.
         */
        private var pendingResult : MethodChannel.Result?=null
    }
    private lateinit var channel: MethodChannel
    private lateinit var textureRegistry : TextureRegistry
    /**
     * Permission check kept from setLockScreen so it can run again when a settings screen opened
     * with request code 1001 returns. It is cleared once the check reports true.
     */
    private var overlayPermissionCallback :(()->Boolean)?=null

    lateinit var bindingInfo: ActivityPluginBinding

    /**
     * Route extra from the latest new intent, handed out once by getNewIntentRoute.
     */
    private var newIntentRoute :String?=null
    /**
     * The texture registry saved here is what createBling allocates SurfaceTextures from.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "iShowPlugin")
        channel.setMethodCallHandler(this)
        textureRegistry = flutterPluginBinding.textureRegistry
    }

    /**
     * Answers false for every call; the casts first require a map with a String path and an Int
     * type, or they throw.
     */
    fun handleSetCallShow(call: MethodCall, result: Result){
        val args=call.arguments() as Map<*, *>
        val path =args["path"] as String
        val id=args["type"] as Int

        result.success(false)

    }

    /**
     * Stores the lockscreen path first, then walks a chain of permission checks. Each failed stage
     * shows a non-cancelable dialog whose button opens a settings screen with request code 1001,
     * and later stages are skipped. The call's Result is answered true only once every check
     * passes, either now or on a later return to onActivityResult.
     */
    fun handleSetLockScreen(call: MethodCall, result: Result){
        val args=call.arguments() as Map<*, *>
        val path =args["path"] as String
        AppPreferences.instance.putString("key_lockscreen",path)
        // Returns true only when the overlay, device-specific and Vivo permission stages all pass.
        // Because it captures result, a later successful run from onActivityResult still answers
        // this call.
        val checkOverlayPermission={
            var permissions =Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)
            if(!permissions){
                Toast.makeText(activity,activity.getString(R.string.overlay_permission_toast), Toast.LENGTH_LONG).show()
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.permission_dialog_title))
                    .setMessage(activity.getString(R.string.overlay_permission_message))
                    .setCancelable(false)
                    .setPositiveButton("Ok"){ _, _ ->
                        val intent= Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")
                        )
                        // Request code 1001 brings control back to onActivityResult, which re-runs
                        // this check.
                        activity.startActivityForResult(intent, 1001)
                    }
                    .show()
                permissions=false
            }
            if(permissions){
                // Runs only when the overlay stage passed; the checker decides whether this device
                // needs extra display and background grants.
                val devicePermission=DevicePermissionChecker.instance
                if(devicePermission.needsExtraPermission()){
                    if(!devicePermission.hasDisplayPermission(activity) || !devicePermission.hasBackgroundPermission(activity)){

                        AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.permission_dialog_title))
                            .setMessage(activity.getString(R.string.device_permission_message))
                            .setCancelable(false)
                            .setPositiveButton("Ok"){ _, _ ->
                                devicePermission.openPermissionSettings(activity,1001)
                            }
                            .show()
                        permissions=false
                    }
                }
            }

            if(permissions ){


                // Runs only when every earlier stage passed. Both the lock-screen display
                // permission and the background-start permission must be granted.
                if( Vivo.isVivoNeedApplyFloatWindowPermission() || Vivo.isNeedBackpopPermission()){

                    val hasDisplayPermission=Vivo.checkLockedScreenDisplayPermission(activity)
                    val hasBackgroundPermission= Vivo.checkStartBgActivityPermission(activity)
                    permissions = hasBackgroundPermission && hasDisplayPermission
                    if(!permissions){
                        AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.permission_dialog_title))
                            .setMessage(activity.getString(R.string.vivo_permission_message))
                            .setCancelable(false)
                            .setPositiveButton("Ok"){ _, _ ->
                                Vivo.goVivoManager(activity,1001)
                            }
                            .show()
                    }
                }

            }



            if(permissions){
                // Enables the lockscreen and answers the caller. The foreground service is not
                // started while a live wallpaper is active.
                AppPreferences.instance.setLockscreenEnabled(true)
                result.success(true)
                if(!activity.isLiveWallpaperActive()){
                    LockscreenService.startForegroundServiceSafely(activity)
                }
            }
            permissions
        }
        // Saved before the first run so a failed run leaves it set for the 1001 return path; a
        // passing run clears it at once.
        overlayPermissionCallback=checkOverlayPermission
        if(checkOverlayPermission()){
            overlayPermissionCallback=null
        }
    }
    /**
     * The chosen path is saved only as a preview. onActivityResult copies it to key_wallpaper when
     * the picker returns RESULT_OK and clears it otherwise.
     */
    fun handleSetWallpaper(call: MethodCall,result: Result){
        pendingResult=result
        val list =call.arguments() as Map<*,*>
        val path =list["path"] as String
        val id=list["type"] as Int
        AppPreferences.instance.putString("key_wallpaper_preview",path)

        // Opens the system live-wallpaper preview with this app's wallpaper service already
        // selected.
        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(activity, IShowWallpaperService::class.java)
            )
        }
        activity.startActivityForResult(intent,1002)

    }

    /**
     * Claims request codes 1002 and 1001 by returning true. Any other code, 1006 included, returns
     * false so other listeners may see it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        System.err.println("flutter onActivityResult: $requestCode, $resultCode")
        if(requestCode==1002){
            if(resultCode== Activity.RESULT_OK){
                val appPreferences= AppPreferences.instance
                val wallpaper=appPreferences.getString("key_wallpaper_preview",null)
                if(wallpaper!=null){
                    appPreferences.putString("key_wallpaper",wallpaper)
                }
                // The success toast is skipped on brands whose lowercased name contains the
                // checked substring.
                if(!Build.BRAND.toLowerCase().contains("oppo")){
                    Toast.makeText(activity, "Success", Toast.LENGTH_LONG).show()
                }

            }else{
                // A cancelled preview clears the stored preview path so it is not applied later.
                AppPreferences.instance.putString("key_wallpaper_preview",null)
            }
            // Answers true for RESULT_OK and false for anything else, then drops the stored Result
            // so it is answered once.
            pendingResult?.success(resultCode==Activity.RESULT_OK)
            pendingResult=null
            return true
        }

        if(requestCode==1006){
            if(resultCode== Activity.RESULT_OK){
                val appPreferences= AppPreferences.instance
                // Mirrors 1002: the VR preview value becomes the applied value only on RESULT_OK.
                // It defaults to 0 if no preview was stored, and is a long as setInt stores it.
                val preVr=appPreferences.getLong("key_wallpaper_vr_preview",0)
                appPreferences.putLong("key_wallpaper_vr",preVr)
            }
            pendingResult?.success(resultCode== Activity.RESULT_OK)
            pendingResult=null
        }

        // Back from a permission screen opened by setLockScreen: check again
        if(requestCode==1001){
            // Copied to a local so the nullable property can be called. A false result keeps the
            // callback for the next return from settings.
            val callback = this.overlayPermissionCallback
            if(callback!=null){
                if(callback()){
                    this.overlayPermissionCallback=null
                }
            }
            return true
        }

        return false
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ): Boolean {
        // Lets any other listener handle the permission result.
        return false
    }


    /**
     * Keeps the binding so the same listeners can be removed in onDetachedFromActivity.
     */
    override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
        bindingInfo=activityPluginBinding
        activity=bindingInfo.activity
        bindingInfo.addActivityResultListener(this)
        bindingInfo.addOnNewIntentListener(this)
        bindingInfo.addRequestPermissionsResultListener(this)
        // With no live wallpaper active, the background service always starts. The foreground
        // service starts only when the lockscreen was enabled earlier.
        if(!activity.isLiveWallpaperActive()){
            LockscreenService.startBackgroundService(activity)
            if(AppPreferences.instance.isLockscreenEnabled()){
                LockscreenService.startForegroundServiceSafely(activity)
            }
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
    }

    /**
     * Listeners are removed, but the static activity reference stays set.
     */
    override fun onDetachedFromActivity() {
        bindingInfo.removeActivityResultListener(this)
        bindingInfo.removeOnNewIntentListener(this)
        bindingInfo.removeRequestPermissionsResultListener(this)
    }

    /**
     * Stops every render thread and releases every texture entry so no GL thread outlives the
     * engine.
     */
    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        renders.values.forEach { it.stop() }
        renders.clear()
        textureEntries.values.forEach { it.release() }
        textureEntries.clear()
    }

    /**
     * Both maps share the keys returned by textureEntry.id(); disposeBling and
     * onDetachedFromEngine remove from both.
     */
    private val renders= hashMapOf<Long,GlRenderThread>()
    private val textureEntries= hashMapOf<Long,TextureRegistry.SurfaceTextureEntry>()

    /**
     * Dispatches on the method name. Calls that do file or render work run through doAsync and
     * answer on the main thread. Unknown names get notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if(call.method=="channel"){
            result.success(IShowApplication.channel)
        }
        else if(call.method=="isUsingWallpaper"){
            result.success(activity.isLiveWallpaperActive())
        }
        else if(call.method=="setWallpaper"){
            handleSetWallpaper(call,result)
        }
        else if(call.method=="setLockScreen"){
            handleSetLockScreen(call,result)
        }
        else if(call.method=="setCallShow"){
            handleSetCallShow(call,result)
        }
        else if(call.method=="getNewIntentRoute"){
            // An absent route comes back as an empty string. Clearing after reading means a second
            // call returns empty until another new intent arrives.
            result.success(newIntentRoute?:"")
            newIntentRoute=null
        }
        else if(call.method=="createBling"){
            val args=call.arguments() as Map<*, *>
            // A new texture entry is created per call. Its id is the key for this renderer in
            // later pause, resume and dispose calls.
            val textureEntry=textureRegistry.createSurfaceTexture()
            val surfaceTexture: SurfaceTexture = textureEntry.surfaceTexture()
            val zipFile =args["zipFile"] as String
            val width =args["width"] as Int
            val height =args["height"] as Int
            // Sizes the texture's buffer to the requested width and height before the render
            // thread gets it.
            surfaceTexture.setDefaultBufferSize(width, height)
            val renderThread=GlRenderThread(activity,surfaceTexture,zipFile,width,height)
            // Stored before the thread starts, so a pause or dispose that arrives early still
            // finds the renderer.
            renders[textureEntry.id()]=renderThread
            textureEntries[textureEntry.id()]=textureEntry
            // start runs off the main thread. The texture id is sent back on the main thread only
            // after it returns.
            doAsync {
                renderThread.start()
                runInMain {
                    result.success(textureEntry.id())
                }
            }
        }
        else if(call.method=="pauseBling"){
            val args=call.arguments() as Map<*, *>
            // Converting through toString accepts the id whether the channel delivers it as Int or
            // Long.
            val textureId =args["textureId"].toString().toLong()
            // An unknown id throws a NullPointerException here instead of being answered with
            // false.
            val renderer=renders[textureId]!!
            renderer.pause()
            result.success(true)
        }
        else if(call.method=="resumeBling"){
            val args=call.arguments() as Map<*, *>
            val textureId =args["textureId"].toString().toLong()
            val renderer=renders[textureId]!!
            renderer.resume()
            result.success(true)
        }
        else if(call.method=="disposeBling"){
            val args=call.arguments() as Map<*, *>
            val textureId =args["textureId"].toString().toLong()
            // Removal returns null for an unknown id, so disposing twice or disposing an unknown
            // id still answers true.
            renders.remove(textureId)?.stop()
            val textureEntry=textureEntries.remove(textureId)
            textureEntry?.release()
            result.success(true)
        }
        else if(call.method=="setInt"){
            // The value is parsed from its text form and stored as a long. For example, an Int 5
            // from Dart becomes 5L.
            val value =call.arguments<Map<String,Any>>()["value"].toString().toLong()
            val key =call.arguments<Map<String,Any>>()["key"] as String
            AppPreferences.instance.putLong(key,value)
            result.success(null)
        }
        else if(call.method=="getInt"){
            val key =call.arguments<Map<String,Any>>()["key"] as String
            // Checking contains first lets a missing key come back as null; the value is the long setInt stores.
            if(AppPreferences.instance.preferences.contains(key)){
                result.success(AppPreferences.instance.getLong(key,0))
            }else{
                result.success(null)
            }

        }
        else if(call.method=="setBoolean"){
            val key =call.arguments<Map<String,Any>>()["key"] as String
            // Parsed from text, so only a value whose text is "true" in any case gives true;
            // anything else gives false.
            val value =call.arguments<Map<String,Any>>()["value"].toString().toBoolean()
            AppPreferences.instance.putBoolean(key,value)

            // Storing this key also syncs the service. True with no live wallpaper starts it in
            // the foreground. False, or any value while a live wallpaper is active, stops it, and
            // stop failures are only printed.
            if(key=="lockscreen_enable"){
                if(value && !activity.isLiveWallpaperActive()){
                    LockscreenService.startForegroundServiceSafely(activity)
                }else{
                    try {
                        activity.stopService(
                            Intent(
                                activity,
                                LockscreenService::class.java
                            )
                        )
                    }catch (th: Throwable){
                        th.printStackTrace()
                    }
                }
            }
            result.success(null)
        }
        else if(call.method=="getBoolean"){
            val key =call.arguments<Map<String,Any>>()["key"] as String
            if(AppPreferences.instance.preferences.contains(key)){
                result.success(AppPreferences.instance.getBoolean(key,false))
            }else{
                result.success(null)
            }
        }
        else if(call.method=="setString"){
            val value =call.arguments<Map<String,Any>>()["value"] as String?
            if(value==null){
                // A null value deletes the key, so a later getString returns null.
                AppPreferences.instance.preferences.edit().remove(call.arguments<Map<String,Any>>()["key"] as String).apply()
            }else{
                val key =call.arguments<Map<String,Any>>()["key"] as String
                AppPreferences.instance.putString(key,value)
            }
            result.success(null)
        }
        else if(call.method=="getString"){
            val key =call.arguments<Map<String,Any>>()["key"] as String
            result.success(AppPreferences.instance.getString(key,null))
        }
        else if(call.method=="setStringSet"){
            val value =call.arguments<Map<String,Any>>()["value"] as List<String>?
            if(value==null){
                AppPreferences.instance.preferences.edit().remove(call.arguments<Map<String,Any>>()["key"] as String).apply()
            }else{
                val key =call.arguments<Map<String,Any>>()["key"] as String
                // The list is stored as one string joined with "||". For example, ["a","b"]
                // becomes "a||b".
                AppPreferences.instance.putString(key,value.joinToString("||"))
            }
            result.success(null)
        }
        else if(call.method=="getStringSet"){
            val key =call.arguments<Map<String,Any>>()["key"] as String
            // Returns the stored joined string unchanged, not a list.
            result.success(AppPreferences.instance.getString(key,null))
        }
        else if(call.method=="copyDrawable"){
            val resNames=call.arguments<Map<String,Any>>()["id"] as String
            val path =call.arguments<Map<String,Any>>()["path"] as String
            doAsync {
                try {
                    // getIdentifier returns 0 for an unknown name. getDrawable then throws, and
                    // the call answers false.
                    val resId= activity.resources.getIdentifier(resNames,"drawable",activity.packageName)
                    val  drawable: Drawable = activity.resources.getDrawable(resId)
                    val fileCache=File(path)
                    // A path with no parent directory makes parentFile null. The resulting
                    // exception is caught and answered with false.
                    fileCache.parentFile.mkdirs()
                    FileOutputStream(fileCache).use {
                        // RGB_565 has no alpha channel, so transparent areas do not survive into
                        // the JPEG.
                        drawable.toBitmap(config = Bitmap.Config.RGB_565)
                            .compress(Bitmap.CompressFormat.JPEG, 100, it)
                    }
                    runInMain {
                        result.success(true)
                    }
                }catch (th: Throwable){
                    th.printStackTrace()
                    runInMain {
                        result.success(false)
                    }
                }
            }
        }
        else if(call.method=="thumb"){
            val src =call.arguments<Map<String,Any>>()["src"] as String
            val to =call.arguments<Map<String,Any>>()["to"] as String
            val width=call.arguments<Map<String,Any>>()["width"].toString().toDouble()
            doAsync {
                try {
                    // The first decode reads only the image bounds, which size the sampling and
                    // the aspect ratio without loading pixels.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds=true }
                    BitmapFactory.decodeFile(src,opts)

                    val resOpts=BitmapFactory.Options().apply {
                        inJustDecodeBounds=false
                        // The sample size is the whole-number quotient of source width over target
                        // width. For example, 1080 wide with a target of 300 gives 3.6, which
                        // becomes 3.
                        inSampleSize =if(opts.outWidth>width) (opts.outWidth.toFloat() / width).toInt() else 1
                    }
                    val sampledBitmap=BitmapFactory.decodeFile(src,resOpts)

                    // Height follows the source aspect ratio. For example, 1080x1920 gives ratio
                    // 0.5625, so a width of 300 yields a height of 533.
                    val ratio=opts.outWidth.toDouble()/opts.outHeight.toDouble()
                    val resBitmap=Bitmap.createScaledBitmap(sampledBitmap,width.toInt(),(width/ratio).toInt(),true)
                    FileOutputStream(to).use {
                        resBitmap.compress(Bitmap.CompressFormat.JPEG,100,it)
                        resBitmap.recycle()
                    }
                    runInMain {
                        result.success(true)
                    }
                }catch (th: Throwable){
                    th.printStackTrace()
                    runInMain {
                        result.success(false)
                    }
                }

            }
        }
        else if(call.method=="versionCode"){
            // Posted to the main thread even though the value is ready now.
            runInMain {
                result.success(App.app.getVersionCode())
            }
        }
        else if(call.method=="versionName"){
            runInMain {
                result.success(App.app.getVersionName())
            }
        }
        else if(call.method=="upgrade"){
            // A null or blank url opens the store details page for this package. Otherwise the url
            // goes to openInstallActivity with an authority built from the package name.
            val url=call.arguments<Map<String,Any>>()["url"] as String?
            if(url==null || url.isBlank()){
                try {
                    val intent=Intent(Intent.ACTION_VIEW)
                    intent.data= Uri.parse("market://details?id=${App.app.packageName}")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                }catch (th: Throwable){
                    th.printStackTrace()
                }
            }else{
                val authority="${App.app.packageName}.iShowProvider"
                activity.openInstallActivity(url,authority)
            }

            // Answers true whether or not the store page or install screen could be opened.
            runInMain {
                result.success(true)
            }

        } else if(call.method=="acceptedProtocol"){
            // Records acceptance, then runs the application's initialization hook on the main
            // thread before answering.
            runInMain {
                AppPreferences.instance.putBoolean("acceptedProtocol",true)
                IShowApplication.iShowApp.initUmeng()
                result.success(true)
            }
        }
        else {
            result.notImplemented()
        }
    }

    /**
     * Only stores the route for getNewIntentRoute. Returning false leaves the intent to other
     * listeners.
     */
    override fun onNewIntent(intent: Intent?): Boolean {
        newIntentRoute=intent?.getStringExtra("route")
        return false
    }

}
