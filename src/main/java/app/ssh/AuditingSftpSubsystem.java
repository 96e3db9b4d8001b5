/*
 * Wraps the SFTP subsystem so that every incoming packet is read before the parent handles it, and
 * every reply before it is sent. process reads the type, id and paths of a request, rewinds the
 * buffer, reports the request, lets the parent handle it, and then, for a remove, rmdir or rename,
 * reports the physical files touched. send does the same for outgoing replies. The session and
 * file system view, stored when the server sets them, supply the username, the client address and
 * path resolution.
 */
package app.ssh;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

import app.fs.FileSystemFactory;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;
import org.apache.sshd.common.util.Buffer;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.sftp.SftpSubsystem;

/**
 * The SFTP subsystem, telling its listener of every request and response, and of the files that a
 * remove or rename touched.
 */
public class AuditingSftpSubsystem extends SftpSubsystem {

    public interface SftpEventListener {
        void onRequest(FxpCommandType command, int id, String username, String ip, String path);

        /**
         * For a status response, message is its code and text; for a name list, its count.
         */
        void onResponse(FxpCommandType command, int id, String username, String ip, String message);

        /**
         * The physical paths that a remove or rename changed; dstPath is null for a remove.
         */
        void onOperation(FxpCommandType command, String srcPath, String dstPath);

        void onTwoPathRequest(FxpCommandType command, int id, String username, String ip, String path1, String path2);
    }

    /**
     * Each subsystem it creates takes the listener current at that moment; a later setListener
     * reaches only subsystems created afterwards.
     */
    public static class AuditingSftpFactory implements NamedFactory<Command> {
        private SftpEventListener listener;

        public void setListener(SftpEventListener listener) {
            this.listener = listener;
        }

        @Override
        public Command create() {
            return new AuditingSftpSubsystem(listener);
        }

        @Override
        public String getName() {
            // The subsystem name a client requests to reach this factory.
            return "sftp";
        }
    }

    private final SftpEventListener listener;
    /**
     * Set by setSession; process and send read its username, so they rely on setSession having run
     * first.
     */
    private ServerSession session;
    /**
     * Null when the remote address could not be read; passed to the listener as it is.
     */
    private String ip;
    /**
     * Null until setFileSystemView runs, in which case physicalPath gives null.
     */
    private FileSystemView view;

    public AuditingSftpSubsystem(SftpEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSession(ServerSession session) {
        super.setSession(session);
        this.session = session;
        try {
            // Any failure, such as a remote address that is not an InetSocketAddress, leaves ip
            // null rather than ending the session.
            ip = ((InetSocketAddress) session.getIoSession().getRemoteAddress()).getAddress().getHostAddress();
        } catch (Exception e) {
            ip = null;
        }
    }

    @Override
    public void setFileSystemView(FileSystemView view) {
        super.setFileSystemView(view);
        this.view = view;
    }

    @Override
    protected void process(Buffer buffer) throws IOException {
        // Saved so the whole packet can be rewound for the parent after it has been read here.
        int start = buffer.rpos();
        // Skips the packet length that comes before the type byte.
        buffer.getInt();
        // The mask reads the byte as 0 to 255, so type 200 reads as 200 rather than -56.
        int type = buffer.getByte() & 0xff;
        int id = buffer.getInt();
        // A type the lookup does not map gives null, which skips path reading and the request
        // report.
        FxpCommandType command = SftpPath.from(type);
        String path = null;
        String path2 = null;
        if (command != null) {
            switch (command) {
                // Each carries two path strings, read in order; for a rename, the old path and
                // then the new one.
                case SSH_FXP_RENAME:
                case SSH_FXP_SYMLINK:
                    path = buffer.getString();
                    path2 = buffer.getString();
                    break;
                // Each of these carries one path right after the id; the rest of the packet is
                // left unread.
                case SSH_FXP_OPEN:
                case SSH_FXP_OPENDIR:
                case SSH_FXP_REMOVE:
                case SSH_FXP_MKDIR:
                case SSH_FXP_RMDIR:
                case SSH_FXP_REALPATH:
                case SSH_FXP_STAT:
                case SSH_FXP_LSTAT:
                case SSH_FXP_SETSTAT:
                case SSH_FXP_READLINK:
                    path = buffer.getString();
                    break;
                // Requests that carry a handle instead, such as read or close, leave path null.
                default:
                    break;
            }
        }
        // Rewinds to the length field, so super.process reads the packet as if none of it had been
        // read here.
        buffer.rpos(start);
        if (listener != null && command != null) {
            // A second path marks a rename or symlink; every other known request goes to
            // onRequest, with path null when it has none.
            if (path2 != null) {
                listener.onTwoPathRequest(command, id, session.getUsername(), ip, path, path2);
            } else {
                listener.onRequest(command, id, session.getUsername(), ip, path);
            }
        }
        super.process(buffer);
        // Only removals and renames are reported as operations, and their paths are resolved after
        // the parent has acted on them.
        if (listener != null && (command == FxpCommandType.SSH_FXP_REMOVE || command == FxpCommandType.SSH_FXP_RMDIR
                || command == FxpCommandType.SSH_FXP_RENAME)) {
            // For a remove or rmdir, path2 is null, so dstPath is null as the interface requires.
            listener.onOperation(command, physicalPath(path), physicalPath(path2));
        }
    }

    private String physicalPath(String path) {
        // A missing path or a view not yet set gives null.
        if (path == null || view == null) {
            return null;
        }
        SshFile file = view.getFile(path);
        // Only a FileSystemFactory.UserFile has a physical file; any other SshFile gives null.
        File physical = file instanceof FileSystemFactory.UserFile ? ((FileSystemFactory.UserFile) file).getPhysicalFile() : null;
        return physical == null ? null : physical.getPath();
    }

    @Override
    protected void send(Buffer buffer) throws IOException {
        if (listener != null) {
            // An outgoing buffer is read from its type byte, then the request id.
            int start = buffer.rpos();
            FxpCommandType command = SftpPath.from(buffer.getByte() & 0xff);
            int id = buffer.getInt();
            String message = null;
            // A status reply carries a code and a message; for example, code 2 with the text "No
            // such file" gives "2 No such file".
            if (command == FxpCommandType.SSH_FXP_STATUS) {
                int code = buffer.getInt();
                message = code + " " + buffer.getString();
            } else if (command == FxpCommandType.SSH_FXP_NAME) {
                message = String.valueOf(buffer.getInt());
            }
            // Rewinds so the parent sends the reply unchanged.
            buffer.rpos(start);
            // The version reply has a version number, not a request id, after its type, so it is
            // left out, as is any unmapped type.
            if (command != null && command != FxpCommandType.SSH_FXP_VERSION) {
                listener.onResponse(command, id, session.getUsername(), ip, message);
            }
        }
        super.send(buffer);
    }
}
