/*
 * Holds one folder grant of a user. Path and generated name are fixed, while alias and write
 * access can be edited in place. Equality and hashing use path, alias and writable only, so grants
 * that differ only in name compare equal, and editing alias or writable changes the hash of an
 * object already held in a hashed set.
 */
package app.model;

import java.util.Objects;

/**
 * A folder a user may reach. The alias names it in a root that lists several folders; name is
 * the generated key under which a granted tree URI is kept.
 */
public class AccessPath {

    private final String path;
    private String alias;
    private final String name;
    private boolean writable;

    /**
     * Leaves the alias null; equals treats that as different from any non-null alias.
     */
    public AccessPath(String path, String name, boolean writable) {
        this(path, null, name, writable);
    }

    public AccessPath(String path, String alias, String name, boolean writable) {
        this.path = path;
        this.alias = alias;
        this.name = name;
        this.writable = writable;
    }

    public String getPath() {
        return path;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * The same folder under the same alias and access; the generated name does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccessPath)) {
            return false;
        }
        AccessPath other = (AccessPath) o;
        // Objects.equals lets a null path or alias match only another null.
        return writable == other.writable && Objects.equals(path, other.path) && Objects.equals(alias, other.alias);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(path, alias, writable);
    }
}
