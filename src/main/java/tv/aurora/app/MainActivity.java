/*
 * Starts the Capacitor bridge activity with KSVideoPlayerPlugin registered before super.onCreate
 * runs.
 */
package tv.aurora.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KSVideoPlayerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
