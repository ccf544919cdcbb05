/*
 * Holds one real-money payment: a UTF-8-encoded payment id and currency code, a float price, and
 * the creation time from DeviceUtils.getCurrentUnixTime. The fields are set once in the
 * constructor and read through getters.
 */
package com.eltenix.core.data.metrics.aggregated.realpayment;

import com.eltenix.cheat.AppInfoHelper;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;

public final class RealPaymentData implements Serializable {
    
    private String paymentId;
    private float inAppPrice;
    private String inAppCurrencyISOCode;
    private long timestamp;

    public RealPaymentData(String paymentId, float inAppPrice, String inAppCurrencyISOCode) {
        // The timestamp is assigned inside this try, so an encode failure on paymentId or the
        // currency code skips it. In that case getTimestamp returns 0, and the fields after the
        // failing call keep their defaults.
        try {
			this.paymentId = AppInfoHelper.encode(paymentId, "UTF-8");
			this.inAppPrice = inAppPrice;
			this.inAppCurrencyISOCode = AppInfoHelper.encode(inAppCurrencyISOCode, "UTF-8");
			timestamp = DeviceUtils.getCurrentUnixTime();
		} catch (Exception e) {
			CoreLog.e("ElteNix", "", e);
		}
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final float getInAppPrice() {
        return inAppPrice;
    }

    public final String getInAppCurrencyISOCode() {
        return inAppCurrencyISOCode;
    }

    public final long getTimestamp() {
        return timestamp;
    }
}
