/*
 * Callback receiving the raw grant result codes of a permission request.
 */
package app.permission;

public interface PermissionResultListener {
    void onRequestResult(int[] grantResults);
}
