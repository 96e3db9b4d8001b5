/*
 * Room database holding the User and SftpLog tables at schema version 1 without schema export,
 * using Converters for custom field types.
 */
package net.garnovan.android.sshserver.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.model.SftpLog
import app.model.User
import dao.AppDao

@Database(entities = [User::class, SftpLog::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): AppDao
}
