/*
 * Builds a Service from a DataSource and a SettingsStore for Dagger. get() takes a fresh value
 * from each provider on every call and passes both to newInstance, which calls the Service
 * constructor directly. create only wraps the two providers in a new factory.
 */
package app.di;

import app.data.DataSource;
import app.settings.SettingsStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceFactory implements Factory<Service> {
  private final Provider<DataSource> firstProvider;

  private final Provider<SettingsStore> secondProvider;

  public ServiceFactory(Provider<DataSource> firstProvider, Provider<SettingsStore> secondProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  @Override
  public Service get() {
    return newInstance(firstProvider.get(), secondProvider.get());
  }

  public static ServiceFactory create(Provider<DataSource> firstProvider,
      Provider<SettingsStore> secondProvider) {
    return new ServiceFactory(firstProvider, secondProvider);
  }

  public static Service newInstance(DataSource first,
      SettingsStore second) {
    return new Service(first, second);
  }
}
