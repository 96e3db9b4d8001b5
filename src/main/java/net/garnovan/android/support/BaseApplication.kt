/*
 * Application base that installs multidex, creates a log4j logger, records the install source and
 * sets up billing. It also re-queries purchases whenever the process comes to the foreground.
 * Subclasses supply the app id, the process name and the install-source object.
 */
package net.garnovan.android.support

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import iap.BillingManager
import org.apache.log4j.Logger
import store.InstallSourceInfo
import app.log.LogManager

abstract class BaseApplication : MultiDexApplication() {

    protected lateinit var mLogger: Logger

    private fun initLogger() {
        mLogger = LogManager.getLogger(this::class.java.simpleName)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate so that classes from secondary dex files can load; the logger is
        // created here and again in onCreate.
        MultiDex.install(this)
        initLogger()
        mLogger.debug("attachBaseContext")
    }


    lateinit var market: InstallSourceInfo
    abstract fun getAppId(): String?
    abstract fun getMainProcessName(): String?
    protected open fun initBilling() {
        BillingManager.getInstance().init(this)
    }

    protected open fun queryPurchases() {
        BillingManager.getInstance().queryPurchases()
    }

    override fun onCreate() {
        super.onCreate()
        initLogger()
        mLogger.debug("onCreate")

        // market is lateinit, so reading it before onCreate assigns it throws.
        market = createMarket()
        initBilling()

        // The process onStart fires when the first activity starts and again on each return from
        // background, so purchases are refreshed each time.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object: DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                queryPurchases()
            }
        })
    }

    abstract fun createMarket(): InstallSourceInfo
}
