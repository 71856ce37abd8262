/*
 * Stand-in for the WeChat app, the other app on the device, which can't be had here: under
 * Robolectric it puts com.tencent.mm into the package manager as the OpenSDK checks it, and answers
 * each request that the SDK handed to it as WeChat does, with an intent built by the SDK's own
 * channel to the app's entry activity, which it then launches.
 */
package standin.wechat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object WeChatApp {
  private const val PACKAGE = "com.tencent.mm"
  private const val PROVIDER = "com.tencent.mm.sdk.comm.provider"
  /** A WeChat version new enough for every request that the app sends. */
  private const val OPEN_SDK_VERSION = 0x28004000

  /** The provider queries that reached WeChat: their URI and selection arguments. */
  val queries = CopyOnWriteArrayList<Pair<Uri, List<String>>>()

  /** WeChat answers from its own package, so the SDK's channel sees it as the sender. */
  private class WeChatContext(base: Context) : ContextWrapper(base) {
    override fun getPackageName() = PACKAGE
  }

  class Provider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
      queries.add(uri to args.orEmpty().toList())
      return MatrixCursor(arrayOf("result")).apply { addRow(arrayOf<Any>(UUID.randomUUID().toString())) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  /** Installs WeChat: its package and signature, meta-data, launcher activity and provider. */
  fun install(app: Application) {
    queries.clear()
    val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    val packageInfo = PackageInfo().apply {
      packageName = PACKAGE
      signatures = arrayOf(Signature(signature))
      applicationInfo = ApplicationInfo().apply {
        packageName = PACKAGE
        metaData = Bundle().apply {
          putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", OPEN_SDK_VERSION)
          putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI")
        }
      }
    }
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(packageInfo)
    val launcher = ComponentName(PACKAGE, "$PACKAGE.ui.LauncherUI")
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    Robolectric.setupContentProvider(Provider::class.java, PROVIDER)
  }

  /** Answers every request that reached WeChat since the last call, success each time. */
  fun answer(app: Application) {
    val application = shadowOf(app)
    val started = generateSequence { application.nextStartedActivity }.toList()
    for (intent in started) {
      val extras = intent.extras
      if (intent.component?.packageName != PACKAGE || extras == null) continue
      val response: BaseResp = when (extras.getInt("_wxapi_command_type")) {
        ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Resp().apply {
          code = UUID.randomUUID().toString()
          state = SendAuth.Req(extras).state
        }
        ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> SendMessageToWX.Resp()
        ConstantsAPI.COMMAND_PAY_BY_WX -> PayResp().apply {
          prepayId = PayReq().apply { fromBundle(extras) }.prepayId
          returnKey = UUID.randomUUID().toString()
        }
        else -> continue
      }
      response.transaction = extras.getString("_wxapi_basereq_transaction")
      send(app, response)
    }
    for (query in queries.toList()) {
      queries.remove(query)
      val (uri, args) = query
      val response: BaseResp = when (uri.lastPathSegment) {
        "launchWXMiniprogram" -> WXLaunchMiniProgram.Resp().apply { extMsg = "opened ${args.joinToString(",")}" }
        "openCustomerServiceChat" -> WXOpenCustomerServiceChat.Resp()
        else -> continue
      }
      send(app, response)
    }
  }

  /** Sends the response as WeChat does, then launches the entry activity that it opens. */
  private fun send(app: Application, response: BaseResp) {
    response.errCode = BaseResp.ErrCode.ERR_OK
    val entry = if (response is PayResp) ".wxapi.WXPayEntryActivity" else MMessageActV2.DEFAULT_ENTRY_CLASS_NAME
    launch(intentToApp(app, Bundle().also { response.toBundle(it) }, entry))
  }

  /** The intent by which WeChat hands the app a response's or a request's bundle, built by the SDK's own channel. */
  fun intentToApp(app: Application, bundle: Bundle, entry: String = MMessageActV2.DEFAULT_ENTRY_CLASS_NAME): Intent {
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    MMessageActV2.send(WeChatContext(app), MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = app.packageName + entry
      this.bundle = bundle
    })
    return shadowOf(app).nextStartedActivity
  }

  @Suppress("UNCHECKED_CAST")
  private fun launch(intent: Intent) {
    val name = intent.component?.className ?: return
    Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
  }
}
