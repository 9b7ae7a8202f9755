/*
 * Callbacks a controller implements to receive batches of formatted results, confirmation that
 * init finished, formatter error codes and WifiConfiguration objects.
 */
package com.belnozo.formatter;

import android.net.wifi.WifiConfiguration;

import java.util.ArrayDeque;

public interface IFormatterListener {

    public void formatterResultsReady(ArrayDeque<FormattedResult> results);

    public void confirmInitialization();

    public void onFormatterFailure(int error);
    
    public void onWifiConfigurationReady(WifiConfiguration wifiConfiguration);
}
