// Stand-in for the Amazon In-App Purchasing SDK's ProductType (not served by any registry).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
