package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Receives the key to URL map read from the DNS TXT records.
 */
public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> map);
}
