/*
 * Drives the car-side service through the car app library's testing host under Robolectric. It
 * checks host validation, the paged grid of device tiles with their status, the fallback messages,
 * polling tied to the screen's lifecycle, and tapping a tile to run its command. Each test gets a
 * new HomeAssistant server and Controller from serve, and saves a setup with Hosts.save before
 * open so that the session finds it. Work on the app's threads is awaited with Hosts.until, which
 * drains the main looper while it waits. The click and press helpers drain it themselves, so a
 * handler's template change is visible on the next line.
 */
package info.velvilia.homedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.TestAppManager;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeAssistant;

/** The car screen's jobs, driven by the car app library's testing host as Android Auto would. */
@RunWith(RobolectricTestRunner.class)
public class HomeCarServiceTest {
    /**
     * car and screenController are set only by open, so toasts and press need an open screen
     * first.
     */
    HomeAssistant homeAssistant;
    HomeCarService service;
    TestCarContext car;
    ScreenController screenController;

    @Before public void serve() throws Exception {
        // homeAssistant(false) also clears Controller's static instance, so status and messages
        // from an earlier test never leak in.
        homeAssistant = Hosts.homeAssistant(false);
        service = Robolectric.buildService(HomeCarService.class).create().get();
    }

    @After public void stop() {
        homeAssistant.close();
    }

    /**
     * Each call opens a new session and screen on the same service and replaces car, so toasts
     * reads the newest car context; apiLevel goes into the host handshake.
     */
    Screen open(int apiLevel) {
        screenController = Hosts.openCar(service, apiLevel);
        car = (TestCarContext) screenController.getScreen().getCarContext();
        return screenController.getScreen();
    }

    static void click(OnClickDelegate delegate) {
        // sendClick only queues the handler, and idling the main looper runs it before the caller
        // reads the template again.
        delegate.sendClick(new OnDoneCallback() {});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the action strip's action at this index. */
    static void press(Screen screen, int index) {
        // The template is rebuilt on every call, so the index refers to the current page's action
        // strip, whose actions differ per page.
        click(((GridTemplate) screen.onGetTemplate()).getActionStrip().getActions().get(index).getOnClickDelegate());
    }

    List<CharSequence> toasts() {
        return car.getCarService(TestAppManager.class).getToastsShown();
    }

    @Test public void validatesHostsByTheAllowlistUnlessDebuggable() {
        HostValidator release = service.createHostValidator();
        String[] allowlist = service.getResources().getStringArray(androidx.car.app.R.array.hosts_allowlist_sample);
        assertTrue(allowlist.length > 0);
        assertTrue(release != HostValidator.ALLOW_ALL_HOSTS_VALIDATOR);
        // Sums the allowed entries over all hosts, so each allowlist entry must become exactly one
        // allowed host.
        assertEquals(allowlist.length, release.getAllowedHosts().values().stream().mapToInt(List::size).sum());
        // Setting FLAG_DEBUGGABLE on the live ApplicationInfo makes the next createHostValidator
        // call allow every host, so the flag is read at call time.
        service.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
    }

    @Test public void showsTheDevicesInPagesWithStatus() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen", "cover.garage_door");
        // At API level 8 both devices fit on one page, and the title carries no page counter.
        Screen screen = open(8);
        Controller controller = Controller.get(car);
        Hosts.until(() -> controller.message.equals("Status hentet fra HA"));
        // Each tile line is the name, then the text: the action it offers, the state and where the
        // state came from.
        assertEquals(List.of("HomeDrive", "kitchen | Sluk · Tændt · HA", "garage_door | Send impuls · Lukket · HA",
                "[Status]"), Hosts.describe(screen.onGetTemplate()));
        for (Item item : ((GridTemplate) screen.onGetTemplate()).getSingleList().getItems()) {
            assertNotNull(((GridItem) item).getImage());
        }
        // Index 0 is the Status action; it fetches again and toasts the controller's latest
        // message.
        press(screen, 0);
        assertEquals("Status hentet fra HA", toasts().get(toasts().size() - 1).toString());

        // Thirteen lights at API level 1 take three pages of six, six and one tiles: l0–l5,
        // l6–l11, then l12.
        String[] thirteen = new String[13];
        for (int i = 0; i < thirteen.length; i++) thirteen[i] = "light.l" + i;
        Hosts.save(homeAssistant.url(), thirteen);
        screen = open(1);
        List<String> first = Hosts.describe(screen.onGetTemplate());
        // substring(0, 5) keeps only the tile name, so the check does not depend on whether status
        // has arrived. On page one the strip is Status then an icon action.
        assertEquals(List.of("HomeDrive · 1/3", "l0 | ", "l5 | ", "[Status]", "[icon]"), List.of(first.get(0),
                first.get(1).substring(0, 5), first.get(6).substring(0, 5), first.get(7), first.get(8)));
        // On page one index 1 is the icon action that moves to page two. There both actions are
        // icons, and index 1 moves on to page three.
        press(screen, 1);
        List<String> second = Hosts.describe(screen.onGetTemplate());
        assertEquals(List.of("HomeDrive · 2/3", "l6 | ", "[icon]", "[icon]"), List.of(second.get(0),
                second.get(1).substring(0, 5), second.get(7), second.get(8)));
        press(screen, 1);
        assertEquals(List.of("HomeDrive · 3/3", "[icon]", "[Status]"), Hosts.describe(screen.onGetTemplate()).stream()
                .filter(line -> !line.contains(" | ")).toList());
        // On the last page the icon comes first, and pressing it goes back to page two.
        press(screen, 0);
        assertEquals("HomeDrive · 2/3", Hosts.describe(screen.onGetTemplate()).get(0));
    }

    @Test public void showsAMessageWithoutDevicesOrReadableSetup() throws Exception {
        assertEquals(List.of("HomeDrive", "Tilføj enheder i HomeDrive på telefonen."),
                Hosts.describe(open(8).onGetTemplate()));
        // Overwrites the saved settings with content the app cannot decrypt; the screen then asks
        // for the setup to be checked on the phone.
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "settings");
        Files.writeString(file.toPath(), "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAA");
        assertEquals(List.of("HomeDrive", "Åbn HomeDrive på telefonen og kontrollér opsætningen."),
                Hosts.describe(open(8).onGetTemplate()));
    }

    @Test public void pollsWhileStartedAndToastsNewMessages() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen");
        Screen screen = open(8);
        Controller controller = Controller.get(car);
        Hosts.until(() -> controller.message.equals("Status hentet fra HA"));
        homeAssistant.state("light.kitchen").put("state", "off");
        // Advancing the fake clock by ten seconds lets the next poll start; until then waits for
        // its fetch to report the new state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Hosts.until(() -> Hosts.describe(screen.onGetTemplate()).get(1).endsWith("Slukket · HA"));
        int shown = toasts().size();
        // With the server closed, the next poll fails, and its new error message is toasted
        // exactly as the controller holds it.
        homeAssistant.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Hosts.until(() -> toasts().size() > shown);
        assertEquals(controller.message, toasts().get(shown).toString());

        // Moving the screen back to CREATED stops polling. Even with a working server and setup
        // saved again, 30 fake seconds and one real second leave no states in the controller.
        screenController.moveToState(Lifecycle.State.CREATED);
        homeAssistant = Hosts.homeAssistant(false);
        Hosts.save(homeAssistant.url(), "light.kitchen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The real sleep gives any background fetch time to post its result before the last idle
        // runs it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Controller.get(car).states.isEmpty());
    }

    @Test public void tappingADeviceRunsItsCommand() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen", "light.unknown");
        Screen screen = open(8);
        Controller controller = Controller.get(car);
        Hosts.until(() -> controller.message.equals("Status hentet fra HA"));
        List<Item> items = ((GridTemplate) screen.onGetTemplate()).getSingleList().getItems();
        // Only a device with controllable status gets a click delegate; the tile for light.unknown
        // gets none.
        assertNull(((GridItem) items.get(1)).getOnClickDelegate());
        click(((GridItem) items.get(0)).getOnClickDelegate());
        Hosts.until(() -> controller.message.equals("kitchen: Måltilstand bekræftet af HA"));
        // The light was on, so its command turns it off, and the tile then offers Tænd instead of
        // Sluk.
        assertEquals("off", homeAssistant.state("light.kitchen").getString("state"));
        assertEquals("kitchen | Tænd · Slukket · HA", Hosts.describe(screen.onGetTemplate()).get(1));
    }
}
