/*
 * Keeps one MutableLiveData that starts with no value; any holder of resultLiveData can both post
 * to it and observe it.
 */
package permissions

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Carries the permission dialog's result to its activity: true once nothing required is missing.
 */
class PermissionSetupViewModel : ViewModel() {
    private val result = MutableLiveData<Boolean>()

    fun resultLiveData(): MutableLiveData<Boolean> = result
}
