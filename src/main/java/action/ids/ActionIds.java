/*
 * Maps exactly nine integer action codes to icon ids taken from two constant classes, and rejects
 * any other code with an exception.
 */
package action.ids;

import icons.ActionIconIds;
import app.resources.IconConstants;

public abstract class ActionIds {

    /**
     * Passes the code unchanged to resolveActionId, so it throws for any value not matched there.
     */
    public static final int toActionId(int dbAction) {
        return resolveActionId(dbAction);
    }

    private static final int resolveActionId(int i) {
        if (i == 1) {
            return ActionIconIds.action1;
        }
        if (i == 2) {
            return IconConstants.action2;
        }
        if (i == 16) {
            return IconConstants.action16;
        }
        if (i == 256) {
            return ActionIconIds.action256;
        }
        if (i == 4096) {
            return IconConstants.action4096;
        }
        if (i == 65536) {
            return ActionIconIds.action65536;
        }
        if (i == 1048576) {
            return ActionIconIds.action1048576;
        }
        if (i == 16777216) {
            return ActionIconIds.action16777216;
        }
        if (i == 268435456) {
            return ActionIconIds.action268435456;
        }
        // Reached for any code outside the nine above, such as 0, 3 or a negative value.
        throw new IllegalArgumentException("Unknown action id");
    }

}
