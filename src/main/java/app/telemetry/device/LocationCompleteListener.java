/*
 * Handles a finished location request by keeping the result on the shared DeviceFields as
 * lastLocation. It then stores that location's latitude, longitude and accuracy, each as a string,
 * in a JSON object under "location".
 */
package app.telemetry.device;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.caltenor.ai.mdisdk.DeviceFields;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCompleteListener implements OnCompleteListener<Location> {
    public final DeviceFields deviceFields;

    public LocationCompleteListener(DeviceFields deviceFields) {
        this.deviceFields = deviceFields;
    }

    @Override
    public void onComplete(@NonNull Task<Location> task) {
        // Failed tasks and null results leave lastLocation and the stored fields unchanged.
        if (task.isSuccessful() && task.getResult() != null) {
            try {
                deviceFields.lastLocation = task.getResult();
                if (deviceFields.lastLocation == null) {
                    return;
                }
                JSONObject locationData = new JSONObject();
                try {
                    locationData.put("latitude", String.valueOf(deviceFields.lastLocation.getLatitude()));
                    locationData.put("longitude", String.valueOf(deviceFields.lastLocation.getLongitude()));
                    locationData.put("accuracy", String.valueOf(deviceFields.lastLocation.getAccuracy()));
                } catch (JSONException e) {
                    deviceFields.reporter.report(e);
                }
                DeviceFields.putValue(deviceFields, "location", locationData);
            } catch (Throwable t) {
                deviceFields.reporter.report(t);
            }
        }
    }
}
