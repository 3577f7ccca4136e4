package info.velvilia.homedrive;

import android.content.Intent;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.Screen;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.versioning.CarAppApiLevels;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HomeAssistant;

/**
 * Starts HomeDrive in its hosts here: Robolectric for the phone, the car app library's testing host
 * for Android Auto, the HA stand-in for Home Assistant. Prints what both screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHomeDrive {
    @Test public void start() throws Exception {
        try (HomeAssistant homeAssistant = Hosts.homeAssistant(false)) {
            Hosts.save(homeAssistant.url(), "light.kitchen", "light.porch", "cover.garage_door",
                    "alarm_control_panel.house");
            MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
            Controller controller = Controller.get(phone);
            Hosts.until(() -> controller.message.equals("Status hentet fra HA"));
            System.out.println("=== Phone: MainActivity ===");
            Hosts.texts(phone.getWindow().getDecorView()).forEach(System.out::println);

            HomeCarService service = Robolectric.buildService(HomeCarService.class).create().get();
            TestCarContext car = TestCarContext.createCarContext(service);
            car.updateHandshakeInfo(new HandshakeInfo("host.stand.in", CarAppApiLevels.getLatest()));
            new SessionController(service.onCreateSession(), car, new Intent())
                    .moveToState(Lifecycle.State.STARTED);
            Screen screen = new ScreenController(car.getCarService(TestScreenManager.class).getTop())
                    .moveToState(Lifecycle.State.STARTED).getScreen();
            System.out.println("=== Car: HomeCarService ===");
            Hosts.describe(screen.onGetTemplate()).forEach(System.out::println);
        }
    }
}
