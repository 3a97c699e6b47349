/*
 * Runnable that acts on a host activity according to the kind code given at construction: kind 0
 * passes the activity to ViewUtils.update, and any other kind invalidates its options menu.
 */
package app.backpress;

import host.HostActivity;

public final class ActivityActionTask implements Runnable {
    public final int kind;
    public final HostActivity activity;

    public ActivityActionTask(HostActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ViewUtils.update(this.activity);
                break;
            default:
                this.activity.invalidateOptionsMenu();
                break;
        }
    }
}
