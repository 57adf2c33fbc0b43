/*
 * A stats event whose reported name is the fixed string distributionStartSession.
 */
package app.distribution;

import stats.StatsEvent;

public class DistributionStartSession extends StatsEvent {
   @Override
   public String getStatsEventName() {
      return "distributionStartSession";
   }
}
