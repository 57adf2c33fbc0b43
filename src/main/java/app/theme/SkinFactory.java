/*
 * Interface whose one method builds a BouncingCreature from a StreetCreatureContext.
 */
package app.theme;

import street.creature.BouncingCreature;
import street.creature.StreetCreatureContext;

public interface SkinFactory {
    BouncingCreature createStyle(StreetCreatureContext context);
}
