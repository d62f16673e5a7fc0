/*
 * Shares one local file server across tests and sends both URL connections and Picasso's OkHttp
 * requests to it. start creates the server and Picasso's client only once, but repoints https on
 * every call. waitFor lets tests poll for results of background work that reaches the main thread.
 */
package com.norrazo.hpl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import stubserver.FileServer;

/** Starts the replacement servers once and points the app's https addresses and Picasso at them. */
final class TestServers {
    static FileServer files;

    private TestServers() {
    }

    static FileServer start() {
        // Only the first call creates the server and sets Picasso's singleton, so later calls
        // reuse both.
        if (files == null) {
            try {
                files = FileServer.start(Paths.get("stubs/server/files"), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                HttpUrl url = chain.request().url();
                String local = FileServer.localUrl(files.port(), url.host(), url.encodedPath());
                return chain.proceed(chain.request().newBuilder().url(local).build());
            }).build();
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication())
                    .downloader(new OkHttp3Downloader(client)).build());
        }
        // Runs on every call so https goes back to this server after a test sends it elsewhere.
        FileServer.redirectHttps(files.port());
        return files;
    }

    /**
     * Runs the main looper, moving the clock on 20 ms a turn (Picasso's dispatcher waits on it),
     * until the condition holds, for ten seconds at most.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The real sleep gives background threads time to finish their work.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
