/*
 * Per-type permission queries: whether it is granted, whether to show a rationale, and the check
 * applied to request results.
 */
package app.permission;

public abstract class PermissionGate {
    public abstract boolean isGranted(PermissionType type);
    public abstract boolean shouldShowRationale(PermissionType type);
    public abstract GrantResultCheck getResultCheck();
}
