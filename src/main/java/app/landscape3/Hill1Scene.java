/*
 * Builds the "hill1" landscape part at the given density, which also sets its scale and pseudo-z.
 * It holds two houses, one with windows w1 and w2 and one with only w1, and then a passive hill
 * body sprite added after them.
 */
package app.landscape3;

import houses.HousePart;

import landscape.LandscapePart;

import app.landscape.effects.SpritePart;

public final class Hill1Scene extends LandscapePart {
    public Hill1Scene(float density) {
        super("hill1", null);

        setAppliedPseudoZ(density);
        setOwnScale(density);
        SpritePart hills = new SpritePart("body", density);
        hills.passive = true;
        HousePart cottage1 = new HousePart("house1", density);
        cottage1.getWindows().add("w1");
        cottage1.getWindows().add("w2");
        addChild2(cottage1);

        HousePart cottage2 = new HousePart("house2", density);
        cottage2.getWindows().add("w1");
        addChild2(cottage2);
        addChild2(hills);
    }
}
