package app.data;

/**
 * Where a service reads its data.
 */
public interface DataSource {
}
