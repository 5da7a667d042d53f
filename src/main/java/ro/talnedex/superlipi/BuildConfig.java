package ro.talnedex.superlipi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
