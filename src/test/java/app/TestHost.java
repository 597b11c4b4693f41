package app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fenmeza.Tunnel.LaunchVPN;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part where Robolectric leaves it to the test: runs the main looper while work
 * on other threads finishes, binds the VPN engine service and hands it the intents started for it.
 */
public class TestHost {

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static OpenVPNService bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), service.onBind(null));
        return service;
    }

    /**
     * Starts what the app asked the device to start: LaunchVPN, then the engine with its profile.
     */
    public static void deliverStarted(OpenVPNService service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (LaunchVPN.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildActivity(LaunchVPN.class, intent).create();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }
}
