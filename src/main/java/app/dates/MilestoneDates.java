/*
 * Holds fixed moments, each computed once at class load by TimeUtils.makeTime from a year, month
 * and day, and read through getters on the single INSTANCE.
 */
package app.dates;

import time.TimeUtils;

public final class MilestoneDates {
   /**
    * This is the only instance, since the constructor is private, and all the state it reads is
    * static.
    */
   public static final MilestoneDates INSTANCE = new MilestoneDates();
   private static final long DEC12_MILESTONE;
   private static final long DEC26_MILESTONE;
   private static final long DEC29_MILESTONE;
   private static final long JAN10_MILESTONE;
   private static final long JAN15_MILESTONE;
   private static final long JUNE_2009_MILESTONE;

   public final long getJune2009() {
      return JUNE_2009_MILESTONE;
   }

   public final long getDec12Milestone() {
      return DEC12_MILESTONE;
   }

   public final long getJan15Milestone() {
      return JAN15_MILESTONE;
   }

   public final long getJan10Milestone() {
      return JAN10_MILESTONE;
   }

   private MilestoneDates() {
   }

   static {
      // This block runs once when the class initializes, so every getter returns the same value
      // for the life of the process.
      DEC12_MILESTONE = TimeUtils.makeTime(2009, 12, 12);
      DEC26_MILESTONE = TimeUtils.makeTime(2009, 12, 26);
      DEC29_MILESTONE = TimeUtils.makeTime(2009, 12, 29);
      JAN10_MILESTONE = TimeUtils.makeTime(2010, 1, 10);
      JAN15_MILESTONE = TimeUtils.makeTime(2010, 1, 15);
      JUNE_2009_MILESTONE = TimeUtils.makeTime(2009, 6, 1);
   }
}
