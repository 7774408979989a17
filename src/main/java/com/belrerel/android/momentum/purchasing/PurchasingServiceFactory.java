/*
 * Picks the purchasing service for the configured marketplace on the first request and caches it,
 * so later calls return the same instance. The injected settings and logging services must be set
 * before the first call, which the inject adapter does right after construction.
 */
package com.belrerel.android.momentum.purchasing;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.Marketplace;
import com.belrerel.android.momentum.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {
  @Inject
  SettingsService _settingsService;
  @Inject
  LoggingService _loggingService;
  
  private PurchasingService enabledPurchasingService = null;
  
  @Inject
  public PurchasingServiceFactory() {
  }
    /**
     * Synchronized so that concurrent first calls build only one service. For a marketplace other
     * than GOOGLE or AMAZON nothing is cached and null is returned, so the check runs again on the
     * next call.
     */
    public synchronized PurchasingService getPurchasingService() {
      if (enabledPurchasingService == null) {
        if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
          DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
          enabledPurchasingService = new GooglePurchasingService(_loggingService);
        }
        else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
          DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
          enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
        }
      }
      return enabledPurchasingService;
    }
}
