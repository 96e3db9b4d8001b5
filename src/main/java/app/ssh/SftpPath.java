/*
 * Turns the numeric packet type saved in a log row back into an FxpCommandType, and that into a
 * short display name.
 */
package app.ssh;

/**
 * Names the SFTP packet type stored in a log row.
 */
public final class SftpPath {

    private SftpPath() {
    }

    /**
     * The packet type with that protocol value, or null for an unknown one.
     */
    public static FxpCommandType from(int value) {
        // A linear search over all constants; the first one whose protocol value matches wins.
        for (FxpCommandType type : FxpCommandType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    public static String getNamePath(FxpCommandType type) {
        // Assumes every constant name starts with SSH_FXP_, so a constant named SSH_FXP_READ would
        // show as READ.
        return type == null ? "?" : type.name().substring("SSH_FXP_".length());
    }
}
