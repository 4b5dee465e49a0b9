/*
 * Runs DnsManager under Robolectric against a local dnsmasq that serves TXT records. The server
 * starts once for the class and is destroyed after it. Before each test, reflection resets the
 * singleton and its static URL cache. Every callback result is appended to answers, and tests that
 * expect a later answer poll with awaitAnswer, which also drains the main looper. The last test
 * calls the prepare extension directly to check which DNS servers a lookup asks.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static final String FAQ_URL = "https://www.client-site.example/faq.php?webViewMode=1";

    /**
     * Shared by both class hooks: destroy in stopDnsServer ends the process started here.
     */
    private static Process dnsServer;

    private Context context;
    private ConnectivityManager connectivity;
    private final List<String> answers = new ArrayList<>();
    /**
     * Records results in arrival order, with errors as code and message, so each test compares a
     * single list of strings.
     */
    private final GetUrlCallback callback = new GetUrlCallback() {
        @Override
        public void onUrlFound(String url) {
            answers.add(url);
        }

        @Override
        public void onError(String message, int code) {
            answers.add(code + ": " + message);
        }
    };

    /** Serves the records of stubs/txt-records.conf on the port that surefire's dns.server names. */
    @BeforeClass
    public static void startDnsServer() throws IOException {
        // The -k flag keeps dnsmasq in the foreground, so this Process remains its handle and
        // destroy can stop it.
        dnsServer = new ProcessBuilder("/usr/sbin/dnsmasq", "-k", "--pid-file", "--conf-file=stubs/txt-records.conf").start();
        // It logs once it listens.
        new BufferedReader(new InputStreamReader(dnsServer.getErrorStream())).readLine();
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsServer.destroy();
    }

    /** Each test starts as the app does, with the built-in defaults alone. */
    @Before
    public void startApp() throws ReflectiveOperationException {
        Field instance = DnsManager.class.getDeclaredField("instance");
        Field cache = DnsManager.class.getDeclaredField("cache");
        instance.setAccessible(true);
        cache.setAccessible(true);
        // Clearing both statics drops the singleton and any URLs cached by an earlier test;
        // without this, results would depend on test order.
        instance.set(null, null);
        cache.set(null, new HashMap<>());
        context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void findUrlFromDns(String urlKey) {
        DnsManager.getInstance().findUrlFromDns(context, urlKey, callback);
    }

    /** Lets the lookup's answer reach the callback on the main looper. */
    private void awaitAnswer() throws InterruptedException {
        // Polls at most 200 times 50 ms, about 10 seconds, idling the main looper each round so
        // posted callbacks run; on timeout it returns quietly and leaves the assertion to fail.
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void criticalUrlIsAnsweredAtOnceFromItsDefault() {
        // No wait is needed, since the answer arrives during the call itself.
        findUrlFromDns(DnsManager.SERVER_API_URL);
        assertEquals(List.of("https://www.client-site.example/gestion/api/v1"), answers);
    }

    @Test
    public void urlFromDnsIsFoundThenAnsweredFromTheCache() throws InterruptedException {
        findUrlFromDns("faqUrl");
        // Nothing arrives yet, because this key needs the DNS answer, which comes later.
        assertEquals(List.of(), answers);
        awaitAnswer();
        // Called without waiting, so its immediate answer must come from the cache that the first
        // lookup filled.
        findUrlFromDns("faqUrl");
        // The records lack this key: its default must stay.
        findUrlFromDns(DnsManager.FORGET_PASSWORD_URL);
        assertEquals(List.of(FAQ_URL, FAQ_URL, "https://www.client-site.example/oublie_login.php?webViewMode=1"), answers);
    }

    @Test
    public void missingUrlIsError2() throws InterruptedException {
        findUrlFromDns("unknownUrl");
        awaitAnswer();
        assertEquals(List.of("-2: No URL for unknownUrl in the DNS records of txt-records.example."), answers);
    }

    @Test
    public void offlineIsError1() throws InterruptedException {
        // A null active network info makes the device read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        findUrlFromDns("unknownUrl");
        awaitAnswer();
        assertEquals(List.of("-1: No Internet connection. Check your network and try again."), answers);
    }

    private Lookup preparedLookup() throws IOException {
        Lookup lookup = new Lookup("txt-records.example", Type.TXT);
        // A fresh cache keeps a run from reusing an earlier answer, so each run really queries the
        // resolver that prepare chose.
        lookup.setCache(new Cache());
        LookupExtKt.prepare(lookup, context);
        return lookup;
    }

    @Test
    public void prepareAsksTheNetworksDnsServersElseTheDnsServerSetting() throws IOException {
        // This run must reach dnsmasq through the resolver set from dns.server.
        assertNotNull(preparedLookup().run());
        LinkProperties properties = new LinkProperties();
        // No DNS server listens there: the lookup fails if it asks it.
        properties.setDnsServers(List.of(InetAddress.getByName("127.0.0.2")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        // run returns null when the lookup fails, which shows that prepare switched to the
        // network's server.
        assertNull(preparedLookup().run());
    }
}
