/*
 * Checks that the package builds its three native modules in a fixed order, under the names JS
 * looks them up by, and that the context reports the app's package name.
 */
package com.PriraLin.app

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriraLinPackageTest {
  @Test
  fun createsTheThreeModulesUnderTheirJsNames() {
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    val modules = PriraLinPackage().createNativeModules(context)
    assertEquals(listOf("AliyunOSS", "WeChat", "AudioConverter"), modules.map { it.name })
    assertEquals("com.PriraLin.app", context.packageName)
  }
}
