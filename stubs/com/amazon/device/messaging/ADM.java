// Stand-in for Amazon Device Messaging (the ADM stub jar is served by no registry): this is no Amazon device, so building an ADM object
// throws, as the callers expect off Amazon devices. No push token.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
        throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
    }

    public void startUnregister() {
    }
}
