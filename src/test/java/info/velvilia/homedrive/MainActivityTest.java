/*
 * Uses the phone activity as a person would under Robolectric: it finds views by their label text,
 * types into fields, and clicks buttons and dialog buttons. It then reads back the visible text
 * and the saved settings. Each test starts with a new HomeAssistant server and Controller, and
 * most save a setup through Hosts.save before start, so the activity loads it when it is created.
 * Work on background threads is awaited with waitFor, which polls the rendered text. click and
 * press drain the main looper so that synchronous handlers and the dialogs they open are in place
 * before the next step. Saved results are checked through Settings.load and Devices.read, not only
 * on screen.
 */
package info.velvilia.homedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.HomeAssistant;

/** The phone screen's jobs, used as a person would: typing into its fields and pressing its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HomeAssistant homeAssistant;
    /**
     * Set by start; root, field, click and shown all read the activity it holds.
     */
    ActivityController<MainActivity> screen;

    @Before public void serve() throws Exception {
        homeAssistant = Hosts.homeAssistant(false);
    }

    @After public void stop() {
        homeAssistant.close();
    }

    void start() {
        // setup() creates, starts and resumes the activity, so it is visible and loading status;
        // calling start again replaces it with a new activity.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Depth-first search over the view tree. It returns the first view in child order that has the
     * given type and, when text is non-null, exactly that text, and null when none matches. A
     * non-null text casts the view to TextView.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    View root() {
        return screen.get().getWindow().getDecorView();
    }

    void click(String label) {
        // A missing label makes find return null and fail here. performClick returns false when
        // the button has no click listener, so the assert also catches an unwired button.
        assertTrue(label, find(root(), Button.class, label).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The field that follows its label on the screen. */
    EditText field(String label) {
        // Takes the first TextView with this text as the label and expects its EditText as the
        // next child of the same parent.
        TextView heading = find(root(), TextView.class, label);
        ViewGroup layout = (ViewGroup) heading.getParent();
        return (EditText) layout.getChildAt(layout.indexOfChild(heading) + 1);
    }

    String shown() {
        // Visible texts are joined by newlines, so a test can match a line and its neighbour at
        // once, as in "light.kitchen\nSlukket · HA".
        return String.join("\n", Hosts.texts(root()));
    }

    void waitFor(String text) throws InterruptedException {
        Hosts.until(() -> shown().contains(text));
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog posted by the last action be shown before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texts(AlertDialog dialog) {
        return String.join("\n", Hosts.texts(dialog.getWindow().getDecorView()));
    }

    /** Fills the add/edit dialog and presses Gem; returns its error line, or "" once it has closed. */
    static String fill(AlertDialog dialog, int type, String name, String entity) {
        View form = dialog.getWindow().getDecorView();
        // The form's first Spinner is the device type, chosen by index; its first EditText is the
        // name and the next sibling is the entity.
        find(form, Spinner.class, null).setSelection(type);
        EditText nameInput = find(form, EditText.class, null);
        ViewGroup fields = (ViewGroup) nameInput.getParent();
        nameInput.setText(name);
        ((EditText) fields.getChildAt(fields.indexOfChild(nameInput) + 1)).setText(entity);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A dialog still showing after Gem means the input was refused, and the form's last child
        // holds the error text.
        return dialog.isShowing() ? ((TextView) fields.getChildAt(fields.getChildCount() - 1)).getText().toString() : "";
    }

    List<String> savedEntities() throws Exception {
        // Reads the persisted setup rather than the screen, giving entity=name pairs in list
        // order.
        List<Device> devices = Devices.read(Settings.load(RuntimeEnvironment.getApplication()));
        return devices.stream().map(device -> device.entity + "=" + device.name).toList();
    }

    @Test public void startsWithItsButtons() {
        start();
        for (String label : new String[] {"Gem opsætning", "Test forbindelse", "Eksportér opsætning som JSON"}) {
            assertTrue(label, find(root(), Button.class, label) != null);
        }
    }

    @Test public void opensTheSavedSetupOrSaysItCannotBeDecrypted() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen");
        start();
        assertEquals(homeAssistant.url(), field("HTTPS-adresse til Home Assistant").getText().toString());
        // The saved list shows position, name, kind and entity on consecutive lines.
        assertTrue(shown().contains("1. kitchen\nLampe · tænd/sluk\nlight.kitchen"));

        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "settings");
        // Settings that cannot be decrypted make the new activity open a dialog and leave the
        // fields empty.
        Files.writeString(file.toPath(), "AAAAAAAAAAAAAAAA:AAAAAAAAAAAAAAAAAAAAAAAA");
        start();
        assertTrue(texts(dialog()).contains("Opsætningen kunne ikke dekrypteres. Indtast den igen."));
        assertEquals("", field("HTTPS-adresse til Home Assistant").getText().toString());
    }

    @Test public void savesTheSetupEncryptedOnlyWhenComplete() throws Exception {
        start();
        field("HTTPS-adresse til Home Assistant").setText(homeAssistant.url());
        field("Cloudflare Client ID").setText(Hosts.CLIENT_ID);
        field("Cloudflare Client Secret").setText(Hosts.CLIENT_SECRET);
        // Surrounding spaces are trimmed before saving, because the stored token equals
        // Hosts.TOKEN.
        field("Home Assistant-token").setText(" " + Hosts.TOKEN + " ");
        click("Gem opsætning");
        assertEquals(Hosts.TOKEN, Settings.load(RuntimeEnvironment.getApplication()).getString("haToken"));
        File file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "settings");
        // The file on disk never contains the token as plain text.
        assertFalse(Files.readString(file.toPath()).contains(Hosts.TOKEN));

        // With one credential missing, saving is refused and the stored secret stays as it was.
        field("Cloudflare Client Secret").setText("");
        click("Gem opsætning");
        assertTrue(shown().contains("Udfyld alle tre adgangsoplysninger."));
        assertEquals(Hosts.CLIENT_SECRET, Settings.load(RuntimeEnvironment.getApplication()).getString("clientSecret"));
    }

    @Test public void testsTheConnection() throws Exception {
        Hosts.save(homeAssistant.url());
        start();
        click("Test forbindelse");
        waitFor("Forbindelsen til HA virker.");
        // The token is changed only in the field, not saved; the test uses the field's value and
        // the server answers 401.
        field("Home Assistant-token").setText("wrong");
        click("Test forbindelse");
        waitFor("401: Home Assistant-tokenet blev afvist.");
    }

    @Test public void testsAccessWithAndWithoutTheServiceToken() throws Exception {
        Hosts.save(homeAssistant.url());
        start();
        // The default server refuses requests without the Access credentials, so the expected
        // answer is refused without them and answered with them.
        click("Test Access med og uden service-token");
        waitFor("Uden Access-token: afvist. Med Access-token: HA svarer.");
        // The server from homeAssistant(true) answers without Access credentials, which the screen
        // reports as a warning; try-with-resources closes it.
        try (HomeAssistant open = Hosts.homeAssistant(true)) {
            field("HTTPS-adresse til Home Assistant").setText(open.url());
            click("Test Access med og uden service-token");
            waitFor("Uden Access-token kunne HA nås! Kontrollér Access-politikken.");
        }
    }

    @Test public void fetchesDevicesIntoThePicker() throws Exception {
        Hosts.save(homeAssistant.url());
        start();
        click("Hent enheder fra HA");
        // Four of the sample entities are of the garage, light and alarm types that the picker
        // offers.
        waitFor("Hentet 4 garage-, lampe- og alarmenheder.");
        AlertDialog picker = dialog();
        ListView list = find(picker.getWindow().getDecorView(), ListView.class, null);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(texts(picker).contains("Viser 4 af 4 enheder"));
        // Typing into the picker's filter narrows the adapter at once; "garage" leaves one row
        // with name, entity and state.
        find(picker.getWindow().getDecorView(), EditText.class, null).setText("garage");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garageport\ncover.garage_door · Lukket", list.getAdapter().getItem(0));
        // Picking a row closes the picker and opens the add dialog, with the name and entity
        // filled in.
        list.performItemClick(null, 0, 0);
        AlertDialog add = dialog();
        assertFalse(picker.isShowing());
        View form = add.getWindow().getDecorView();
        assertTrue(texts(add).contains("Tilføj enhed\n"));
        assertEquals("Garageport", find(form, EditText.class, null).getText().toString());
        assertTrue(texts(add).contains("[cover.garage_door]"));
    }

    @Test public void editsTheDeviceList() throws Exception {
        Hosts.save(homeAssistant.url());
        start();
        click("Tilføj manuelt");
        // Spinner index 0 does not fit a light entity; index 1 does, and index 2 takes the alarm
        // panel.
        assertEquals("Entity-id passer ikke til den valgte enhedstype.", fill(dialog(), 0, "Køkken", "light.kitchen"));
        // A name of only a space fails the length rule.
        assertEquals("Navnet skal være 1–40 tegn.", fill(dialog(), 1, " ", "light.kitchen"));
        assertEquals("", fill(dialog(), 1, "Køkken", "light.kitchen"));
        click("Tilføj manuelt");
        fill(dialog(), 2, "Alarm", "alarm_control_panel.house");
        click("Tilføj manuelt");
        // A second entry with an existing entity is refused even under another name, and the list
        // keeps two devices.
        assertEquals("Denne entity findes allerede på listen.", fill(dialog(), 1, "Igen", "light.kitchen"));
        assertEquals(List.of("light.kitchen=Køkken", "alarm_control_panel.house=Alarm"), savedEntities());

        // The first ↓ button belongs to the first row and swaps it with the row below.
        find(root(), Button.class, "↓").performClick();
        assertEquals(List.of("alarm_control_panel.house=Alarm", "light.kitchen=Køkken"), savedEntities());
        // The first Redigér now edits the alarm, which has moved to the top.
        find(root(), Button.class, "Redigér").performClick();
        fill(dialog(), 2, "Hus", "alarm_control_panel.house");
        assertEquals(List.of("alarm_control_panel.house=Hus", "light.kitchen=Køkken"), savedEntities());
        assertTrue(shown().contains("1. Hus"));
        // Fjern asks for confirmation; only the positive button removes the first row.
        click("Fjern");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("light.kitchen=Køkken"), savedEntities());
        assertTrue(shown().contains("1. Køkken") && !shown().contains("Hus"));
    }

    @Test public void readsTheCurrentStatus() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen", "cover.garage_door");
        start();
        // Status is fetched once when the activity starts.
        waitFor("Tændt · HA");
        homeAssistant.state("light.kitchen").put("state", "off");
        click("Hent aktuel status");
        waitFor("light.kitchen\nSlukket · HA");
        assertTrue(shown().contains("cover.garage_door\nLukket · HA"));
        // A wrong token in the field gives 401 on fetch; putting the right one back fetches again
        // without saving.
        field("Home Assistant-token").setText("wrong");
        click("Hent aktuel status");
        waitFor("401: Home Assistant-tokenet blev afvist.");
        field("Home Assistant-token").setText(Hosts.TOKEN);
        click("Hent aktuel status");
        waitFor("Status hentet fra HA");
    }

    @Test public void actionButtonsCommandEachKindOfDevice() throws Exception {
        Hosts.save(homeAssistant.url(), "light.porch", "cover.garage_door", "alarm_control_panel.house");
        start();
        // The alarm panel starts disarmed, so each device shows the action for its current state.
        waitFor("Frakoblet · HA");
        click("Tænd");
        waitFor("porch: Måltilstand bekræftet af HA");
        assertEquals("on", homeAssistant.state("light.porch").getString("state"));
        click("Send impuls");
        // The garage is only pulsed; its state becomes "opening", so the message does not claim
        // movement.
        waitFor("garage_door: Impuls sendt til HA · bevægelse ikke bekræftet");
        assertEquals("opening", homeAssistant.state("cover.garage_door").getString("state"));
        click("Tilkobl");
        waitFor("house: Måltilstand bekræftet af HA");
        // Arming sets armed_away because Hosts.save gives each device the "away" arm mode.
        assertEquals("armed_away", homeAssistant.state("alarm_control_panel.house").getString("state"));
        click("Frakobl");
        waitFor("Frakoblet · HA");
        assertEquals("disarmed", homeAssistant.state("alarm_control_panel.house").getString("state"));
    }

    @Test public void exportsTheSetupToThePickedFile() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen");
        start();
        waitFor("Tændt · HA");
        click("Eksportér opsætning som JSON");
        // Export first asks for confirmation, then requests a file with ACTION_CREATE_DOCUMENT.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.json");
        // The chosen file starts with 5000 bytes of filler. Reading it back only works if writing
        // replaced all of it, since decoding refuses trailing content.
        Files.writeString(file.toPath(), "x".repeat(5000));
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("JSON-backup gemt.");
        JSONObject backup = ConfigBackup.read(new FileInputStream(file));
        // The backup holds the token itself, so it can restore the whole setup.
        assertEquals(Hosts.TOKEN, backup.getString("haToken"));
        assertEquals("light.kitchen", backup.getJSONArray("devices").getJSONObject(0).getString("entity"));
    }

    @Test public void importsABackupAfterAskingAndRefusesAnInvalidOne() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen");
        start();
        waitFor("Tændt · HA");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.json");
        // A file with only the header, no url or device list, is refused and the saved list stays
        // unchanged.
        Files.writeString(file.toPath(), "{\"app\": \"HomeDrive\", \"backupVersion\": 1}");
        click("Importér opsætning fra JSON");
        Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("Kunne ikke importere.");
        assertEquals(List.of("light.kitchen=kitchen"), savedEntities());

        // Copies the current settings with another address and a single garage device, encoded as
        // a backup.
        JSONObject other = new JSONObject(Settings.load(RuntimeEnvironment.getApplication()).toString())
                .put("url", "https://ha.example.org");
        Devices.write(other, List.of(new Device("garage", "cover.garage_door", "Port", "away")));
        Files.writeString(file.toPath(), ConfigBackup.encode(other));
        click("Importér opsætning fra JSON");
        // The first request's intent is reused for the second result.
        shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The dialog appears only after the file has been read off the main thread, so the loop
        // waits for it.
        Hosts.until(() -> ShadowDialog.getLatestDialog() != null && texts(dialog()).contains("Erstat hele opsætningen?"));
        assertTrue(texts(dialog()).contains("HA-adresse: https://ha.example.org\nEnheder: 1"));
        // Confirming replaces the setup, and the fields, the list and the saved devices all follow
        // it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://ha.example.org", field("HTTPS-adresse til Home Assistant").getText().toString());
        assertTrue(shown().contains("1. Port"));
        assertEquals(List.of("cover.garage_door=Port"), savedEntities());
    }

    @Test public void opensOnlyAnHttpsDownloadPage() throws Exception {
        Hosts.save(homeAssistant.url());
        start();
        field("Valgfri HTTPS-downloadside / Play-testlink").setText("https://example.org/homedrive");
        click("Åbn downloadside");
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/homedrive", view.getDataString());
        // An http address is refused with a message, and no activity is started.
        field("Valgfri HTTPS-downloadside / Play-testlink").setText("http://example.org/homedrive");
        click("Åbn downloadside");
        assertTrue(shown().contains("Indtast et gyldigt HTTPS-link til downloads."));
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test public void pollsEveryTenSecondsWhileShown() throws Exception {
        Hosts.save(homeAssistant.url(), "light.kitchen");
        start();
        waitFor("Tændt · HA");
        homeAssistant.state("light.kitchen").put("state", "off");
        // Ten fake seconds bring the next poll, which shows the changed state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("Slukket · HA");

        // After pause and stop, 30 fake seconds and one real second run no poll, so the controller
        // still holds "off".
        screen.pause().stop();
        homeAssistant.state("light.kitchen").put("state", "on");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("off", Controller.get(screen.get()).states.get("light.kitchen").getString("state"));
    }
}
