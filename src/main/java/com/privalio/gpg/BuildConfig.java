package com.privalio.gpg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
