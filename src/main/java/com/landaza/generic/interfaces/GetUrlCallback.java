package com.landaza.generic.interfaces;

/**
 * Receives the URL that DnsManager finds for a key, or why it has none.
 */
public interface GetUrlCallback {

    void onUrlFound(String url);

    /**
     * @param code -1 without network, -2 when the DNS answered without the key.
     */
    void onError(String message, int code);
}
