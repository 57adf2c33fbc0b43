/*
 * A permission check that always reports granted without querying the system.
 */
package app.permission;

public final class GrantedPermissionCheck extends PermissionCheck {
    @Override
    public boolean isGranted() {
        return true;
    }
}
