/*
 * Base fragment with two flags that only subclasses may set, active (false at first) and back
 * enabled (true at first). Subclasses must handle back presses, menu changes and new intents.
 */
package app.main;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public abstract class ControlledFragment extends Fragment {
    private boolean active;
    private boolean backEnabled = true;

    protected final void setActive(boolean value) {
        this.active = value;
    }

    protected final void setBackEnabled(boolean value) {
        this.backEnabled = value;
    }

    public final boolean isActive() {
        return this.active;
    }

    public abstract boolean handleBackPressed();

    public abstract void onBackPressed();

    public abstract void onMenuChanged(boolean z);

    public abstract void onNewIntent(Intent intent);

    public final boolean isBackEnabled() {
        return this.backEnabled;
    }
}
