/*
 * Builds LabelPrinter objects for Dagger from a Context provider. Each get() resolves the context
 * and forwards it through newInstance to the constructor, keeping no instance of its own.
 */
package com.velnotix.wms.data.printing;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LabelPrinter_Factory implements Factory<LabelPrinter> {
  private final Provider<Context> contextProvider;

  public LabelPrinter_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LabelPrinter get() {
    return newInstance(contextProvider.get());
  }

  public static LabelPrinter_Factory create(Provider<Context> contextProvider) {
    return new LabelPrinter_Factory(contextProvider);
  }

  public static LabelPrinter newInstance(Context context) {
    return new LabelPrinter(context);
  }
}
