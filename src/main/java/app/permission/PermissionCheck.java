package app.permission;

/**
 * One permission check, asked in isolation.
 */
public abstract class PermissionCheck {
    /**
     * Checks if permission granted
     * @return return true if permission granted, false either
     */
    public abstract boolean isGranted();
}
