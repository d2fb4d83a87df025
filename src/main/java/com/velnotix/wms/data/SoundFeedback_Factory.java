/*
 * Dagger factory for a dependency-free SoundFeedback. create() hands out a single shared factory
 * instance, and get() constructs a new SoundFeedback on every call.
 */
package com.velnotix.wms.data;

import dagger.internal.Factory;

public final class SoundFeedback_Factory implements Factory<SoundFeedback> {
  @Override
  public SoundFeedback get() {
    return newInstance();
  }

  public static SoundFeedback_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SoundFeedback newInstance() {
    return new SoundFeedback();
  }

  private static final class InstanceHolder {
    static final SoundFeedback_Factory INSTANCE = new SoundFeedback_Factory();
  }
}
