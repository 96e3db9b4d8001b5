package app.di;

import app.data.DataSource;
import app.settings.SettingsStore;

public final class ServiceFactory implements fa.c_2<Service> {
  private final ga.a_2<DataSource> firstProvider;

  private final ga.a_2<SettingsStore> secondProvider;

  public ServiceFactory(ga.a_2<DataSource> firstProvider, ga.a_2<SettingsStore> secondProvider) {
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  @Override
  public Service get() {
    // Each get() pulls fresh values from both providers and builds a new Service. Nothing is
    // cached here.
    return newInstance(firstProvider.get(), secondProvider.get());
  }

  public static ServiceFactory create(ga.a_2<DataSource> firstProvider,
      ga.a_2<SettingsStore> secondProvider) {
    return new ServiceFactory(firstProvider, secondProvider);
  }

  /**
   * Builds without providers when the caller already holds both dependencies.
   */
  public static Service newInstance(DataSource first,
      SettingsStore second) {
    return new Service(first, second);
  }
}
