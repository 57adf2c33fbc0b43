/*
 * A sprite part built only from a name and a density.
 */
package app.sprite;

import app.landscape.effects.SpritePart;

public final class NamedSprite extends SpritePart {
    public NamedSprite(String name, float density) {
        super(name, density);
    }
}
