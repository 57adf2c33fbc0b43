/*
 * Abstract factory that subclasses implement to build a BillingService.
 */
package yo.lib.mp.model.billing;

import billing.BillingService;

public abstract class BillingServiceFactory {
    public abstract BillingService createBillingService();
}
