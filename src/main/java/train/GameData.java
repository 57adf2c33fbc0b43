/*
 * Static catalog of cargo-train appearance data: fixed Point2 offsets for cargo pieces, weighted
 * samplers over cargo kinds, hazard symbols and int colors, and plain int palettes. Everything is
 * built once during class initialization, in textual order, and is never reassigned. Each getter
 * hands back the stored object itself. A returned array is therefore the one every caller shares,
 * and writing into it changes it everywhere.
 */
package train;

import collections.ListUtils;

import java.util.List;

import rs.lib.mp.pixi.Point2;

import sampling.WeightedSampler;

import tuple.IntPair;

public abstract class GameData {
   /**
    * These points sit above the position aliases because a static initializer may not read a later
    * static field by simple name; moved below, the aliases would not compile.
    */
   private static final Point2 pointA = new Point2(23.75F, -99.9F);
   private static final Point2 pointB = new Point2(23.7F, -97.55F);
   private static final Point2 pointC = new Point2(10.55F, -86.05F);
   private static final Point2 pointD = new Point2(45.0F, -107.0F);
   private static final Point2 pointE = new Point2(11.65F, -116.25F);
   /**
    * The only offset with a positive y; every other point has y between -47.4 and -116.25.
    */
   private static final Point2 pointF = new Point2(116.0F, 39.0F);
   private static final Point2 pointG = new Point2(11.65F, -47.4F);
   private static final Point2 pointH = new Point2(11.65F, -99.05F);
   private static final Point2 pointI = new Point2(49.65F, -86.1F);
   private static final Point2 pointJ = new Point2(21.55F, -73.45F);
   private static final Point2 pointK = new Point2(11.65F, -98.9F);
   // Where each cargo piece sits on a car, in the order CargoTrainView first places them.
   public static final Point2 barrelsPosition = pointA;
   /**
    * Like barrelsPosition, this and each position below is the very object of its point, here
    * pointB, so getPointB() returns it too.
    */
   public static final Point2 flatCarPosition = pointB;
   public static final Point2 coalPosition = pointC;
   public static final Point2 containerPosition = pointD;
   public static final Point2 ntvVanPosition = pointE;
   public static final Point2 vanContainerPosition = pointF;
   public static final Point2 sandPosition = pointG;
   public static final Point2 tankPosition = pointH;
   public static final Point2 logoPosition = pointI;
   public static final Point2 woodPosition = pointJ;
   public static final Point2 polesPosition = pointK;
   /**
    * Each sampler pairs a Float weight with a value: a string name for cargo kinds and symbols, an
    * int for the color samplers.
    */
   public static final WeightedSampler containerMaterials;
   public static final WeightedSampler liquidMaterials;
   public static final WeightedSampler cropMaterials;
   public static final List bulkTypes;
   public static final WeightedSampler lightRamp;
   public static final WeightedSampler heatRamp;
   public static final WeightedSampler hazardSymbols;
   public static final WeightedSampler warningRamp;
   public static final WeightedSampler singleRamp;
   private static final int defaultColor;
   public static final WeightedSampler defaultRamp;
   private static final int altColor;
   public static final WeightedSampler altRamp;
   public static final WeightedSampler darkRamp;
   public static final Integer[] lightPalette;
   private static final int accentColor;
   private static final int neutralColor;
   public static final Integer[] mainPalette;
   private static final Integer[] extraPalette;

    /**
     * Each getter returns the stored reference itself; none makes a copy.
     */
    public static final Point2 getPointJ() {
      return pointJ;
   }

    public static final Point2 getPointA() {
      return pointA;
   }

    public static final Point2 getPointD() {
      return pointD;
   }

    public static final Point2 getPointG() {
      return pointG;
   }

    public static final Point2 getPointH() {
      return pointH;
   }

    public static final Point2 getPointK() {
      return pointK;
   }

    public static final Point2 getPointC() {
      return pointC;
   }

    public static final Point2 getPointB() {
      return pointB;
   }

    public static final Point2 getPointF() {
      return pointF;
   }

    public static final Point2 getPointE() {
      return pointE;
   }

    public static final Point2 getPointI() {
      return pointI;
   }

    public static final WeightedSampler getDarkRamp() {
      return darkRamp;
   }

    public static final WeightedSampler getHeatRamp() {
      return heatRamp;
   }

    public static final WeightedSampler getWarningRamp() {
      return warningRamp;
   }

    public static final WeightedSampler getDefaultRamp() {
      return defaultRamp;
   }

    public static final Integer[] getMainPalette() {
      return mainPalette;
   }

    public static final WeightedSampler getLightRamp() {
      return lightRamp;
   }

    public static final Integer[] getLightPalette() {
      return lightPalette;
   }

    public static final WeightedSampler getSingleRamp() {
      return singleRamp;
   }

    public static final WeightedSampler getAltRamp() {
      return altRamp;
   }

    public static final WeightedSampler getCropMaterials() {
      return cropMaterials;
   }

    public static final WeightedSampler getHazardSymbols() {
      return hazardSymbols;
   }

    public static final List getBulkTypes() {
      return bulkTypes;
   }

    public static final WeightedSampler getLiquidMaterials() {
      return liquidMaterials;
   }

    public static final WeightedSampler getContainerMaterials() {
      return containerMaterials;
   }

    static {
      // Weights sum to 4.2 rather than 1. 'barrels' at 0.2 is the lightest, and three kinds share
      // the top weight of 1.0.
      containerMaterials = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(0.6F), "openContainer"),
              new IntPair(Float.valueOf(0.4F), "wood"),
              new IntPair(Float.valueOf(1.0F), "tank"),
              new IntPair(Float.valueOf(1.0F), "ntv"),
              new IntPair(Float.valueOf(1.0F), "container"),
              new IntPair(Float.valueOf(0.2F), "barrels")});
      // Eleven liquids whose weights sum to 6.8; 'well' at 0.1 is the lightest.
      liquidMaterials = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(0.4F), "empty"),
              new IntPair(Float.valueOf(0.1F), "well"),
              new IntPair(Float.valueOf(1.0F), "oil"),
              new IntPair(Float.valueOf(1.0F), "oink"),
              new IntPair(Float.valueOf(1.0F), "milk"),
              new IntPair(Float.valueOf(0.5F), "water"),
              new IntPair(Float.valueOf(1.0F), "chem"),
              new IntPair(Float.valueOf(0.5F), "alcohol"),
              new IntPair(Float.valueOf(0.5F), "sulfuric"),
              new IntPair(Float.valueOf(0.5F), "propane"),
              new IntPair(Float.valueOf(0.3F), "vegOil")});
      // All eight weights are 0.1, so every crop name, 'empty' included, is weighted alike.
      cropMaterials = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(0.1F), "empty"),
              new IntPair(Float.valueOf(0.1F), "horizon"),
              new IntPair(Float.valueOf(0.1F), "chinese"),
              new IntPair(Float.valueOf(0.1F), "green"),
              new IntPair(Float.valueOf(0.1F), "sunrise"),
              new IntPair(Float.valueOf(0.1F), "colombos"),
              new IntPair(Float.valueOf(0.1F), "wheat"),
              new IntPair(Float.valueOf(0.1F), "bananas")});
      // The only plain list here: three bulk fill names with no weights.
      bulkTypes = ListUtils.listOf(new String[]{"empty", "coal", "sand"});
      // The only sampler written in hex; its weights sum to 1.5.
      lightRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 0x00dad4f5),
              new IntPair(Float.valueOf(0.5F), 0x00FFFFFF)
              });
      // Five int values whose weights sum to 2.0; the first alone carries half.
      heatRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 6974058),
              new IntPair(Float.valueOf(0.5F), 13854611),
              new IntPair(Float.valueOf(0.2F), 15632944),
              new IntPair(Float.valueOf(0.2F), 2785476),
              new IntPair(Float.valueOf(0.1F), 5289836)});
      // Weights sum to 2.0, so 'atom' carries as much as the other two together.
      hazardSymbols = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), "atom"),
              new IntPair(Float.valueOf(0.5F), "biohazard"),
              new IntPair(Float.valueOf(0.5F), "scull")});
      warningRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 5213879),
              new IntPair(Float.valueOf(0.2F), 3953788),
              new IntPair(Float.valueOf(0.2F), 5407310)});
      // Holds one entry, so its weight has nothing to compete with; defaultRamp, altRamp and
      // darkRamp are built the same way.
      singleRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 12299169)});
      // Must be assigned before mainPalette reads it below; a blank final static read earlier by
      // simple name would not compile.
      defaultColor = 11681866;
      // Repeats defaultColor's value as a literal rather than reading the field, so changing one
      // leaves the other as it was.
      defaultRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 11681866)});
      altColor = 5931355;
      // Like defaultRamp, this repeats altColor's value as a literal.
      altRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 5931355)});
      darkRamp = new WeightedSampler(new IntPair[]{
              new IntPair(Float.valueOf(1.0F), 4625508)});
      lightPalette = new Integer[]{7816756, 5399106};
      // accentColor appears in both mainPalette and extraPalette, so a change here reaches both.
      accentColor = 10915693;
      neutralColor = 6789014;
      // Seven entries, three of them read from the color fields above.
      mainPalette = new Integer[]{accentColor,
              3564691,
              defaultColor,
              neutralColor,
              12991812,
              1535340,
              13593915};
      extraPalette = new Integer[]{4023431,
              5404238,
              accentColor,
              10388050,
              6568748};
   }
}
