package fr.velrolin.tanlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;

import com.squareup.picasso.Picasso;

import fr.velrolin.tanlib.config.TLSettings;
import fr.velrolin.tanlib.models.SLLiveObjects;
import fr.velrolin.tanlib.models.TLConfig;
import fr.velrolin.tanlib.models.TLCustomer;
import fr.velrolin.tanlib.models.TLHelper;
import fr.velrolin.tanlib.models.TLStats;
import fr.velrolin.tanlib.models.TLVersion;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests. The app is pointed (tanlib.baseURL, read when each test's
 * TLApplication starts) at one local server that answers 404 unless a test serves a path. The
 * app's static singletons outlive a test's Application, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TLTestBase {

    /** A 1x1 PNG. */
    protected static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    protected static MockWebServer server;
    private static final Map<String, Buffer> served = new ConcurrentHashMap<>();
    /** Paths asked of the server during the test, in order. */
    protected static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new MockWebServer();
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    requests.add(request.getPath());
                    Buffer body = served.get(request.getPath());
                    return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body.clone());
                }
            });
            server.start();
        }
        System.setProperty("tanlib.baseURL", server.url("/").toString());
    }

    @After
    public void clearApp() throws Exception {
        drainDownloads();
        served.clear();
        requests.clear();
        for (Class<?> type : new Class<?>[] {SLLiveObjects.class, TLConfig.class, TLStats.class, TLVersion.class,
                TLHelper.class, TLCustomer.class, TLSettings.class, Picasso.class}) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() == type && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The list fragment that MainActivity holds in a container. */
    protected static ListFragment list(MainActivity activity, int containerId) {
        return (ListFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** JSON written with single quotes, to keep the tests readable. */
    protected static String json(String text) {
        return text.replace('\'', '"');
    }

    protected static void serve(String path, String body) {
        served.put(path, new Buffer().writeUtf8(body));
    }

    protected static void serve(String path, byte[] body) {
        served.put(path, new Buffer().write(body));
    }

    /** Stores a class's local file, as a download would. */
    protected static void store(String fileName, String content) throws Exception {
        try (OutputStream out = app().openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static String sha1(String content) throws Exception {
        return SLLiveObjects.byteArrayToHexadecimal(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Runs the main looper until the condition holds, while downloads and Picasso work in the
     * background. The clock moves too, since Picasso's dispatcher waits before it hands on results.
     */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the downloads queued so far (AsyncTask's serial executor) to end. */
    protected static void drainDownloads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("downloads still running", done.await(10, TimeUnit.SECONDS));
    }
}
