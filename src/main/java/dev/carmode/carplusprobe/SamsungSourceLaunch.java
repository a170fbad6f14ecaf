/*
 * One-shot latch: take succeeds once, and only while the supplied check (if non-null) returns
 * true; after that, isPending reports false.
 */
package dev.carmode.carplusprobe;

import java.util.function.BooleanSupplier;

final class SamsungSourceLaunch {
  private final BooleanSupplier activeCarPlayScreen;
  private volatile boolean taken;

  SamsungSourceLaunch(BooleanSupplier activeCarPlayScreen) {
    this.activeCarPlayScreen = activeCarPlayScreen;
  }

  boolean isPending() {
    return !taken;
  }

  boolean take() {
    if (taken || activeCarPlayScreen != null && !activeCarPlayScreen.getAsBoolean()) {
      return false;
    }
    taken = true;
    return true;
  }
}
