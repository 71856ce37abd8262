package com.PriraLin.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.PriraLin.app.wechat.WeChatModule

/**
 * WeChat opens this activity to answer the app; its intent goes to the SDK, which calls
 * WeChatModule's onReq or onResp.
 */
open class WXEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleWeChatIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handleWeChatIntent(intent)
  }

  private fun handleWeChatIntent(intent: Intent) {
    val module = WeChatModule.getInstance()
    if (module != null) {
      module.getApi()?.handleIntent(intent, module)
    }
    finish()
  }
}
