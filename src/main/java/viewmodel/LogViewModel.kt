/*
 * Exposes the LiveData and the clear action of the application's shared log repository. The
 * Application must be a MainApplication, or the cast throws ClassCastException.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.model.SftpLog
import net.garnovan.android.sshserver.MainApplication

/**
 * The SFTP log rows, oldest first.
 */
class LogViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as MainApplication).logRepository

    val logs: LiveData<MutableList<SftpLog>> = repository.logs

    fun clearLogs() {
        repository.clear()
    }
}
