package info.velvilia.homedrive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.car.app.HandshakeInfo;
import androidx.car.app.model.Action;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.Item;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;
import standin.HomeAssistant;

/** The hosts' part, shared by the tests and the start: the stand-ins, a saved setup, the main looper. */
final class Hosts {
    static final String TOKEN = "ha-token", CLIENT_ID = "client-id", CLIENT_SECRET = "client-secret";

    /** The HA stand-in with the sample states, behind Access unless open; a fresh Controller. */
    static HomeAssistant homeAssistant(boolean open) throws Exception {
        AndroidKeyStore.install();
        Field instance = Controller.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return new HomeAssistant(new JSONArray(Files.readString(Paths.get("stubs/standin/states.json"))),
                TOKEN, open ? null : CLIENT_ID, CLIENT_SECRET);
    }

    /** Saves a setup through Settings: the stand-in's address, the credentials and these devices. */
    static JSONObject save(String url, String... entities) throws Exception {
        JSONObject setup = new JSONObject().put("url", url).put("clientId", CLIENT_ID)
                .put("clientSecret", CLIENT_SECRET).put("haToken", TOKEN);
        List<Device> devices = new ArrayList<>();
        for (String entity : entities) {
            devices.add(new Device(Device.typeFor(entity), entity, entity.substring(entity.indexOf('.') + 1), "away"));
        }
        Devices.write(setup, devices);
        Settings.save(RuntimeEnvironment.getApplication(), setup);
        return setup;
    }

    /** Opens the car screen as an Android Auto host at this API level would: handshake, session, started screen. */
    static ScreenController openCar(HomeCarService service, int apiLevel) {
        TestCarContext car = TestCarContext.createCarContext(service);
        car.updateHandshakeInfo(new HandshakeInfo("host.stand.in", apiLevel));
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.STARTED);
        ScreenController screen = new ScreenController(car.getCarService(TestScreenManager.class).getTop())
                .moveToState(Lifecycle.State.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Runs the main looper until done holds, while the app's threads work. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Every text that a view tree shows, in order; a field's text stands in brackets. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof EditText) {
            texts.add("[" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** A car template as lines: its title, then each item or message, then each action. */
    static List<String> describe(Template template) {
        List<String> lines = new ArrayList<>();
        if (template instanceof MessageTemplate) {
            lines.add(((MessageTemplate) template).getTitle() + "");
            lines.add(((MessageTemplate) template).getMessage() + "");
            return lines;
        }
        GridTemplate grid = (GridTemplate) template;
        lines.add(grid.getTitle() + "");
        for (Item item : grid.getSingleList().getItems()) {
            lines.add(((GridItem) item).getTitle() + " | " + ((GridItem) item).getText());
        }
        for (Action action : grid.getActionStrip().getActions()) {
            lines.add("[" + (action.getTitle() == null ? "icon" : action.getTitle()) + "]");
        }
        return lines;
    }
}
