package icons;

import yo.app.R;

/**
 * Icon resources of the stored actions that have no field in app.resources.IconConstants.
 */
public final class ActionIconIds {
    public static final int action1 = R.drawable.ic_action_1;
    public static final int action256 = R.drawable.ic_action_256;
    public static final int action65536 = R.drawable.ic_action_65536;
    public static final int action1048576 = R.drawable.ic_action_1048576;
    public static final int action16777216 = R.drawable.ic_action_16777216;
    public static final int action268435456 = R.drawable.ic_action_268435456;

    private ActionIconIds() {
    }
}
