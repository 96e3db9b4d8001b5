/*
 * Wraps the library's SavedStateRegistryController for one owner and adds lifecycle checks around
 * it. Attaching is allowed only while the owner is INITIALIZED. Restoring attaches first if needed
 * and is rejected once the owner has reached STARTED. Saving passes straight through.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class SavedStateController private constructor(private val owner: SavedStateRegistryOwner) {
    /**
     * Set once attach succeeds; performRestore reads it so that it attaches only once.
     */
    private var restored: Boolean = false
    // The registry and its recreator are the library's own, reached through its public controller.
    private val controller = SavedStateRegistryController.create(owner)
    val savedStateRegistry: SavedStateRegistry = controller.savedStateRegistry

    fun performAttach() {
        val lifecycle: Lifecycle = this.owner.lifecycle
        // Any later state, even CREATED, makes attaching throw.
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException(
                (("Restarter must be created only during " +
                    "owner's initialization stage")
                    .toString())
            )
        }
        controller.performAttach()
        restored = true
    }

    fun performRestore(inSavedSate: Bundle?) {
        if (!restored) {
            // Attaching here is still subject to the INITIALIZED check, so a restore without an
            // earlier attach throws once the owner has left that state.
            performAttach()
        }
        val lifecycle: Lifecycle = owner.lifecycle
        // STARTED and RESUMED are rejected; CREATED and earlier are allowed.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val stateMsg: String = "performRestore cannot be called when owner " +
                "is ${lifecycle.currentState}"
            throw IllegalStateException((stateMsg.toString()))
        }
        controller.performRestore(inSavedSate)
    }

    fun performSave(outBundle: Bundle) {
        // Has no lifecycle check of its own.
        controller.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }
}
