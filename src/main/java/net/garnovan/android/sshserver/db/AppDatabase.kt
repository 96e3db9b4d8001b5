package net.garnovan.android.sshserver.db

import androidx.room.RoomDatabase
import dao.AppDao

/**
 * Room generates the subclass, including the body of dao().
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AppDao
}
