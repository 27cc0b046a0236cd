/*
 * Passes the Application to the WCHUARTManager singleton's init when the host calls this hook's
 * onCreate.
 */
package uts.sdk.modules.WUPCH34X

import android.app.Application
import android.util.Log

import cn.wch.uartlib.WCHUARTManager

import io.dcloud.uts.UTSAndroidHookProxy

open class AppHookProxy : UTSAndroidHookProxy {
  override fun onCreate(application: Application) {
    Log.d("AppHookProxy", "AppHookProxy--onCreate---")
    WCHUARTManager.getInstance().init(application)
  }
}
