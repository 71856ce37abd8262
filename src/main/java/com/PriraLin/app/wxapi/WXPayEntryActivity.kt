package com.PriraLin.app.wxapi

/**
 * WeChat opens this activity with payment answers; they are handled as in WXEntryActivity.
 */
class WXPayEntryActivity : WXEntryActivity()
