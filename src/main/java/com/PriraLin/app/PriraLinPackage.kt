package com.PriraLin.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.PriraLin.app.oss.AliyunOSSModule
import com.PriraLin.app.wechat.WeChatModule
import com.obrorix.app.audio.AudioConverterModule

/**
 * The app's native modules, handed to React Native, which finds them in JS as "AliyunOSS", "WeChat"
 * and "AudioConverter".
 */
class PriraLinPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AliyunOSSModule(reactContext), WeChatModule(reactContext), AudioConverterModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager> = emptyList()
}
