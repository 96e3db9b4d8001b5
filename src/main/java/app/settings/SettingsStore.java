package app.settings;

/**
 * Where a service reads its settings.
 */
public interface SettingsStore {
}
