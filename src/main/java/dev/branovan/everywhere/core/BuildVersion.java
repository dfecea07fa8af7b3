package dev.branovan.everywhere.core;

/** Public client build identity. */
public final class BuildVersion {
    public static final String VERSION = "1.0.0-beta.3";

    /**
     * Holds only the version constant and is never instantiated.
     */
    private BuildVersion() {}
}
