/*
 * Bridges a Flutter method channel named csign to native code: calls arrive in onMethodCall, which
 * unpacks a map of arguments and answers through Result. On the first activity attach it keeps the
 * Application and passes it once to a_2. The sha1 call reads that stored Application, so an
 * activity must have attached first. The other calls go to CG, or to SystemClock plus a_2.a.
 */
package com.mivozo.csign

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import okhttp3.internal.CG
import okhttp3.internal.a_2

class CsignPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Guards the a_2 call so it runs only on the first activity attach of this plugin instance, even
   * if the activity later detaches and another attaches.
   */
  private var registed = false

  /// The MethodChannel that will the communication between Flutter and native Android
  lateinit private var channel : MethodChannel
  lateinit private var app: Application
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    app = binding.activity.application
    if (!registed) {
      registed = true
      a_2(binding.activity.application)
    }
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }

  override fun onDetachedFromActivity() {
  }

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "csign")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "encode") {
      val map = call.arguments<Map<*, *>>();
      val msg: String = map?.get("msg") as String
      val time: Long = map?.get("time") as Long;
      result.success(CG.s(msg, time))
    } else if (call.method == "decode") {
      val map = call.arguments<Map<*, *>>();
      val msg: String = map?.get("msg") as String
      result.success(CG.d(msg))
    } else if (call.method == "time") {
      // Milliseconds since boot, counting deep sleep, plus a_2.a.
      result.success(SystemClock.elapsedRealtime() + a_2.a)
    } else if (call.method == "sha1") {
      result.success(sHA1(app))
    } else {
      result.notImplemented()
    }
  }

  /**
   * Hashes the first signing certificate with SHA-1 and writes each byte as two uppercase hex
   * digits joined by colons, e.g. bytes 0x0A, 0xFF give "0A:FF". Returns null when the package
   * lookup or the algorithm lookup fails.
   */
  fun sHA1(context: Context): String? {
    try {
      val info = context.packageManager.getPackageInfo(
              context.packageName, PackageManager.GET_SIGNATURES)
      val cert = info.signatures[0].toByteArray()
      val md = MessageDigest.getInstance("SHA1")
      val publicKey = md.digest(cert)
      val hexString = StringBuffer()
      for (i in publicKey.indices) {
        // Masking with 0xFF drops sign extension: byte -1 would otherwise print as ffffffff
        // instead of FF.
        val appendString =
                Integer.toHexString(0xFF and publicKey[i].toInt()).toUpperCase(Locale.US)
        if (appendString.length == 1) hexString.append("0")
        hexString.append(appendString)
        hexString.append(":")
      }
      val result = hexString.toString()
      // Drops the colon added after the last byte.
      return result.substring(0, result.length - 1)
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    } catch (e: NoSuchAlgorithmException) {
      e.printStackTrace()
    }
    return null
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
