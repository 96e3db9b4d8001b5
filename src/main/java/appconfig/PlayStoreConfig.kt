/*
 * Reports a fixed package name and the Play Store store type through InstallSourceInfo's
 * overridden methods.
 */
package appconfig

import store.InstallSourceInfo

class PlayStoreConfig: InstallSourceInfo() {
    override fun appPackageName(): String {
        return "net.garnovan.android.sshserver"
    }

    override fun storeType(): InstallSourceInfo.StoreType {
        return InstallSourceInfo.StoreType.PLAY_STORE
    }
}
