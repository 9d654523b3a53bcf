package com.cylero.plugin;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.List;

import org.json.JSONException;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
        name = "AudioPermissions",
        permissions = { @Permission(alias = AudioPermissionsPlugin.AUDIO, strings = {"android.permission.RECORD_AUDIO"}) }
)
public class AudioPermissionsPlugin extends Plugin {
    // The alias for the audio permission (if this is changed, need to be changed in java declaration above too)
    static final String AUDIO = "audio";

    private AudioPermissionsImplementation implementation = new AudioPermissionsImplementation();

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Check whether the permission is declared in the AndroidManifest.xml
        boolean showPermission = this.isPermissionDeclared(AUDIO);
        // When RECORD_AUDIO is in the manifest, the standard request flow runs and shows the
        // system prompt.
        if (showPermission) {
            super.requestPermissions(call); // force to show permission prompt
            return;
        }

        JSArray permissions = call.getArray("permissions");

        // Stays null if the array cannot be converted, and then the status check below is skipped.
        List<String> stringList = null;
        try {
            stringList = permissions.toList();
        } catch (JSONException ignored) {}

        // Only a request for exactly one entry, "audio", is answered here. A request with more
        // entries or a different one gets no reply from this method.
        if (stringList != null && stringList.size() == 1 && stringList.contains("audio")) {
            // If the requested list contains only the "audio" permission and the permission is missing from the manifest,
            // return the current status without prompting.
            this.checkPermissions(call);
        }
    }
}
