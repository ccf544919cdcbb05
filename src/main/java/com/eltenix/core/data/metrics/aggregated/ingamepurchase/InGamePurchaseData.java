/*
 * Builds one in-game purchase record, taking purchase id, type and currency through
 * AppInfoHelper.encode with UTF-8 while keeping the amount and price as given. The creation time
 * comes from DeviceUtils.getCurrentUnixTime. After construction, the fields can only be read
 * through the getters. The class is Serializable, so records can be stored or passed around as
 * objects.
 */
package com.eltenix.core.data.metrics.aggregated.ingamepurchase;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;

public final class InGamePurchaseData implements Serializable {    
    
    private String purchaseId;
    private String purchaseType;
    private int purchaseAmount;
    private float purchasePrice;
    private String purchasePriceCurrency;
    private long timestamp;
    
    public InGamePurchaseData(String purchaseId, String purchaseType, int purchaseAmount, float purchasePrice, String purchasePriceCurrency) {
		// If any encode call throws, the rest of this block is skipped, so later fields keep Java
		// defaults; a failure on purchaseType, for example, leaves purchaseAmount 0, purchasePrice
		// 0.0 and the currency null.
		try {
			this.purchaseId = AppInfoHelper.encode(purchaseId, "UTF-8");
			this.purchaseType = AppInfoHelper.encode(purchaseType, "UTF-8");
			this.purchaseAmount = purchaseAmount;
			this.purchasePrice = purchasePrice;
			this.purchasePriceCurrency = AppInfoHelper.encode(purchasePriceCurrency, "UTF-8");
		} catch (Exception e) {
			CoreLog.e("ElteNix", "", e);
		}
		
		// Set outside the try block, so a record gets a timestamp even when encoding failed.
		timestamp = DeviceUtils.getCurrentUnixTime();
    }
    
    public final String getPurchaseId() {
    	return purchaseId;
    }
    
    public final String getPurchaseType() {
    	return purchaseType;
    }
    
    public final int getPurchaseAmount() {
		return purchaseAmount;
	}

	public final float getPurchasePrice() {
		return purchasePrice;
	}

	public final String getPurchasePriceCurrency() {
		return purchasePriceCurrency;
	}

	public final long getTimestamp() {
        return timestamp;
    }
}
