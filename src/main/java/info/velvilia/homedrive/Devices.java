/*
 * Reads, normalises and reorders the device list kept in settings. read accepts either the devices
 * array or the legacy single garage and light keys, and write always stores a devices array and
 * deletes the legacy keys, so a read followed by a write migrates old settings.
 */
package info.velvilia.homedrive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Devices {
    static List<Device> read(JSONObject settings) throws JSONException {
        ArrayList<Device> devices = new ArrayList<>();
        if (settings.has("devices")) {
            JSONArray array = settings.getJSONArray("devices");
            for (int i = 0; i < array.length(); i++) {
                addUnique(devices, Device.fromJson(array.getJSONObject(i)));
            }
            return devices;
        }
        // Legacy order is garage then light unless lightFirst is set; a missing or empty name gets
        // a default, and two legacy garage names are replaced.
        String[] legacy = settings.optBoolean("lightFirst")
                ? new String[] {Device.LIGHT, Device.GARAGE}
                : new String[] {Device.GARAGE, Device.LIGHT};
        for (String type : legacy) {
            String entity = settings.optString(type);
            if (entity.isEmpty()) continue;
            String name = settings.optString(type + "Name",
                    type.equals(Device.GARAGE) ? "Garage · impuls" : "Tænd lys");
            if (name.isEmpty()) name = type.equals(Device.GARAGE) ? "Garage · impuls" : "Tænd lys";
            if (type.equals(Device.GARAGE)
                    && (name.equals("Åbn garage") || name.equals("Garage · status"))) {
                name = "Garage · impuls";
            }
            addUnique(devices, new Device(type, entity, name, "away"));
        }
        return devices;
    }

    /**
     * Entity ids must be unique; a duplicate throws rather than being skipped.
     */
    static void addUnique(List<Device> devices, Device device) {
        for (Device existing : devices) {
            if (existing.entity.equals(device.entity)) {
                throw new IllegalArgumentException("Denne entity findes allerede på listen.");
            }
        }
        devices.add(device);
    }

    static void write(JSONObject settings, List<Device> devices) throws JSONException {
        JSONArray array = new JSONArray();
        Set<String> entities = new HashSet<>();
        for (Device device : devices) {
            // Set.add returns false for a repeat, catching duplicates a caller added without
            // addUnique.
            if (!entities.add(device.entity)) {
                throw new IllegalArgumentException("Samme entity må kun optræde én gang.");
            }
            array.put(device.json());
        }
        settings.put("devices", array);
        for (String key : new String[] {
                "garage", "light", "garageName", "lightName", "lightFirst", "garageReviewed"
        }) {
            settings.remove(key);
        }
    }

    /**
     * Returns a new list and leaves the input untouched; an out-of-range index gives an unchanged
     * copy. Example: [A, B, C] with from 0 and to 2 gives [B, C, A].
     */
    static List<Device> moved(List<Device> devices, int from, int to) {
        List<Device> next = new ArrayList<>(devices);
        if (from >= 0 && from < devices.size() && to >= 0 && to < devices.size()) {
            Device item = next.remove(from);
            next.add(to, item);
        }
        return next;
    }
}
