/*
 * Tests the rules beneath the screens directly: which alarm service ActionPolicy offers for a
 * panel's features, code flags and state; how ConfigBackup validates, encodes, decodes and reads
 * backups; how legacy settings keys become a Devices list; how HaClient checks addresses and words
 * exceptions; and when Controller refuses to send. Most cases build JSON by hand and assert a
 * result, or the exact message of the exception through rejects. Only the last test talks to a
 * HomeAssistant server.
 */
package info.velvilia.homedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.CharacterCodingException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeAssistant;

/** The rules that the jobs rest on, where a fault would get past the screens' tests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Two devices for the same panel that differ only in arm mode.
     */
    static final Device AWAY = new Device(Device.ALARM, "alarm_control_panel.house", "Hus", "away");
    static final Device NIGHT = new Device(Device.ALARM, "alarm_control_panel.house", "Hus", "night");

    /**
     * Builds a state object as HA reports it: the state, plus attributes with supported_features
     * and, when codeKey is given, that key set to true.
     */
    static JSONObject panel(String state, int features, String codeKey) throws JSONException {
        JSONObject attributes = new JSONObject().put("supported_features", features);
        if (codeKey != null) attributes.put(codeKey, true);
        return new JSONObject().put("state", state).put("attributes", attributes);
    }

    /**
     * Any exception type passes, as long as its message matches exactly.
     */
    static void rejects(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test public void alarmActionsFollowFeaturesCodesAndState() throws Exception {
        // supported_features is HA's bit mask: 4 allows night arming and 2 away arming, so 3 (1+2)
        // gives night mode no service. A required code also gives no service, since none can be
        // entered.
        assertEquals("alarm_control_panel/alarm_arm_night", ActionPolicy.service(NIGHT, panel("disarmed", 4, null)));
        assertEquals("", ActionPolicy.service(NIGHT, panel("disarmed", 3, null)));
        assertEquals("", ActionPolicy.service(AWAY, panel("disarmed", 2, "code_arm_required")));
        // From triggered the service offered is disarm. While disarming, or when disarming needs a
        // code, nothing is offered.
        assertEquals("alarm_control_panel/alarm_disarm", ActionPolicy.service(AWAY, panel("triggered", 2, null)));
        assertEquals("", ActionPolicy.service(AWAY, panel("armed_away", 2, "code_disarm_required")));
        assertEquals("", ActionPolicy.service(AWAY, panel("disarming", 2, null)));
        assertEquals("Kun status", ActionPolicy.actionName(AWAY, panel("armed_away", 0, null)));
        // target maps an alarm service to the state that confirms it; a cover service has none.
        assertEquals("armed_night", ActionPolicy.target("alarm_control_panel/alarm_arm_night"));
        assertEquals("", ActionPolicy.target("cover/open_cover"));
        // A service that does not match the device's arm mode is refused even though the panel
        // supports it.
        rejects("Handlingen passer ikke til entity-id og enhedstype.",
                () -> ActionPolicy.validateService(AWAY, "alarm_control_panel/alarm_arm_night"));
        // A position of 40 reads as between the end stops while the cover is at rest; while it
        // moves, the movement label wins.
        assertEquals("Mellem endestop", ActionPolicy.coverLabel("open", 40));
        assertEquals("Åbner", ActionPolicy.coverLabel("opening", 40));
    }

    @Test public void backupsRejectWhatIsNotASetup() throws Exception {
        JSONObject good = new JSONObject().put("url", "https://ha.example.org").put("devices", new org.json.JSONArray());
        // Each case changes a copy made from good.toString(), so good stays valid for the later
        // encode.
        rejects("Forkert datatype i opsætningen.", () -> ConfigBackup.validate(new JSONObject(good.toString()).put("haToken", 5)));
        rejects("Ugyldigt felt i opsætningen.", () -> ConfigBackup.validate(new JSONObject(good.toString()).put("clientId", "a\nb")));
        rejects("Backup indeholder en ugyldig HTTPS-adresse.",
                () -> ConfigBackup.validate(new JSONObject(good.toString()).put("url", "http://ha.example.org")));
        rejects("Backup indeholder en ugyldig HTTPS-adresse.",
                () -> ConfigBackup.validate(new JSONObject(good.toString()).put("downloadUrl", "https://me@example.org")));
        rejects("Enhedslisten mangler i backupfilen.", () -> ConfigBackup.validate(new JSONObject().put("url", "")));
        rejects("Denne entity findes allerede på listen.", () -> ConfigBackup.validate(new JSONObject(
                "{devices: [{type: light, entity: light.a, name: A}, {type: light, entity: light.a, name: B}]}")));
        rejects("Ukendt alarmtilstand.", () -> ConfigBackup.validate(new JSONObject(
                "{devices: [{type: alarm, entity: alarm_control_panel.a, name: A, armMode: vacation}]}")));

        String backup = ConfigBackup.encode(good);
        // A leading byte-order mark is accepted when decoding.
        assertEquals(good.getString("url"), ConfigBackup.decode("\uFEFF" + backup).getString("url"));
        String invalid = "Filen er ikke en gyldig HomeDrive JSON-backup (version 1).";
        // Trailing content and a backupVersion that is not the integer 1 are refused alike.
        rejects(invalid, () -> ConfigBackup.decode(backup + " {}"));
        rejects(invalid, () -> ConfigBackup.decode(backup.replace("\"backupVersion\": 1", "\"backupVersion\": 1.0")));
        rejects(invalid, () -> ConfigBackup.decode(backup.replace("\"backupVersion\": 1", "\"backupVersion\": \"1\"")));
        rejects("Backupfilen er for stor (maks. 1 MB).",
                () -> ConfigBackup.read(new ByteArrayInputStream(new byte[ConfigBackup.LIMIT + 1])));
        // A lone byte that is not complete UTF-8 throws CharacterCodingException instead of being
        // replaced.
        assertThrows(CharacterCodingException.class, () -> ConfigBackup.read(new ByteArrayInputStream(new byte[] {(byte) 0xC3})));
    }

    @Test public void legacyKeysBecomeAnOrderedDeviceList() throws Exception {
        JSONObject legacy = new JSONObject().put("garage", "cover.port").put("light", "light.lamp")
                .put("lightFirst", true).put("garageName", "Åbn garage").put("lightName", "");
        // lightFirst puts the light first, and both names come out as the fixed texts asserted
        // below.
        JSONObject settings = ConfigBackup.validate(legacy);
        List<Device> devices = Devices.read(settings);
        assertEquals(List.of("light.lamp=Tænd lys", "cover.port=Garage · impuls"),
                devices.stream().map(device -> device.entity + "=" + device.name).toList());
        assertFalse(settings.has("garage") || settings.has("lightFirst") || settings.has("garageName"));
        assertEquals(List.of(devices.get(1), devices.get(0)), Devices.moved(devices, 0, 1));
        // Moving to index 1 swaps the two devices; moving to an index past the end returns the
        // list unchanged.
        assertEquals(devices, Devices.moved(devices, 0, 2));
    }

    @Test public void addressesAndErrorsReadAsTheUserNeeds() {
        // A bare HTTPS host with a trailing slash is accepted. The rejected addresses each have
        // plain HTTP, a path, user info, a query, a fragment or no host.
        HaClient.validateUrl("https://ha.example.org/");
        for (String url : new String[] {"http://ha.example.org", "https://ha.example.org/api", "https://u@ha.example.org",
                "https://ha.example.org?x=1", "https://ha.example.org#x", "https:///"}) {
            rejects("Brug HTTPS-værtsnavnet uden sti, brugeroplysninger eller parametre.", () -> HaClient.validateUrl(url));
        }
        // Each exception type gets its own message, and an IOException keeps its own message.
        assertEquals("TLS-fejl. Kontrollér certifikat og telefonens dato.", HaClient.error(new SSLHandshakeException("x")));
        assertEquals("Timeout. Resultatet kan være ukendt; kontrollér status før nyt tryk.",
                HaClient.error(new SocketTimeoutException()));
        assertEquals("Værtsnavnet kunne ikke findes.", HaClient.error(new UnknownHostException()));
        assertEquals("Serveren svarede HTTP 500.", HaClient.error(new IOException("Serveren svarede HTTP 500.")));
        assertEquals("Kunne ikke læse opsætning eller serversvar. Kontrollér indstillingerne.",
                HaClient.error(new JSONException("x")));
    }

    @Test public void controllerSendsOnlyOnFreshUnchangedStateOfTheCurrentSetup() throws Exception {
        try (HomeAssistant homeAssistant = Hosts.homeAssistant(false)) {
            Hosts.save(homeAssistant.url(), "light.porch", "cover.garage_door");
            Controller controller = Controller.get(RuntimeEnvironment.getApplication());
            Device porch = Devices.read(Settings.load(RuntimeEnvironment.getApplication())).get(0);
            Device garage = Devices.read(Settings.load(RuntimeEnvironment.getApplication())).get(1);
            // Before any status arrives the light cannot be commanded, while the garage impulse
            // already can.
            assertFalse(controller.enabled(porch));
            assertTrue(controller.enabled(garage));
            // A command without fresh status is refused with a message at once.
            controller.command(porch);
            assertEquals("Handlingen kræver frisk, styrbar HA-status. Hent status igen.", controller.message);
            Hosts.until(() -> controller.enabled(porch));

            // The state is changed on the server behind the controller's back. The command rereads
            // the state, finds it changed and sends nothing, so the light stays "on".
            homeAssistant.state("light.porch").put("state", "on");
            controller.command(porch);
            Hosts.until(() -> !controller.busy(porch));
            assertEquals("porch: Resultat ikke bekræftet. Status er ændret. Kommandoen blev ikke sendt; vælg handlingen igen.",
                    controller.message);
            assertEquals("on", homeAssistant.state("light.porch").getString("state"));

            // A device not in the saved setup is refused.
            controller.command(new Device(Device.LIGHT, "light.kitchen", "kitchen", "away"));
            assertEquals("Enheden er ændret. Vælg den igen.", controller.message);

            // settingsChanged right after refresh makes the fetch's result be dropped. states
            // stays empty, and the listener that sets done shows the controller has reported the
            // change.
            boolean[] done = {false};
            controller.states.clear();
            controller.refresh();
            controller.settingsChanged();
            controller.listeners.add(() -> done[0] = true);
            Hosts.until(() -> done[0]);
            assertTrue(controller.states.isEmpty());
            assertEquals("Opsætning importeret · status ikke hentet", controller.message);
        }
    }
}
