package app.permission;

/**
 * Receives the raw grant array from a permission request.
 */
public abstract class PermissionResultListener {
    public abstract void onRequestResult(int[] grantResults);
}
