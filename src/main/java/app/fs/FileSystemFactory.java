/*
 * An SSH file system factory that maps each login onto a virtual tree built from the user's access
 * paths. createFileSystemView looks the user up by session name and builds a UserView. Every path
 * request goes through UserView.getFile, which normalizes the path, picks the access path and
 * yields a UserFile or, at a multi-path root, a RootDirectory. A UserFile forwards the disk work
 * to a native delegate and adds checks for writability and missing files. A new view is built for
 * each session, and its root map is fixed when it is built.
 */
package app.fs;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.data.AppDatabase;
import app.model.AccessPath;
import app.model.User;

import org.apache.sshd.common.Session;
import org.apache.sshd.common.file.FileSystemView;
import org.apache.sshd.common.file.SshFile;
import org.apache.sshd.common.file.nativefs.NativeFileSystemView;

/**
 * Gives each logged-in user a view of their access paths only: with one path its folder is the
 * root; with several the root lists them by alias. Writes are refused where the path is not
 * writable, and hidden files are listed only when the user allows them.
 */
public class FileSystemFactory implements org.apache.sshd.common.file.FileSystemFactory {

    /**
     * The views read the users from the app's store, which needs nothing from the context.
     */
    public FileSystemFactory(Context context) {
    }

    @Override
    public FileSystemView createFileSystemView(Session session) throws IOException {
        // The user is looked up on every new session, so a renamed or deleted user fails here with
        // an IOException instead of getting a view.
        User user = AppDatabase.getInstance().getUserByName(session.getUsername());
        if (user == null) {
            throw new IOException("Unknown user " + session.getUsername());
        }
        return new UserView(user);
    }

    /**
     * Virtual paths always start with "/"; ".." never climbs above the root.
     */
    static String normalize(String path) {
        // Example: "a/./b/../c" gives "/a/c", while "../.." and "" both give "/". Empty and "."
        // segments vanish, so repeated slashes collapse.
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // A ".." at the top is dropped rather than kept, so the result never contains a
                // ".." segment.
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        return "/" + TextUtils.join("/", parts);
    }

    public static class UserView implements FileSystemView {

        private final User user;
        private final NativeFileSystemView nativeView;
        /**
         * Top-level name to access path; a single path is mapped from "".
         */
        private final Map<String, AccessPath> roots = new LinkedHashMap<>();

        UserView(User user) {
            this.user = user;
            // Maps "/" to "/" and serves only to create each UserFile's delegate, which is handed
            // a physical File directly.
            this.nativeView = new NativeFileSystemView(user.getUsername(), Collections.singletonMap("/", "/"), "/");
            List<AccessPath> paths = user.getAccessPaths();
            // One access path becomes the root itself. Zero or several give a listing root, which
            // is empty when there are none.
            if (paths.size() == 1) {
                roots.put("", paths.get(0));
            } else {
                for (AccessPath path : paths) {
                    // An empty alias falls back to the folder's last name, so "/sdcard/Music" is
                    // listed as "Music". Two paths with the same name share one key: the later
                    // path replaces the earlier one but keeps its place in the listing.
                    String alias = TextUtils.isEmpty(path.getAlias()) ? new File(path.getPath()).getName() : path.getAlias();
                    roots.put(alias, path);
                }
            }
        }

        @Override
        public SshFile getFile(String file) {
            return getFile("/", file);
        }

        @Override
        public SshFile getFile(SshFile baseDir, String file) {
            return getFile(baseDir.getAbsolutePath(), file);
        }

        private SshFile getFile(String dir, String file) {
            // Relative names are joined to the base folder before normalizing, so ".." from any
            // base cannot climb above the virtual root.
            String path = normalize(file.startsWith("/") ? file : dir + "/" + file);
            AccessPath single = roots.get("");
            if (single != null) {
                // With a single path, the virtual path is appended to the folder, so
                // "/photos/a.jpg" under "/sdcard/DCIM" becomes "/sdcard/DCIM/photos/a.jpg".
                return new UserFile(this, path, new File(single.getPath() + path), single.isWritable());
            }
            if (path.equals("/")) {
                return new RootDirectory(this);
            }
            // Example: "/Music/x.mp3" has its second slash at 6, giving top "Music" and rest
            // "/x.mp3". "/Music" has no second slash, so top is "Music" and rest is empty.
            int slash = path.indexOf('/', 1);
            String top = slash < 0 ? path.substring(1) : path.substring(1, slash);
            AccessPath accessPath = roots.get(top);
            if (accessPath == null) {
                // Under the listing root only the listed names exist; anything else is read-only
                // and missing.
                return new UserFile(this, path, null, false);
            }
            String rest = slash < 0 ? "" : path.substring(slash);
            return new UserFile(this, path, new File(accessPath.getPath() + rest), accessPath.isWritable());
        }

        @Override
        public FileSystemView getNormalizedView() {
            return this;
        }

        /**
         * A leading dot marks a hidden name; this is checked when a folder is listed.
         */
        boolean isListed(String name) {
            return user.isShowHiddenFiles() || !name.startsWith(".");
        }
    }

    /**
     * A file or folder inside an access path, or a missing name under the listing root.
     */
    public static class UserFile implements SshFile {

        final UserView view;
        private final String path;
        /**
         * Null for the listing root and for names under it that match no alias. The existence and
         * type checks below then answer false without asking the delegate.
         */
        private final File file;
        /**
         * Taken from the access path, not from the disk. When it is false, write operations either
         * throw or return false, even where the disk would allow them.
         */
        private final boolean writable;
        private final SshFile delegate;

        UserFile(UserView view, String path, File file, boolean writable) {
            this.view = view;
            this.path = path;
            this.file = file;
            this.writable = writable;
            // The delegate pairs the virtual path with the physical file and does the disk work
            // for every forwarded call.
            this.delegate = view.nativeView.createNativeSshFile(path,
                    file != null ? file : new File("/nonexistent" + path), view.user.getUsername());
        }

        public File getPhysicalFile() {
            return file;
        }

        private void checkWritable() throws IOException {
            if (!writable) {
                throw new IOException("Permission denied: " + path);
            }
        }

        @Override
        public String getAbsolutePath() {
            return path;
        }

        @Override
        public String getName() {
            // Gives the last segment, so "/Music/x.mp3" gives "x.mp3"; the root keeps "/" because
            // it has no segment.
            return path.equals("/") ? "/" : path.substring(path.lastIndexOf('/') + 1);
        }

        @Override
        public Map<Attribute, Object> getAttributes(boolean followLinks) throws IOException {
            Map<Attribute, Object> attributes = new HashMap<>(delegate.getAttributes(followLinks));
            Object permissions = attributes.get(Attribute.Permissions);
            // The map and the set are copied before the write bits are removed, so the delegate's
            // own values stay as they were; rwxr-xr-x reports as r-xr-xr-x.
            if (!writable && permissions instanceof EnumSet) {
                @SuppressWarnings("unchecked")
                EnumSet<Permission> readOnly = EnumSet.copyOf((EnumSet<Permission>) permissions);
                readOnly.removeAll(EnumSet.of(Permission.UserWrite, Permission.GroupWrite, Permission.OthersWrite));
                attributes.put(Attribute.Permissions, readOnly);
            }
            return attributes;
        }

        @Override
        public void setAttributes(Map<Attribute, Object> attributes) throws IOException {
            checkWritable();
            delegate.setAttributes(attributes);
        }

        @Override
        public Object getAttribute(Attribute attribute, boolean followLinks) throws IOException {
            return getAttributes(followLinks).get(attribute);
        }

        @Override
        public void setAttribute(Attribute attribute, Object value) throws IOException {
            checkWritable();
            delegate.setAttribute(attribute, value);
        }

        @Override
        public String readSymbolicLink() throws IOException {
            return delegate.readSymbolicLink();
        }

        @Override
        public void createSymbolicLink(SshFile destination) throws IOException {
            // Links are never created, whatever the access path allows.
            throw new IOException("Links are not supported");
        }

        @Override
        public String getOwner() {
            return delegate.getOwner();
        }

        @Override
        public boolean isDirectory() {
            return file != null && delegate.isDirectory();
        }

        @Override
        public boolean isFile() {
            return file != null && delegate.isFile();
        }

        @Override
        public boolean doesExist() {
            return file != null && delegate.doesExist();
        }

        @Override
        public boolean isReadable() {
            return file != null && delegate.isReadable();
        }

        @Override
        public boolean isWritable() {
            // Both the access path's flag and the disk must allow writing.
            return writable && delegate.isWritable();
        }

        @Override
        public boolean isExecutable() {
            return file != null && delegate.isExecutable();
        }

        @Override
        public boolean isRemovable() {
            return writable && delegate.isRemovable();
        }

        @Override
        public SshFile getParentFile() {
            // Goes back through the view, so "/Music/x.mp3/.." normalizes to "/Music" and gets the
            // same mapping and write flag.
            return path.equals("/") ? null : view.getFile(path + "/..");
        }

        @Override
        public long getLastModified() {
            return delegate.getLastModified();
        }

        @Override
        public boolean setLastModified(long time) {
            return writable && delegate.setLastModified(time);
        }

        @Override
        public long getSize() {
            return delegate.getSize();
        }

        @Override
        public boolean mkdir() {
            return writable && delegate.mkdir();
        }

        @Override
        public boolean delete() {
            return writable && delegate.delete();
        }

        @Override
        public boolean create() throws IOException {
            checkWritable();
            return delegate.create();
        }

        @Override
        public void truncate() throws IOException {
            checkWritable();
            delegate.truncate();
        }

        @Override
        public boolean move(SshFile destination) {
            // Both ends must be writable UserFiles; a destination of any other type makes the move
            // fail.
            return writable && destination instanceof UserFile && ((UserFile) destination).writable
                    && delegate.move(((UserFile) destination).delegate);
        }

        @Override
        public List<SshFile> listSshFiles() {
            List<SshFile> list = new ArrayList<>();
            // File.list gives null for anything that is not a readable folder, which yields an
            // empty list.
            String[] names = file == null ? null : file.list();
            if (names != null) {
                for (String name : names) {
                    if (view.isListed(name)) {
                        // Each child goes through the view again, so it is mapped and gets its
                        // write flag by the same rules as a direct request.
                        list.add(view.getFile(path, name));
                    }
                }
            }
            return list;
        }

        @Override
        public OutputStream createOutputStream(long offset) throws IOException {
            checkWritable();
            return delegate.createOutputStream(offset);
        }

        @Override
        public InputStream createInputStream(long offset) throws IOException {
            // Reading needs no write permission, so no check comes before it.
            return delegate.createInputStream(offset);
        }

        @Override
        public void handleClose() throws IOException {
            delegate.handleClose();
        }
    }

    /**
     * The root of a user with several access paths: a read-only folder listing them by alias.
     */
    static class RootDirectory extends UserFile {

        RootDirectory(UserView view) {
            // Path "/" with no file and no write flag, so every inherited write operation refuses
            // and getParentFile returns null.
            super(view, "/", null, false);
        }

        @Override
        public Map<Attribute, Object> getAttributes(boolean followLinks) {
            // Built here rather than asked from the delegate: a directory with size 0 and time 0
            // that only the owner can read and enter.
            Map<Attribute, Object> attributes = new HashMap<>();
            attributes.put(Attribute.IsDirectory, true);
            attributes.put(Attribute.IsRegularFile, false);
            attributes.put(Attribute.IsSymbolicLink, false);
            attributes.put(Attribute.Size, 0L);
            attributes.put(Attribute.Permissions, EnumSet.of(Permission.UserRead, Permission.UserExecute));
            attributes.put(Attribute.LastModifiedTime, 0L);
            return attributes;
        }

        @Override
        public boolean isDirectory() {
            return true;
        }

        @Override
        public boolean doesExist() {
            return true;
        }

        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public List<SshFile> listSshFiles() {
            List<SshFile> list = new ArrayList<>();
            for (String name : view.roots.keySet()) {
                // Names come in the map's insertion order, and each resolves through the view, so
                // the entries are the access paths' own folders.
                list.add(view.getFile("/" + name));
            }
            return list;
        }
    }
}
