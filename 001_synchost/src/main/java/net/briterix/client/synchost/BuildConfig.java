package net.briterix.client.synchost;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
