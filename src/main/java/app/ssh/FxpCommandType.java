/*
 * Maps each SFTP packet type to its protocol number: init and client requests are 1 to 20, server
 * replies 101 to 105, and extended packets 200 and 201.
 */
package app.ssh;

/**
 * The SFTP packet types, requests and responses, by their protocol value.
 */
public enum FxpCommandType {
    SSH_FXP_INIT(1), SSH_FXP_VERSION(2), SSH_FXP_OPEN(3), SSH_FXP_CLOSE(4), SSH_FXP_READ(5),
    SSH_FXP_WRITE(6), SSH_FXP_LSTAT(7), SSH_FXP_FSTAT(8), SSH_FXP_SETSTAT(9), SSH_FXP_FSETSTAT(10),
    SSH_FXP_OPENDIR(11), SSH_FXP_READDIR(12), SSH_FXP_REMOVE(13), SSH_FXP_MKDIR(14), SSH_FXP_RMDIR(15),
    SSH_FXP_REALPATH(16), SSH_FXP_STAT(17), SSH_FXP_RENAME(18), SSH_FXP_READLINK(19), SSH_FXP_SYMLINK(20),
    /**
     * Replies start at 101, so the type byte alone tells a request from a reply.
     */
    SSH_FXP_STATUS(101), SSH_FXP_HANDLE(102), SSH_FXP_DATA(103), SSH_FXP_NAME(104), SSH_FXP_ATTRS(105),
    SSH_FXP_EXTENDED(200), SSH_FXP_EXTENDED_REPLY(201);

    private final int value;

    FxpCommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
