/*
 * Builds PrintJobRepository instances from four providers: an Android Context, the print job DAO,
 * the API service and a print job sink. get resolves all four and hands them to newInstance, which
 * calls the constructor. create wraps the providers into a factory. A new repository is
 * constructed on each get call.
 */
package de.velnotix.shared.bisprint;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import de.velnotix.shared.wawi.WaWiApiService;

public final class PrintJobRepository_Factory implements Factory<PrintJobRepository> {
  /**
   * Kept unresolved, so the context is obtained only when a repository is actually built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PrintJobDao> printJobDaoProvider;

  private final Provider<WaWiApiService> waWiApiServiceProvider;

  private final Provider<PrintJobSink> printJobSinkProvider;

  public PrintJobRepository_Factory(Provider<Context> contextProvider,
      Provider<PrintJobDao> printJobDaoProvider, Provider<WaWiApiService> waWiApiServiceProvider,
      Provider<PrintJobSink> printJobSinkProvider) {
    this.contextProvider = contextProvider;
    this.printJobDaoProvider = printJobDaoProvider;
    this.waWiApiServiceProvider = waWiApiServiceProvider;
    this.printJobSinkProvider = printJobSinkProvider;
  }

  @Override
  public PrintJobRepository get() {
    // Arguments are resolved left to right in constructor order, and an exception from any
    // provider prevents construction.
    return newInstance(contextProvider.get(), printJobDaoProvider.get(), waWiApiServiceProvider.get(), printJobSinkProvider.get());
  }

  public static PrintJobRepository_Factory create(Provider<Context> contextProvider,
      Provider<PrintJobDao> printJobDaoProvider, Provider<WaWiApiService> waWiApiServiceProvider,
      Provider<PrintJobSink> printJobSinkProvider) {
    return new PrintJobRepository_Factory(contextProvider, printJobDaoProvider, waWiApiServiceProvider, printJobSinkProvider);
  }

  public static PrintJobRepository newInstance(Context context, PrintJobDao printJobDao,
      WaWiApiService waWiApiService, PrintJobSink printJobSink) {
    return new PrintJobRepository(context, printJobDao, waWiApiService, printJobSink);
  }
}
