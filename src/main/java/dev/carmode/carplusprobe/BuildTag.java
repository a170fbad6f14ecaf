/*
 * Holds a fixed build timestamp string for checking which build is running.
 */
package dev.carmode.carplusprobe;

/** Human-checkable build identity. */
public final class BuildTag {
    public static final String BUILT_AT = "2026-12-08 09:58";
}
