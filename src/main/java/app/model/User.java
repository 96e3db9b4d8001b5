/*
 * Room entity for the users table: Room maps each field through its getter and setter and assigns
 * id on insert. Priority gives the order of users in the list, and swapPriority exchanges it
 * between two users. The two lists hold the user's folder grants and key descriptions; text fields
 * start empty rather than null.
 */
package app.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A login of the server. The built-in master user is the anonymous one: it takes any password,
 * has read-only paths by default and can be neither moved nor deleted.
 */
@Entity(tableName = "users")
public class User {

    /**
     * With autoGenerate, an id of 0 counts as not yet stored, and Room assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    /**
     * Text fields default to empty strings, so a new user has no null name, password or email.
     */
    private String username = "";
    private String password = "";
    private String fullName = "";
    private String email = "";
    /**
     * All flags start false, so a new user is disabled, not master and not anonymous until set.
     */
    private boolean notificationEnabled;
    private boolean showHiddenFiles;
    private boolean passwordAuthDisabled;
    private boolean shellDisabled;
    private boolean enabled;
    private boolean master;
    private boolean anonymous;
    /**
     * swapPriority exchanges these values rather than renumbering them, so a set of distinct
     * priorities stays distinct.
     */
    private int priority;
    /**
     * Both lists start empty and become null only if a setter is given null.
     */
    private List<AccessPath> accessPaths = new ArrayList<>();
    private List<PublicKey> publicKeys = new ArrayList<>();

    /**
     * Swaps the list order of two users.
     */
    public static void swapPriority(User first, User second) {
        // For example, priorities 2 and 5 become 5 and 2; neither user is saved here, so the
        // caller must store both.
        int priority = first.priority;
        first.priority = second.priority;
        second.priority = priority;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public boolean isShowHiddenFiles() {
        return showHiddenFiles;
    }

    public void setShowHiddenFiles(boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public boolean isPasswordAuthDisabled() {
        return passwordAuthDisabled;
    }

    public void setPasswordAuthDisabled(boolean passwordAuthDisabled) {
        this.passwordAuthDisabled = passwordAuthDisabled;
    }

    public boolean isShellDisabled() {
        return shellDisabled;
    }

    public void setShellDisabled(boolean shellDisabled) {
        this.shellDisabled = shellDisabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the live list, so changes made through it change this user.
     */
    public List<AccessPath> getAccessPaths() {
        return accessPaths;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setAccessPaths(List<AccessPath> accessPaths) {
        this.accessPaths = accessPaths;
    }

    public List<PublicKey> getPublicKeys() {
        return publicKeys;
    }

    public void setPublicKeys(List<PublicKey> publicKeys) {
        this.publicKeys = publicKeys;
    }
}
