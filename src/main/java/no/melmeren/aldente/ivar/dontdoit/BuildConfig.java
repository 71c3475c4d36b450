package no.melmeren.aldente.ivar.dontdoit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
