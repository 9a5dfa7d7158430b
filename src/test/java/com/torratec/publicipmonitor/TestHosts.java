package com.torratec.publicipmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' hosts: one local HTTP server that answers as the two public IP services do (as the
 * JVM's HTTP proxy, each with the caller's address) and as the report URLs, recording every
 * request; and the host's part in starting and stopping the service.
 */
class TestHosts {

    HttpServer mServer;
    List<String> mRequests = new CopyOnWriteArrayList<String>();
    int miEngine1Code = 200;
    int miEngine3Code = 200;

    TestHosts() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/", exchange -> {
            String strHost = exchange.getRequestHeaders().getFirst("Host");
            String strCaller = exchange.getRemoteAddress().getAddress().getHostAddress();
            mRequests.add(strHost + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            int iCode = 200;
            String strBody = "ok";
            if (strHost.startsWith("bot.whatismyipaddress.com")) {
                iCode = miEngine1Code;
                strBody = strCaller;
            } else if (strHost.startsWith("ipinfo.io")) {
                iCode = miEngine3Code;
                strBody = "{\n  \"ip\": \"" + strCaller + "\",\n  \"city\": \"\"\n}";
            }
            byte[] data = strBody.getBytes("utf-8");
            exchange.sendResponseHeaders(iCode, data.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(data);
            }
        });
        mServer.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    String url(String strPath) {
        return "http://localhost:" + mServer.getAddress().getPort() + strPath;
    }

    long count(String strRequest) {
        return mRequests.stream().filter(s -> s.contains(strRequest)).count();
    }

    void close() {
        mServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The host's part: creates and starts the service that the app asked for.
     */
    static ServiceController<ServiceMain> startRequestedService() {
        return Robolectric.buildService(ServiceMain.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper until the condition holds, for 20 seconds at most.
     */
    static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
