/*
 * Returns the host activity's view-model store, so a fragment shares view models scoped to its
 * activity.
 */
package net.garnovan.android.support.ui.permissionsetup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val fragment: Fragment): () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
