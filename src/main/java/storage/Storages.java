/*
 * Builds a list of storage volumes. The primary external storage directory comes first, followed
 * by each readable folder directly under /storage, leaving out the emulated and self entries and
 * the primary's own path. Each entry records whether it can be written and whether it is
 * removable.
 */
package storage;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes: the primary shared storage, then any other volume mounted under
 * /storage that can be read.
 */
public final class Storages {

    private Storages() {
    }

    public static List<Storage> list() {
        List<Storage> list = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        // Only the primary's removable flag comes from the platform; every other volume in the
        // list is marked removable.
        list.add(new Storage(primary.getPath(), !primary.canWrite(), Environment.isExternalStorageRemovable()));
        // listFiles returns null when /storage cannot be listed, and the list then holds only the
        // primary.
        File[] mounts = new File("/storage").listFiles();
        if (mounts != null) {
            for (File mount : mounts) {
                String name = mount.getName();
                // Checking the primary's path keeps the primary from being listed twice when it
                // sits directly under /storage.
                if (mount.isDirectory() && mount.canRead() && !name.equals("emulated") && !name.equals("self")
                        && !mount.getPath().equals(primary.getPath())) {
                    list.add(new Storage(mount.getPath(), !mount.canWrite(), true));
                }
            }
        }
        return list;
    }

    public static class Storage {
        private final String path;
        private final boolean readOnly;
        private final boolean removable;

        public Storage(String path, boolean readOnly, boolean removable) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isRemovable() {
            return removable;
        }
    }
}
