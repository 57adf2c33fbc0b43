/*
 * Chooses colors from three fixed tables, treating -1 as an unset color. The resolve methods pass
 * any other value through and replace -1 with the first default entry or a random bright entry.
 * The random methods draw uniformly from the bright or muted table, and the muted pick also gets a
 * random brightness change. The mask overloads force -1 when bit 0 is set.
 */
package palette;

import color.ColorUtils;
import kotlin.random.Random;

public final class ColorPalettes {
    public static final ColorPalettes instance = new ColorPalettes();

    public static final int resolveOrDefault(int color) {
        // Only -1 is replaced; 0 and every other value come back unchanged.
        return color == -1 ? defaultColors[0] : color;
    }

    public static final int resolveOrRandomBright(int color) {
        if (color == -1) {
            Random.Default random = Random.Default;
            // nextFloat lies in [0, 1), so floor(r * 32) is an index 0..31: r = 0.5 picks entry
            // 16.
            return brightColors[(int) Math.floor(random.nextFloat() * brightColors.length)];
        }

        return color;
    }

    public static final int randomMutedColor() {
        Random.Default random = Random.Default;
        float f = (float) Math.floor(random.nextFloat() * mutedColors.length);
        int color = mutedColors[(int) f];
        float f2 = random.nextFloat();
        // The brightness delta is 0.5 * r - 0.5 with r in [0, 1), so it lies in [-0.5, 0): r = 0.2
        // gives -0.4.
        return ColorUtils.adjustBrightness(color, 0.5f * f2 + (-0.5f));
    }

    public static final int randomBrightColor() {
        Random.Default random = Random.Default;
        return brightColors[(int) Math.floor(random.nextFloat() * brightColors.length)];
    }

    private static final int[] brightColors = new int[]{
            16179407,
            15982522,
            15196889,
            16169829,
            15525080,
            10605269,
            12894416,
            16244394,
            15917265,
            16764062,
            15900553,
            15445889,
            15373426,
            16111837,
            13816285,
            12966617,
            16703964,
            15854038,
            16769996,
            16766861,
            16773294,
            16768656,
            16772221,
            16439411,
            16707757,
            16768153,
            14019516,
            13954269,
            9029085,
            9821916,
            16764822,
            16764326,
    };

    private static final int[] mutedColors = new int[]{
            15398088,
            15660025,
            14276327,
            15659517,
            15130607,
            10941416,
            15659486,
            12316393,
            14479089,
            15396548,
            14545637,
            12515071,
            11334643,
            14153449,
            13562323,
            15463916,
            13956853,
            15660763,
            13956344,
            14873588,
            15660540,
            14546687,
            15136511,
            13030897,
            6406384,
            13559282,
            15462133,
            14087931,
            13367039,
            15263230,
            11923196,
            13498111,
    };

    private static final int[] defaultColors = new int[]{
            9029085,
            0,
    };

    /**
     * With bit 0 of mask set the passed color is dropped and treated as -1, so mask 1 always
     * yields the default entry; mask 0 resolves color as given.
     */
    public static int resolveOrDefault(int color, int mask, Object defaultMarker) {
        if ((mask & 1) != 0) {
            color = -1;
        }
        return resolveOrDefault(color);
    }

    /**
     * Same mask rule, but -1 resolves to a random bright color.
     */
    public static int resolveOrRandomBright(int color, int mask, Object defaultMarker) {
        if ((mask & 1) != 0) {
            color = -1;
        }
        return resolveOrRandomBright(color);
    }

    private ColorPalettes() {
    }
}
