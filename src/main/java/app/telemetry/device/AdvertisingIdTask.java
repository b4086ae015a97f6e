/*
 * Looks up the advertising id from the shared context and reporter, and stores it in the given
 * DeviceFields under "advertisingId".
 */
package app.telemetry.device;

import com.caltenor.ai.mdisdk.DeviceFields;

public class AdvertisingIdTask implements DeviceFields.ThrowingTask {
    public final DeviceFields deviceFields;

    public AdvertisingIdTask(DeviceFields deviceFields) {
        this.deviceFields = deviceFields;
    }

    @Override
    public void run() {
        String advertisingId = DeviceFields.getAdvertisingId(deviceFields.context, deviceFields.reporter);
        // Empty ids are not stored.
        if (!advertisingId.isEmpty()) {
            DeviceFields.putValue(deviceFields, "advertisingId", advertisingId);
        }
    }
}
