/*
 * Singleton of precomputed double constants: ln 2, the machine epsilon Math.ulp(1.0), its square
 * and fourth roots, and the reciprocals of those roots.
 */
package math;

final class MathConstants {
    public static final MathConstants instance = new MathConstants();

    public static final double logOfTwo = Math.log(2.0D);
    public static final double machineEpsilon = Math.ulp(1.0D);
    public static final double sqrtEpsilon = Math.sqrt(machineEpsilon);
    public static final double fourthRootEpsilon = Math.sqrt(sqrtEpsilon);
    public static final double inverseSqrtEpsilon = 1 / sqrtEpsilon;
    public static final double inverseFourthRootEpsilon = 1 / fourthRootEpsilon;

    private MathConstants() {
    }
}
