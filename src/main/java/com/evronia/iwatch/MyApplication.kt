/*
 * An Application subclass that prepares process-wide state in a fixed order. attachBaseContext
 * installs MultiDex first, before onCreate runs. onCreate then publishes the application context
 * through the companion's context property, registers a logger for activity lifecycle events, and
 * configures and starts the ViseBle Bluetooth library.
 */
package com.evronia.iwatch

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.app.Activity
import android.util.Log
import androidx.multidex.MultiDex
import com.vise.baseble.ViseBle
import kotlin.properties.Delegates

class MyApplication : Application() {
    companion object {
        internal const val TAG = "MyApplication"
        /**
         * Delegates.notNull throws IllegalStateException if this is read before onCreate assigns
         * it. Only this class can set it, because the setter is private.
         */
        var context: Context by Delegates.notNull()
            private set
    }

    /**
     * Only the create, start and destroy events write a log line, each tagged with the activity's
     * class name. The other callbacks are left empty.
     */
    private val mActivityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            Log.d(TAG, "onCreated: ${activity.componentName.className}")
        }

        override fun onActivityStarted(activity: Activity) {
            Log.d(TAG, "onStart: ${activity.componentName.className}")
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            Log.d(TAG, "onDestroy: ${activity.componentName.className}")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the BLE setup below runs.
        context = applicationContext
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks)
        initBle()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Running MultiDex.install here, in attachBaseContext, makes the secondary dex files
        // loadable before onCreate executes.
        MultiDex.install(this)
    }

    private fun initBle() {
        // All of these settings go through the object returned by ViseBle.config(), chained one
        // after another.
        ViseBle.config()
            .setScanTimeout(-1)//扫描超时时间，这里设置为永久扫描
            .setScanRepeatInterval(3000)//扫描间隔
            .setConnectTimeout(2000)//连接蓝牙超时
            .setOperateTimeout(2000)//操作蓝牙的超时时间
            .setConnectRetryCount(50)//设置连接蓝牙重试的次数
            .setConnectRetryInterval(2000)//设置连接蓝牙重试的间隔时间
            .setOperateRetryCount(10)//设置操作命令重试的次数
            .setMaxConnectCount(1);//设置当前最大连接的个数
        // init is called only after the config chain above has run, with the Application itself
        // passed as the context.
        ViseBle.getInstance().init(this)
    }
}
