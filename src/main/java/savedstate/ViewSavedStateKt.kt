/*
 * Stores the owner in the view's tag under saved_state_owner.
 */
package savedstate

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner

fun View.setSavedStateOwner(owner: SavedStateRegistryOwner) {
    setTag(R.id.saved_state_owner, owner)
}
