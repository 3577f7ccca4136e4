/*
 * Translates Home Assistant entity state JSON into the service to call, the state that confirms
 * it, and Danish button and status texts for the three device types. service is the core: an empty
 * string means no action is allowed, and both actionName and target are derived from its result.
 * Controller uses these to enable buttons, pick the command and recognise when polling has reached
 * the goal.
 */
package info.velvilia.homedrive;

import org.json.JSONObject;

final class ActionPolicy {
    /**
     * Only a pulse on a cover entity id whose object part is lowercase letters, digits or
     * underscores is allowed, and never while a command for it is running.
     */
    static boolean canPulse(String entity, boolean busy) {
        return !busy && entity.matches("cover\\.[a-z0-9_]+");
    }

    static boolean canLight(String state) {
        return "off".equals(state) || "on".equals(state);
    }

    /**
     * Garage always gets open_cover whatever its state; lights toggle on the current on/off state;
     * alarms need attributes with nonzero supported_features, then arm from disarmed or disarm
     * from an active state, and return empty when a code would be required. Example:
     * supported_features 3 with armMode night gives bit 4, 3 & 4 is 0, so no arm service.
     */
    static String service(Device device, JSONObject state) {
        if (Device.GARAGE.equals(device.type)) return "cover/open_cover";
        String current = state.optString("state");
        if (Device.LIGHT.equals(device.type)) {
            if ("off".equals(current)) return "light/turn_on";
            if ("on".equals(current)) return "light/turn_off";
            return "";
        }
        JSONObject attributes = state.optJSONObject("attributes");
        if (attributes == null || attributes.optInt("supported_features") == 0) return "";
        if ("disarmed".equals(current)) {
            if (attributes.optBoolean("code_arm_required", false)) return "";
            // Feature bits for the arm modes: home 1, away 2, night 4.
            int bit = device.armMode.equals("home") ? 1 : device.armMode.equals("night") ? 4 : 2;
            return (attributes.optInt("supported_features") & bit) != 0
                    ? "alarm_control_panel/alarm_arm_" + device.armMode : "";
        }
        if (attributes.optBoolean("code_disarm_required", false)) return "";
        return switch (current) {
            case "arming", "pending", "triggered", "armed_home", "armed_away", "armed_night",
                    "armed_vacation", "armed_custom_bypass" -> "alarm_control_panel/alarm_disarm";
            default -> "";
        };
    }

    /**
     * Maps a service to the state that confirms it, e.g. alarm_control_panel/alarm_arm_home to
     * armed_home by taking the text after the last underscore; open_cover and unknown services
     * give an empty target.
     */
    static String target(String service) {
        if (service.equals("light/turn_on")) return "on";
        if (service.equals("light/turn_off")) return "off";
        if (service.equals("alarm_control_panel/alarm_disarm")) return "disarmed";
        return service.startsWith("alarm_control_panel/alarm_arm_")
                ? "armed_" + service.substring(service.lastIndexOf('_') + 1) : "";
    }

    /**
     * For alarms the label follows service: a disarm or arm service names the action, zero
     * supported_features marks a status-only panel, and every other case, including missing
     * attributes or a required code, shows the waiting text.
     */
    static String actionName(Device device, JSONObject state) {
        if (Device.GARAGE.equals(device.type)) return "Send impuls";
        if (Device.LIGHT.equals(device.type)) {
            if ("on".equals(state.optString("state"))) return "Sluk";
            if ("off".equals(state.optString("state"))) return "Tænd";
            return "Afventer status";
        }
        String service = service(device, state);
        if (service.endsWith("alarm_disarm")) return "Frakobl";
        if (service.contains("alarm_arm_")) return "Tilkobl";
        JSONObject attributes = state.optJSONObject("attributes");
        if (attributes != null && attributes.optInt("supported_features") == 0) return "Kun status";
        return "Afventer styrbar status";
    }

    static void validateService(Device device, String service) {
        boolean ok = (Device.GARAGE.equals(device.type) && service.equals("cover/open_cover"))
                || (Device.LIGHT.equals(device.type) && (service.equals("light/turn_on") || service.equals("light/turn_off")))
                || (Device.ALARM.equals(device.type) && (service.equals("alarm_control_panel/alarm_disarm")
                || service.equals("alarm_control_panel/alarm_arm_" + device.armMode)));
        if (!ok) throw new IllegalArgumentException("Handlingen passer ikke til entity-id og enhedstype.");
    }

    /**
     * A position strictly between 0 and 100 on a cover that is not moving is shown as between end
     * stops; position -1, which Controller passes when attributes are missing, falls through to
     * the plain label. Example: open at 40 gives Mellem endestop, opening at 40 gives Åbner.
     */
    static String coverLabel(String state, int position) {
        if ("unknown".equals(state) || "unavailable".equals(state)) return label(state);
        if (position > 0 && position < 100 && !"opening".equals(state) && !"closing".equals(state)) return "Mellem endestop";
        return label(state);
    }

    static String label(String state) {
        return switch (state) {
            case "on" -> "Tændt";
            case "off" -> "Slukket";
            case "open" -> "Åben";
            case "closed" -> "Lukket";
            case "opening" -> "Åbner";
            case "closing" -> "Lukker";
            case "disarmed" -> "Frakoblet";
            case "arming" -> "Tilkobler";
            case "disarming" -> "Frakobler";
            case "pending" -> "Indgangsforsinkelse";
            case "triggered" -> "Alarm udløst";
            case "armed_home" -> "Tilkoblet · hjemme";
            case "armed_away" -> "Tilkoblet · ude";
            case "armed_night" -> "Tilkoblet · nat";
            case "armed_vacation", "armed_custom_bypass" -> "Tilkoblet";
            default -> "Ukendt / utilgængelig";
        };
    }
}
