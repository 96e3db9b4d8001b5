/*
 * Room queries for the users table and the SFTP log table. User reads return plain values on the
 * calling thread, while the log list comes as LiveData.
 */
package dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import app.model.SftpLog;
import app.model.User;

@Dao
public interface AppDao {

    /**
     * Sorted by priority, with id breaking ties.
     */
    @Query("SELECT * FROM users ORDER BY priority, id")
    List<User> getUsers();

    @Query("SELECT * FROM users WHERE username = :username LIMIT 1")
    User getUserByName(String username);

    @Query("SELECT COUNT(*) FROM users")
    int countUsers();

    /**
     * Returns the new row's id.
     */
    @Insert
    long insertUser(User user);

    @Update
    void updateUser(User user);

    @Delete
    void deleteUser(User user);

    /**
     * Sorted by result ascending; Room re-runs the query and posts a new list when the table
     * changes.
     */
    @Query("SELECT * FROM SftpLog ORDER BY result")
    LiveData<List<SftpLog>> getLogs();

    @Insert
    void insertLog(SftpLog log);

    /**
     * Keeps only the newest rows.
     */
    @Query("DELETE FROM SftpLog WHERE result <= (SELECT result FROM SftpLog ORDER BY result DESC LIMIT 1 OFFSET :max)")
    void trimLogs(int max);

    @Query("DELETE FROM SftpLog")
    void clearLogs();
}
