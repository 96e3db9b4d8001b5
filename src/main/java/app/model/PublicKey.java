/*
 * Describes a user's imported key. Type, path and comment are fixed on creation, while the owning
 * user id is set afterwards and stays 0 until then.
 */
package app.model;

/**
 * An imported public key: its type, the file that holds its key blob, and its comment.
 */
public class PublicKey {

    private final String type;
    private final String path;
    private final String comment;
    private long userId;

    public PublicKey(String type, String path, String comment) {
        this.type = type;
        this.path = path;
        this.comment = comment;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getComment() {
        return comment;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
