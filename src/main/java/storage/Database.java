/*
 * A class that cannot be instantiated; its only content is the unchecked exception raised when a
 * store write fails.
 */
package storage;

/**
 * The ad data's store.
 */
public final class Database {

    private Database() {
    }

    /**
     * A write to the store failed.
     */
    public static class DatabaseException extends RuntimeException {
        public DatabaseException(String message) {
            super(message);
        }
    }
}
