/*
 * A stats event factory whose create returns a new DistributionStartSession on each call.
 */
package app.factory;

import app.distribution.DistributionStartSession;

import statsfactory.StatsEventFactory;

public class StatsFactory extends StatsEventFactory {
   @Override
   public DistributionStartSession create() {
      return new DistributionStartSession();
   }
}
