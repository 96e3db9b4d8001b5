/*
 * Wraps the Room database in one process-wide instance. init builds it on the application context,
 * and the constructor seeds the anonymous user into an empty store. The user methods pass straight
 * through to the DAO. allowMainThreadQueries lets these calls run on the main thread.
 */
package app.data;

import android.content.Context;

import androidx.room.Room;

import java.util.List;

import app.model.User;

import dao.AppDao;

/**
 * The users store that the screens and the service call, over the app's Room database.
 */
public final class AppDatabase {

    private static AppDatabase instance;

    /**
     * Fully qualified because the Room class shares this class's simple name.
     */
    private final net.garnovan.android.sshserver.db.AppDatabase database;
    private final AppDao dao;

    private AppDatabase(Context context) {
        database = Room.databaseBuilder(context, net.garnovan.android.sshserver.db.AppDatabase.class, "sshserver.db")
                .allowMainThreadQueries()
                .build();
        dao = database.dao();
        // The built-in master user, the anonymous login, is created with the store and starts off.
        if (dao.countUsers() == 0) {
            User anonymous = new User();
            anonymous.setUsername("anonymous");
            anonymous.setFullName("Anonymous");
            anonymous.setMaster(true);
            anonymous.setAnonymous(true);
            anonymous.setShellDisabled(true);
            addUser(anonymous);
        }
    }

    /**
     * Opens the store of the application's context; called once as the application starts.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            // A repeated init closes the previous database before opening a new one.
            instance.database.close();
        }
        instance = new AppDatabase(context.getApplicationContext());
    }

    public static synchronized AppDatabase getInstance() {
        return instance;
    }

    public AppDao getDao() {
        return dao;
    }

    /**
     * All users in list order.
     */
    public List<User> getUsers() {
        return dao.getUsers();
    }

    public User getUserByName(String username) {
        return dao.getUserByName(username);
    }

    public boolean isUsernameExisted(String username) {
        return dao.getUserByName(username) != null;
    }

    public void addUser(User user) {
        // The id returned by the insert is written back, so later updateUser or deleteUser calls
        // address the same row.
        user.setId(dao.insertUser(user));
    }

    public void updateUser(User user) {
        dao.updateUser(user);
    }

    public void deleteUser(User user) {
        dao.deleteUser(user);
    }
}
