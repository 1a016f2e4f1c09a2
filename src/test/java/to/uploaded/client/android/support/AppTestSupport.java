package to.uploaded.client.android.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import stubserver.StubServer;
import to.uploaded.client.android.api.IAPIClient;
import to.uploaded.client.android.api.impl.response.LoginResponse;
import to.uploaded.client.android.model.Settings;

/**
 * Runs the stand-in server on the port that api_baseurl names, with one account, and helps a test
 * wait for the app's background work.
 */
public abstract class AppTestSupport {
    protected static final String USER = "alice";
    protected static final String PASSWORD = "Secret";

    protected StubServer server;
    protected String userId;

    @Before
    public void startServer() {
        server = new StubServer(8089);
        userId = server.addAccount(USER, PASSWORD, "alice@example.org");
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected <T> T inject(final Class<T> type) {
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    /**
     * Logs in through the API client and keeps the result in Settings, as LoginActivity does.
     */
    protected Settings logIn() {
        final LoginResponse login = inject(IAPIClient.class).login(USER, PASSWORD);
        final Settings settings = inject(Settings.class);
        settings.setCredentials(login.getId(), PASSWORD);
        settings.setAuthToken(login.getAccessToken());
        return settings;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (final Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached in time");
    }
}
