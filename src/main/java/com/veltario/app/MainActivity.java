/*
 * Registers the location plugin before super.onCreate, where the bridge is created and picks up
 * registered plugins.
 */
package com.veltario.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DriverLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
