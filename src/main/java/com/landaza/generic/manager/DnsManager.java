/*
 * Resolves named app URLs from a shared static map, seeded with built-in defaults and refreshed
 * from DNS TXT records fetched in the background. findUrlFromDns answers straight from the map
 * when the key is present. It also always starts an AsyncTask that looks up TXT records, retrying
 * when none come back, and parses each "key|value" record into a map. That map is merged into the
 * shared cache, so later calls see DNS values in place of the defaults. getInstance must run
 * first, because it is what seeds the defaults.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * Created lazily by getInstance; creating it also fills the cache with the default URLs.
     */
    private static DnsManager instance = null;

    /**
     * Number of extra lookup attempts after the first, so a host that never answers is queried up
     * to 11 times.
     */
    private static final int retryCount = 10;

    /**
     * Each key is matched against the text before the first pipe in a TXT record.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    /**
     * Static and shared by every caller; entries are only added or overwritten, never removed.
     */
    private static Map<String, String> cache = new HashMap<>();


    private DnsManager() {
    }

    public static DnsManager getInstance() {
        // On the first call only, this creates the instance and seeds the defaults; later calls
        // return the same object.
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Return the dns URL for this key.
     */
    public void findUrlFromDns(Context context, final String urlKey, final GetUrlCallback callback) {

        // Records whether the callback was already answered from the cache, so the DNS result then
        // only updates the map instead of calling back a second time.
        final Boolean finalCompletionCalled;
        if (cache.get(urlKey) != null) {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        } else {
            finalCompletionCalled = false;
        }

        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // A key that is present but has an empty value counts as missing. The whole map is
                // merged, so other keys in the answer are refreshed too.
                if (map.containsKey(urlKey) && !TextUtils.isEmpty(map.get(urlKey))) {
                    updateCache(map);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(map.get(urlKey));
                    }
                } else {
                    if (!finalCompletionCalled) {
                        // Without network we return error -1,
                        // otherwise we return error -2 because the DNS responded, but without the expected result.
                        if (NetworkUtils.isConnected(context)) {
                            // Error -2 is used when the device is online but the DNS answer lacked
                            // this key.
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "txt-records.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                }
            }
        };

        // Runs even after a cache hit so the cache is refreshed for later calls; only the first
        // Pair passed to execute is read.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair<>(context, "txt-records.example"));
    }


    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            super();
            mRefreshDnsCallback = callback;
        }

        @SafeVarargs
        @Override
        protected final Map<String, String> doInBackground(Pair<Context, String>... hosts) {
            String lookup = hosts[0].second;
            if (lookup != null) {
                List<String> resultList = lookupForTXT(hosts[0].first, lookup, retryCount);
                if (resultList == null) {
                    return new HashMap<>();
                }
                // Analyse results
                Map<String, String> map = new HashMap<>();
                for (String res : resultList) {
                    // Remove doublequotes.
                    String cleanstring = res.replace("\"", "");
                    String[] stringList = cleanstring.split("\\|");
                    // This happens for a record such as "|", because split drops trailing empty
                    // strings and returns an empty array.
                    if (stringList.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + res);
                        continue;
                    }
                    if (stringList.length < 2) {
                        // A key with no value is stored as empty, which the callback then reports
                        // as an error.
                        map.put(stringList[0], "");
                    } else {
                        map.put(stringList[0], stringList[1]);
                    }
                }
                return map;
            }
            return new HashMap<>();
        }

        @Override
        protected void onPostExecute(Map<String, String> stringStringMap) {
            super.onPostExecute(stringStringMap);
            // onPostExecute runs on the main thread, so the RefreshDnsCallback, and through it the
            // GetUrlCallback, are invoked there.
            mRefreshDnsCallback.onRefreshFinished(stringStringMap);
        }

        @Nullable
        private List<String> lookupForTXT(Context context, String query, int retryCount) {

            Log.i("DNS", "performLookup for " + query);
            // A query of three characters or fewer returns null at once, with no retries, and
            // doInBackground turns that into an empty map.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> results = new ArrayList<>();
            Record[] records;
            // A new Cache is made on each attempt and cleared afterwards, so a retry queries the
            // resolver again rather than reading a stored answer.
            Cache cache = new Cache();
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // Queries are sent over TCP instead of UDP.
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        results.add(r.rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();

            // The retry is recursive and counts down. Starting at 10, it calls itself with 9 and
            // so on down to 0. If all attempts fail it returns an empty list, not null.
            if (results.isEmpty() && retryCount > 0) {
                // Retry
                results = lookupForTXT(context, query, --retryCount);
            }
            return results;
        }
    }

    /**
     * Some of the URL are critical for the launch of the App.
     * Ex : creating account, forget password, login, your account, ...
     * So we initialize them with default URLs.
     */
    private static void addDefaultUrlsToCache() {
        // These entries let the keys answer at once, before any DNS result arrives.
        Map<String, String> defaultUrls = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.client-site.example/login_site.php#creation?webViewMode=1")) {
            defaultUrls.put(ACCOUNT_CREATION_URL, "https://www.client-site.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/gestion/api/v1")) {
            defaultUrls.put(SERVER_API_URL, "https://www.client-site.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/")) {
            defaultUrls.put(SERVER_URL, "https://www.client-site.example/");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/gestion/api/v1.1")) {
            defaultUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.client-site.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/oublie_login.php?webViewMode=1")) {
            defaultUrls.put(FORGET_PASSWORD_URL, "https://www.client-site.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/meyclub_autoconnect.php")) {
            defaultUrls.put(MEY_CLUB_URL, "https://www.client-site.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.client-site.example/page.php?id=-200")) {
            defaultUrls.put(MY_ACCOUNT_URL, "https://www.client-site.example/page.php?id=-200");
        }
        updateCache(defaultUrls);
    }

    private static void updateCache(Map<String, String> newCache) {
        // putAll overwrites keys that already exist, so DNS values replace the defaults.
        cache.putAll(newCache);
    }

}
