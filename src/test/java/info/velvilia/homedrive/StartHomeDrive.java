package info.velvilia.homedrive;

import androidx.car.app.Screen;
import androidx.car.app.versioning.CarAppApiLevels;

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
            Screen screen = Hosts.openCar(service, CarAppApiLevels.getLatest()).getScreen();
            System.out.println("=== Car: HomeCarService ===");
            Hosts.describe(screen.onGetTemplate()).forEach(System.out::println);
        }
    }
}
