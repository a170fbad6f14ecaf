/*
 * Holds five values fixed at construction and, when run, passes them unchanged to
 * MainActivity.runStyledDialogAction, so the call can be queued as a plain Runnable. The
 * public final fields cannot change between posting and running.
 */
package dev.carmode.carplusprobe;

import android.app.AlertDialog;

import java.util.function.BooleanSupplier;

public final class StyledDialogRunnable implements Runnable {
    public final boolean enabled;
    public final BooleanSupplier condition;
    public final AlertDialog dialog;
    public final Runnable[] actions;
    public final int index;

    public StyledDialogRunnable(boolean enabled, BooleanSupplier condition, AlertDialog dialog, Runnable[] actions, int index) {
        this.enabled = enabled;
        this.condition = condition;
        this.dialog = dialog;
        this.actions = actions;
        this.index = index;
    }

    @Override
    public final void run() {
        MainActivity.runStyledDialogAction(enabled, condition, dialog, actions, index);
    }
}
