/*
 * Builds the "hill3" landscape part from three houses and a passive hill body sprite, each made at
 * the given density, which also sets the part's scale and pseudo-z. The houses get two, two and
 * four window names. The body sprite is added after all three houses.
 */
package app.landscape3;

import houses.HousePart;

import landscape.LandscapePart;

import app.landscape.effects.SpritePart;

public final class Hill3Scene extends LandscapePart {
    public Hill3Scene(float density) {
        super("hill3", null);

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
        cottage2.getWindows().add("w2");
        addChild2(cottage2);

        HousePart cottage3 = new HousePart("house3", density);
        cottage3.getWindows().add("w1");
        cottage3.getWindows().add("w2");
        cottage3.getWindows().add("w3");
        cottage3.getWindows().add("w4");
        addChild2(cottage3);
        addChild2(hills);
    }
}
