/*
 * Holds a data source and a settings store given at construction and hands them out unchanged.
 * Neither can be replaced afterward, and null values are kept as given.
 */
package app.di;

import app.data.DataSource;
import app.settings.SettingsStore;

/**
 * A service built over a data source and a settings store.
 */
public class Service {
    private final DataSource dataSource;
    private final SettingsStore settingsStore;

    public Service(DataSource dataSource, SettingsStore settingsStore) {
        this.dataSource = dataSource;
        this.settingsStore = settingsStore;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }
}
