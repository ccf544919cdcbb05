// Stand-in for the Amazon In-App Purchasing SDK's UserDataResponse (not served by any registry): the type its callers receive; never sent.
package com.amazon.device.iap.model;

public class UserDataResponse {
}
