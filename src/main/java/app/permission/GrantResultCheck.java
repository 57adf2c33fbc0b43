package app.permission;

/**
 * Reads the grant array from a permission request result.
 */
public abstract class GrantResultCheck {

    /**
     * Checks if all permissions granted
     * @param grantResults source
     * @return return true if permission granted, false either
     */
    public abstract boolean areAllGranted(int[] grantResults);

    /** The result of a permission request: true when all were granted. */
    public boolean onRequestResult(int[] grantResults) {
        return areAllGranted(grantResults);
    }
}
