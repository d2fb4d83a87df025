/*
 * Lets Dagger build MdePrintJobSink from a Context provider. get() resolves the context at call
 * time and newInstance passes it to the constructor, so each call returns a separate sink.
 */
package com.velnotix.wms.data.printer;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MdePrintJobSink_Factory implements Factory<MdePrintJobSink> {
  private final Provider<Context> contextProvider;

  public MdePrintJobSink_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MdePrintJobSink get() {
    return newInstance(contextProvider.get());
  }

  public static MdePrintJobSink_Factory create(Provider<Context> contextProvider) {
    return new MdePrintJobSink_Factory(contextProvider);
  }

  public static MdePrintJobSink newInstance(Context context) {
    return new MdePrintJobSink(context);
  }
}
