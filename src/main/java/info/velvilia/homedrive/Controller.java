/*
 * A process-wide coordinator that keeps the latest Home Assistant state per entity and runs reads
 * and commands off the main thread. Results are posted back to the main looper, where states,
 * observed, pending, notices and message change, and listeners are told via notifyUi. The
 * generation counter, bumped by settingsChanged, makes any result from an earlier configuration be
 * dropped. A command rechecks the device against saved settings, needs fresh state, confirms the
 * state again on the worker, sends, then polls until the target state or a deadline, and finally
 * triggers refresh.
 */
package info.velvilia.homedrive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Controller {
    private static Controller instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Up to three commands run at once; reads use one thread, and the refreshing flag keeps at
     * most one refresh outstanding.
     */
    private final ExecutorService commands = Executors.newFixedThreadPool(3);
    private final ExecutorService reads = Executors.newSingleThreadExecutor();
    final Set<Runnable> listeners = new HashSet<>();
    final Map<String, JSONObject> states = new HashMap<>();
    /**
     * Time in milliseconds when each entity's state was last stored; fresh compares against it.
     */
    private final Map<String, Long> observed = new HashMap<>();
    /**
     * Entities with a command in flight; busy and hasPending read it, and refresh won't overwrite
     * message while it is non-empty.
     */
    private final Set<String> pending = new HashSet<>();
    /**
     * Per-entity progress text shown by status instead of the state label while busy.
     */
    private final Map<String, String> notices = new HashMap<>();
    /**
     * Incremented on every settings change; work captures the value at start and its results are
     * ignored if it has changed.
     */
    private volatile int generation;
    private boolean refreshing;
    String message = "Status ikke hentet";
    /** The initial, import or last refresh error text, which a successful refresh replaces. */
    private String replaceable = message;

    static synchronized Controller get(Context context) {
        if (instance == null) {
            instance = new Controller(context.getApplicationContext());
        }
        return instance;
    }

    Controller(Context context) {
        this.context = context;
    }

    boolean hasPending() { return !pending.isEmpty(); }

    /**
     * Drops all cached states and timestamps, so every light and alarm becomes disabled until a
     * new refresh.
     */
    void settingsChanged() {
        generation++;
        states.clear();
        observed.clear();
        notices.clear();
        message = replaceable = "Opsætning importeret · status ikke hentet";
        notifyUi();
    }

    void notifyUi() {
        // Iterates over a copy so a listener may add or remove listeners while being called.
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    private JSONObject config() {
        try {
            return Settings.load(context);
        } catch (Exception error) {
            message = HaClient.error(error);
            notifyUi();
            return null;
        }
    }

    JSONObject state(Device device) {
        return states.getOrDefault(device.entity, new JSONObject());
    }

    boolean busy(Device device) {
        return pending.contains(device.entity);
    }

    /**
     * Garages only need a valid cover id and no running command, since a pulse does not depend on
     * state; others need state under 15 seconds old and a non-empty service.
     */
    boolean enabled(Device device) {
        if (busy(device)) return false;
        if (Device.GARAGE.equals(device.type)) {
            return ActionPolicy.canPulse(device.entity, false);
        }
        return fresh(device) && !ActionPolicy.service(device, state(device)).isEmpty();
    }

    private boolean fresh(Device device) {
        return System.currentTimeMillis() - observed.getOrDefault(device.entity, 0L) <= 15000;
    }

    String actionName(Device device) {
        return ActionPolicy.actionName(device, state(device));
    }

    String status(Device device) {
        if (busy(device)) return notices.getOrDefault(device.entity, "Arbejder…");
        JSONObject state = state(device);
        if (!state.has("state")) return "Status ukendt";
        JSONObject attributes = state.optJSONObject("attributes");
        String text = Device.GARAGE.equals(device.type)
                ? ActionPolicy.coverLabel(state.optString("state"),
                        attributes == null ? -1 : attributes.optInt("current_position", -1))
                : ActionPolicy.label(state.optString("state"));
        return text + (fresh(device) ? " · HA" : " (forældet)");
    }

    /**
     * Loads config, skips when nothing is configured, then fetches all states in one call on the
     * read thread. Devices missing from the response are published as unavailable so stale entries
     * are not left in place.
     */
    void refresh() {
        if (refreshing) return;
        final JSONObject config = config();
        if (config == null) return;
        final List<Device> devices;
        try {
            devices = Devices.read(config);
        } catch (Exception error) {
            message = HaClient.error(error);
            notifyUi();
            return;
        }
        if (devices.isEmpty()) return;
        final int gen = generation;
        refreshing = true;
        reads.execute(() -> {
            String error = null;
            try {
                JSONArray states = new HaClient(config).states();
                Map<String, JSONObject> byId = new HashMap<>();
                for (int i = 0; i < states.length(); i++) {
                    JSONObject state = states.getJSONObject(i);
                    byId.put(state.optString("entity_id"), state);
                }
                for (Device device : devices) {
                    publish(device.entity, byId.getOrDefault(device.entity,
                            new JSONObject().put("state", "unavailable")), gen);
                }
            } catch (Exception exception) {
                error = HaClient.error(exception);
            }
            String finalError = error;
            main.post(() -> {
                refreshing = false;
                // A running command's message wins. Only the initial text, the import text or an
                // error is replaced, so a finished command's result stays shown.
                if (gen == generation && pending.isEmpty()
                        && (finalError != null
                        || message.equals(replaceable))) {
                    message = replaceable = finalError == null ? "Status hentet fra HA" : finalError;
                }
                notifyUi();
            });
        });
    }

    /**
     * Re-reading the devices from saved settings means a button built before a change is rejected
     * unless entity, type and arm mode still match.
     */
    void command(Device device) {
        if (busy(device)) return;
        JSONObject config = config();
        if (config == null) return;
        try {
            boolean ok = false;
            for (Device current : Devices.read(config)) {
                if (device.sameAction(current)) ok = true;
            }
            if (!ok) throw new IllegalArgumentException("Enheden er ændret. Vælg den igen.");
        } catch (Exception exception) {
            message = HaClient.error(exception);
            notifyUi();
            return;
        }
        if (!enabled(device)) {
            message = "Handlingen kræver frisk, styrbar HA-status. Hent status igen.";
            notifyUi();
            refresh();
            return;
        }
        final String service = ActionPolicy.service(device, state(device));
        // The entity is marked pending before the worker starts so a second tap returns at the
        // busy check.
        pending.add(device.entity);
        notices.put(device.entity, "Sender kommando…");
        message = device.name + ": sender…";
        notifyUi();
        final int gen = generation;
        commands.execute(() -> {
            String result;
            try {
                HaClient client = new HaClient(config);
                // For lights and alarms the state is read again just before sending; if the chosen
                // service no longer matches, for example the light was switched elsewhere, nothing
                // is sent.
                if (!Device.GARAGE.equals(device.type)) {
                    JSONObject state = client.state(device.entity);
                    publish(device.entity, state, gen);
                    if (!service.equals(ActionPolicy.service(device, state))) {
                        throw new IllegalArgumentException(
                                "Status er ændret. Kommandoen blev ikke sendt; vælg handlingen igen.");
                    }
                }
                client.send(device, service);
                if (Device.GARAGE.equals(device.type)) {
                    result = "Impuls sendt til HA · bevægelse ikke bekræftet";
                } else {
                    main.post(() -> {
                        notices.put(device.entity, "Sendt · afventer HA-status");
                        message = device.name + ": sendt · afventer HA-status";
                        notifyUi();
                    });
                    // Polls every 1.5 seconds until the state equals target(service), for up to 45
                    // seconds for alarms and 30 seconds for lights; e.g. light/turn_on is
                    // confirmed once state reads on. A failing read ends the loop through the
                    // catch.
                    long deadline = System.currentTimeMillis() + (Device.ALARM.equals(device.type)
                            ? 45000 : 30000);
                    boolean confirmed;
                    do {
                        JSONObject fresh = client.state(device.entity);
                        publish(device.entity, fresh, gen);
                        confirmed = ActionPolicy.target(service)
                                .equals(fresh.optString("state"));
                        if (!confirmed) Thread.sleep(1500);
                    } while (!confirmed && System.currentTimeMillis() < deadline);
                    result = confirmed ? "Måltilstand bekræftet af HA"
                            : "Kommando sendt · måltilstand ikke bekræftet";
                }
            } catch (Exception exception) {
                result = "Resultat ikke bekræftet. " + HaClient.error(exception);
            }
            String finalResult = result;
            // After the command, message holds its result, which no longer equals replaceable, so
            // the following refresh replaces it only if the refresh fails.
            main.post(() -> {
                pending.remove(device.entity);
                notices.remove(device.entity);
                message = device.name + ": " + finalResult;
                notifyUi();
                refresh();
            });
        });
    }

    /**
     * Each state is stored on the main looper with the current time, and dropped when settings
     * changed since the work began.
     */
    private void publish(String entity, JSONObject state, int gen) {
        main.post(() -> {
            if (gen != generation) return;
            states.put(entity, state);
            observed.put(entity, System.currentTimeMillis());
            notifyUi();
        });
    }
}
