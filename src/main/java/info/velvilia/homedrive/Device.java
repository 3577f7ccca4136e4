/*
 * Holds one validated device entry: the constructor trims the entity and name and rejects a type,
 * entity id, name or arm mode that doesn't fit, so every Device that exists has passed these
 * checks. fromJson and json convert to and from the settings form.
 */
package info.velvilia.homedrive;

import org.json.JSONException;
import org.json.JSONObject;

final class Device {
    static final String GARAGE = "garage";
    static final String LIGHT = "light";
    static final String ALARM = "alarm";

    final String type;
    final String entity;
    final String name;
    final String armMode;

    Device(String type, String entity, String name, String armMode) {
        this.type = type;
        this.entity = entity.trim();
        this.name = name.trim();
        this.armMode = armMode;
        String domain = GARAGE.equals(type) ? "cover"
                : (LIGHT.equals(type) ? "light"
                : (ALARM.equals(type) ? "alarm_control_panel" : "invalid"));
        if (domain.equals("invalid") || !this.entity.matches(domain + "\\.[a-z0-9_]+")) {
            throw new IllegalArgumentException(
                    "Entity-id passer ikke til den valgte enhedstype.");
        }
        if (this.name.isEmpty() || this.name.length() > 40) {
            throw new IllegalArgumentException("Navnet skal være 1–40 tegn.");
        }
        // Arm mode is checked only for alarms; other types keep whatever value they were given,
        // which is away when built by fromJson without one.
        if (ALARM.equals(type) && !armMode.equals("away")
                && !armMode.equals("home") && !armMode.equals("night")) {
            throw new IllegalArgumentException("Ukendt alarmtilstand.");
        }
    }

    /**
     * Returns an empty string for an entity outside the three supported domains.
     */
    static String typeFor(String entity) {
        return entity.startsWith("cover.") ? GARAGE
                : (entity.startsWith("light.") ? LIGHT
                : (entity.startsWith("alarm_control_panel.") ? ALARM : ""));
    }

    static Device fromJson(JSONObject value) {
        return new Device(value.optString("type"), value.optString("entity"),
                value.optString("name"), value.optString("armMode", "away"));
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("type", type).put("entity", entity)
                .put("name", name).put("armMode", armMode);
    }

    String typeName() {
        return GARAGE.equals(type) ? "Garage · impuls"
                : (LIGHT.equals(type) ? "Lampe · tænd/sluk" : "Alarm · til/fra");
    }

    /**
     * Name is left out, so renaming a device keeps commands from an older list valid.
     */
    boolean sameAction(Device other) {
        return entity.equals(other.entity) && type.equals(other.type)
                && armMode.equals(other.armMode);
    }

}
