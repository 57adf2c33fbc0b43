/*
 * Abstract controller for a native popup ad dialog, which subclasses open and dispose.
 */
package yo.lib.mp.model.ad;

import kotlin.jvm.functions.Function0;

public abstract class NativePopupAdController {

    public abstract void openDialog(Function0 onClose);

    /**
     * Opens the dialog with a null onClose callback.
     */
    public final void openDialog() {
        openDialog(null);
    }

    public abstract void dispose();
}
