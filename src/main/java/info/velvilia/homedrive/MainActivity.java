/*
 * Builds the whole settings screen in code: credential fields, connection-test buttons, the
 * ordered device list with per-device actions, a backup section and a download link. Edits go
 * through save(), which copies the config, overlays the trimmed field text and the device list,
 * and stores the copy before adopting it. Network and file jobs run on one worker thread and post
 * results back with runOnUiThread. The taskRunning flag and the disabled connection buttons keep a
 * test, export or import from starting while another is running. While the activity is started, a
 * 10-second poll and a controller listener keep the device cards and the status line current.
 */
package info.velvilia.homedrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Request codes that let onActivityResult tell the create-document result (export) from the
   * open-document result (import); it ignores any other code.
   */
  private static final int EXPORT_BACKUP = 41, IMPORT_BACKUP = 42;
  private Controller controller;
  private LinearLayout layout, deviceList;
  /**
   * Only the three connection buttons are collected here, so only they are disabled during a
   * background job; device and backup buttons stay clickable.
   */
  private final List<Button> connectionButtons = new ArrayList<>();
  private TextView status, connectionStatus;
  private JSONObject config;
  /**
   * Maps each config key to its input. save() writes every entry back under the same key, and
   * confirmImport refills them from an imported config; only field() adds entries.
   */
  private final Map<String, EditText> fields = new HashMap<>();
  /**
   * Replaced by a new list on every edit rather than changed in place, so a failed save can
   * restore the previous list reference.
   */
  private List<Device> devices = new ArrayList<>();
  /**
   * Set on the UI thread before work is handed to the worker and cleared on the UI thread
   * afterwards, so a second test, export or import is refused in the meantime.
   */
  private boolean taskRunning;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Reposts itself every 10 000 ms on the main looper. The refresh only runs when all four
   * credentials are present, but the cards are redrawn every time so busy and status labels keep
   * up.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (ready()) controller.refresh();
      renderDevices(); handler.postDelayed(this, 10_000);
    }
  };
  /**
   * One thread, so queued jobs run strictly one after another; shutdownNow in onDestroy interrupts
   * the running one, and the posted UI callbacks check isDestroyed.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Registered with the controller between onStart and onStop; it copies the controller's message
   * into the status line and rebuilds the device cards.
   */
  private final Runnable listener = () -> {
    if (status != null) status.setText(controller.message);
    renderDevices();
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE keeps the window, which shows tokens, out of screenshots and the recent-apps
    // preview.
    getWindow().setFlags(
      WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE
    );
    controller = Controller.get(this);
    // If the stored settings cannot be loaded, the screen starts from an empty config so every
    // field renders blank; the next successful save overwrites what is stored.
    try { config = Settings.load(this); }
    catch (Exception e) {
      config = new JSONObject();
      new AlertDialog.Builder(this)
          .setMessage("Opsætningen kunne ikke dekrypteres. Indtast den igen.")
          .setPositiveButton("OK", null)
          .show();
    }
    // A failed device read keeps the empty list and only shows a toast, so the rest of the screen
    // still builds.
    try { devices = Devices.read(config); }
    catch (Exception e) { Toast.makeText(this, HaClient.error(e), Toast.LENGTH_LONG).show(); }

    ScrollView scroll = new ScrollView(this);
    layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
    // 20 dp converted to pixels; at density 2.0 this is 40 px on each side.
    int pad = (int) (20 * getResources().getDisplayMetrics().density);
    layout.setPadding(pad, pad, pad, pad); scroll.addView(layout); setContentView(scroll);
    // Pad the scroll view by the system window insets so content stays clear of system bars.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(
        insets.getSystemWindowInsetLeft(),
        insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(),
        insets.getSystemWindowInsetBottom()
      );
      return insets;
    });

    // text, field and button each append to layout, so the order of these calls is the order on
    // screen.
    text("HomeDrive", 30); text("Dine enheder på telefonen og i bilen · 0.3.0", 16);
    field("url", "HTTPS-adresse til Home Assistant", false);
    field("clientId", "Cloudflare Client ID", true);
    field("clientSecret", "Cloudflare Client Secret", true);
    field("haToken", "Home Assistant-token", true);
    button("Gem opsætning", () -> save());
    connectionStatus = text("Ingen forbindelsestest kørt endnu.", 16);
    connectionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // task() calls save() first, so the client is built from the config that was just validated
    // and stored. The lambda runs on the worker thread.
    connectionButtons.add(button("Test forbindelse", () -> task("Test forbindelse", true, () -> {
      new HaClient(config).test(); return "Forbindelsen til HA virker.";
    })));
    connectionButtons.add(button("Test Access med og uden service-token", () -> task("Test Access", true, () -> new HaClient(config).testAccess())));
    // Keeps only states whose entity_id gets a non-empty type from Device.typeFor. The picker is
    // posted to the UI thread from inside the job. show is false, so no result dialog opens on top
    // of the picker.
    connectionButtons.add(button("Hent enheder fra HA", () -> task("Hent enheder", false, () -> {
      JSONArray states = new HaClient(config).states();
      List<JSONObject> result = new ArrayList<>();
      for (int i = 0; i < states.length(); i++) {
        JSONObject device = states.getJSONObject(i);
        if (!Device.typeFor(device.optString("entity_id")).isEmpty()) result.add(device);
      }
      runOnUiThread(() -> choose(result));
      return "Hentet " + result.size() + " garage-, lampe- og alarmenheder. Brug søgefeltet i listen.";
    })));
    text("Mine enheder", 22);
    text("Samme rækkefølge bruges på telefonen og i bilen. Flyt med pilene, eller redigér navn, type og entity-id.", 14);
    text("Garage sender én impuls. Lamper kan tændes og slukkes. Alarm skifter mellem fuld tilkobling og frakobling ud fra frisk HA-status.", 14);
    button("Tilføj manuelt", () -> editDevice(-1, null));
    // The refresh runs only if the full, validated save succeeds.
    button("Hent aktuel status", () -> { if (save()) controller.refresh(); });
    // renderDevices returns early until this container exists, so the poll and the listener cannot
    // draw cards before it is added.
    deviceList = new LinearLayout(this); deviceList.setOrientation(LinearLayout.VERTICAL);
    layout.addView(deviceList); renderDevices();
    TextView stateHeading = text("Generel status", 22);
    // 28 dp of top space separates the section; the heading flag lets screen readers jump to it.
    stateHeading.setPadding(0, (int) (28 * getResources().getDisplayMetrics().density), 0, 8);
    stateHeading.setAccessibilityHeading(true);
    status = text(controller.message, 16);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    text("Backup af opsætning", 22);
    text(
      "JSON-filen indeholder hele opsætningen, inklusive tokens i klartekst. " +
      "Gem den et sikkert sted og slet den, når overførslen er afsluttet.",
      14
    );
    button("Eksportér opsætning som JSON", this::exportBackup);
    button("Importér opsætning fra JSON", this::importBackup);
    text("Opdateringer", 22);
    // This input is added after the credential fields but still goes into fields, so save() stores
    // it along with everything else.
    field("downloadUrl", "Valgfri HTTPS-downloadside / Play-testlink", false);
    button("Åbn downloadside", () -> {
      // save() also validates the URL and credentials, so the link opens only when the whole setup
      // is valid.
      if (!save()) return;
      try {
        Uri uri = Uri.parse(config.optString("downloadUrl"));
        // Only https URIs with a host are opened. A bad link, a parse error or a missing app to
        // handle the intent all end in the catch and show the hint.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null) throw new IllegalArgumentException();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (Exception e) { status.setText("Indtast et gyldigt HTTPS-link til downloads."); }
    });
    text(
      "Til bilen: installér via Play Internal App Sharing / intern test. " +
      "En almindelig APK-download garanterer ikke adgang i Android Auto.",
      14
    );
  }

  /**
   * Posting poll at once gives an immediate refresh on start; onStop removes both the listener and
   * the pending poll, so nothing runs while the activity is hidden.
   */
  @Override protected void onStart() { super.onStart(); controller.listeners.add(listener); handler.post(poll); }
  @Override protected void onStop() { controller.listeners.remove(listener); handler.removeCallbacks(poll); super.onStop(); }
  @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

  private TextView text(String value, int size) {
    TextView view = new TextView(this);
    // The padding is in raw pixels, not dp.
    view.setText(value); view.setTextSize(size); view.setPadding(0, 14, 0, 8);
    layout.addView(view); return view;
  }

  /**
   * secret picks the masked password variation, otherwise the URI variation, each combined with
   * TYPE_CLASS_TEXT. The initial text comes from config under the same key that save() writes.
   */
  private void field(String name, String label, boolean secret) {
    text(label, 14);
    EditText input = new EditText(this); input.setSingleLine();
    input.setText(config.optString(name));
    // Keep the values out of saved instance state and autofill.
    input.setSaveEnabled(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    input.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI) | InputType.TYPE_CLASS_TEXT);
    fields.put(name, input); layout.addView(input);
  }
  private Button button(String label, Runnable action) {
    Button button = new Button(this); button.setText(label);
    button.setOnClickListener(view -> action.run()); layout.addView(button);
    return button;
  }
  /**
   * The validating form, used by buttons and tasks. save(false) is used for device edits and
   * export, so devices can be stored before the credentials are complete.
   */
  private boolean save() { return save(true); }

  // Devices are written into the same settings document as the credentials.
  private boolean save(boolean announce) {
    try {
      // A deep copy made by round-tripping through a string. A failure anywhere below leaves
      // config untouched; it is replaced only after Settings.save returns.
      JSONObject next = new JSONObject(config.toString());
      for (Map.Entry<String, EditText> entry : fields.entrySet()) {
        // Each value is trimmed, so " abc " is stored as "abc".
        next.put(entry.getKey(), entry.getValue().getText().toString().trim());
      }
      if (announce) {
        // An exception from the URL check or from the empty-credential loop jumps straight to the
        // catch, so nothing is written.
        HaClient.validateUrl(next.optString("url"));
        for (String key : new String[]{"clientId", "clientSecret", "haToken"}) {
          if (next.optString(key).isEmpty()) throw new IllegalArgumentException("Udfyld alle tre adgangsoplysninger.");
        }
      }
      Devices.write(next, devices);
      Settings.save(this, next); config = next;
      if (status != null) status.setText("Gemt på telefonen."); return true;
    } catch (Exception e) {
      // The same message goes to both status lines and a toast. Returning false lets callers keep
      // or restore their previous state.
      String message = HaClient.error(e);
      if (status != null) status.setText(message);
      if (connectionStatus != null) connectionStatus.setText(message);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return false;
    }
  }

  /**
   * Work run on the worker thread; the string it returns becomes the message shown.
   */
  interface Task { String run() throws Exception; }

  private void task(String label, boolean show, Task work) {
    // The call returns silently while a job is running. A failed save has already reported its own
    // error.
    if (taskRunning || !save()) return;
    taskRunning = true;
    connectionStatus.setText(label + " · arbejder…");
    for (Button button : connectionButtons) button.setEnabled(false);
    worker.execute(() -> {
      String message;
      // Every exception becomes a message, so the UI block below always runs and re-enables the
      // buttons.
      try { message = work.run(); } catch (Exception e) { message = HaClient.error(e); }
      String result = message;
      runOnUiThread(() -> {
        // If the activity was destroyed meanwhile, the result is dropped and no views are touched.
        if (isDestroyed()) return;
        taskRunning = false;
        for (Button button : connectionButtons) button.setEnabled(true);
        connectionStatus.setText(result); status.setText(result);
        if (show) new AlertDialog.Builder(this).setTitle(label).setMessage(result).setPositiveButton("OK", null).show();
      });
    });
  }

  // Friendly name from the HA attributes, falling back to the entity id.
  private static String deviceName(JSONObject source) {
    JSONObject attributes = source.optJSONObject("attributes");
    if (attributes == null) return source.optString("entity_id");
    return attributes.optString("friendly_name", source.optString("entity_id"));
  }

  /**
   * Posted from the worker job, so the activity may already be gone when it runs.
   */
  private void choose(List<JSONObject> found) {
    if (isDestroyed()) return;
    // Sorts in place, case-insensitively by display name, so the filtered rows keep a stable
    // alphabetical order.
    found.sort(Comparator.comparing(object -> deviceName(object).toLowerCase(Locale.ROOT)));
    LinearLayout picker = new LinearLayout(this);
    picker.setOrientation(LinearLayout.VERTICAL);
    int pad = (int) (16 * getResources().getDisplayMetrics().density);
    picker.setPadding(pad, 0, pad, 0);
    EditText filter = new EditText(this); filter.setSingleLine();
    filter.setHint("Søg navn eller entity-id, fx garage");
    filter.setInputType(InputType.TYPE_CLASS_TEXT); filter.setSaveEnabled(false); picker.addView(filter);
    Spinner type = new Spinner(this); type.setAdapter(new ArrayAdapter<>(this,
      android.R.layout.simple_spinner_dropdown_item,
      new String[]{"Alle typer", "Garage / port", "Lampe", "Alarm"}));
    picker.addView(type);
    TextView count = new TextView(this); count.setPadding(0, pad / 2, 0, pad / 2);
    picker.addView(count);
    ListView listView = new ListView(this); listView.setFastScrollEnabled(true);
    picker.addView(listView, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    TextView empty = new TextView(this); empty.setText("Ingen match. Prøv et andet navn eller vælg Alle.");
    picker.addView(empty); listView.setEmptyView(empty);
    // Kept parallel to the adapter: row i shows visible.get(i), which is how a clicked position is
    // mapped back to its HA object.
    List<JSONObject> visible = new ArrayList<>();
    ArrayAdapter<String> displayed = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
    listView.setAdapter(displayed);
    // Rebuilds both lists from found. Type positions 1–3 keep only the cover., light. and
    // alarm_control_panel. prefixes, and 0 keeps all. The needle is then matched against "name id"
    // in lowercase, so an empty needle matches everything and "garage" matches "Garage door
    // cover.garage_door".
    Runnable update = () -> {
      String needle = filter.getText().toString().trim().toLowerCase(Locale.ROOT);
      visible.clear(); displayed.clear();
      for (JSONObject device : found) {
        String id = device.optString("entity_id");
        if (type.getSelectedItemPosition() == 1 && !id.startsWith("cover.")) continue;
        if (type.getSelectedItemPosition() == 2 && !id.startsWith("light.")) continue;
        if (type.getSelectedItemPosition() == 3 && !id.startsWith("alarm_control_panel.")) continue;
        if (!(deviceName(device) + " " + id).toLowerCase(Locale.ROOT).contains(needle)) continue;
        visible.add(device);
        // Alarm panels without supported features can only show status.
        boolean diagnostic = id.startsWith("alarm_control_panel.")
          && (device.optJSONObject("attributes") == null
          || device.optJSONObject("attributes").optInt("supported_features") == 0);
        displayed.add(deviceName(device) + "\n" + id + " · "
          + ActionPolicy.label(device.optString("state"))
          + (diagnostic ? " · kun status" : ""));
      }
      displayed.notifyDataSetChanged();
      // Reports filtered against total, for example "Viser 3 af 40" after typing a filter.
      count.setText("Viser " + visible.size() + " af " + found.size() + " enheder · rul for flere");
    };
    filter.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int before, int count) {}
      // The list is filtered again on every text change.
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) { update.run(); }
      @Override public void afterTextChanged(Editable value) {}
    });
    type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { update.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle("Tilføj enhed fra HA").setView(picker).setNegativeButton("Luk", null).create();
    // Opens the editor pre-filled from the chosen HA object and closes the picker; a later save in
    // the editor is what adds the device.
    listView.setOnItemClickListener((parent, view, position, id) -> {
      editDevice(-1, visible.get(position)); dialog.dismiss();
    });
    // Filled once before showing, so the list is populated without any user input.
    update.run();
    dialog.setOnShowListener(ignored -> {
      Rect usable = new Rect();
      // The frame visible to the activity window, excluding the system bars, is the basis for the
      // dialog height.
      getWindow().getDecorView().getWindowVisibleDisplayFrame(usable);
      // The fixed height, for example 0.85 × 2000 px = 1700 px, gives the weighted list room;
      // ADJUST_RESIZE keeps it usable with the keyboard open.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (usable.height() * 0.85));
      // STATE_ALWAYS_HIDDEN keeps the keyboard closed when the dialog opens, so the list is
      // visible until the filter is tapped.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    });
    dialog.show();
  }

  /**
   * Checks the saved config, not the field text, and only for non-empty values. It gates refreshes
   * and device action buttons.
   */
  private boolean ready() {
    for (String key : new String[]{"url", "clientId", "clientSecret", "haToken"}) if (config.optString(key).isEmpty()) return false;
    return true;
  }

  // Applies a new device list, restoring the previous one if saving fails.
  private void commitDevices(List<Device> next) {
    List<Device> previous = devices;
    devices = next;
    // save(false) also writes the current field text, so unsaved credential edits are stored
    // together with the device change.
    if (!save(false)) devices = previous;
    renderDevices();
    if (ready()) controller.refresh();
  }

  /**
   * Width 0 with weight 1 shares the row equally among its buttons; clearing both minimum widths
   * lets four of them fit.
   */
  private Button rowButton(LinearLayout row, String label, Runnable action) {
    Button button = new Button(this); button.setText(label);
    button.setMinWidth(0); button.setMinimumWidth(0);
    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    button.setOnClickListener(view -> action.run()); return button;
  }

  /**
   * Rebuilds every card from devices on each call. It is called from the poll, the listener and
   * after every edit, so the cards always reflect the current list and controller state.
   */
  private void renderDevices() {
    if (deviceList == null) return;
    deviceList.removeAllViews();
    if (devices.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText("Ingen enheder endnu. Brug Hent enheder fra HA eller Tilføj manuelt.");
      deviceList.addView(empty);
    }
    for (int index = 0; index < devices.size(); index++) {
      // A per-iteration copy that the click lambdas capture; it is the index at render time.
      int position = index;
      Device device = devices.get(index);
      LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(0, 24, 0, 16); deviceList.addView(card);
      TextView name = new TextView(this); name.setText((index + 1) + ". " + device.name);
      name.setTextSize(21); card.addView(name);
      TextView desc = new TextView(this);
      desc.setText(device.typeName() + "\n" + device.entity + "\n" + controller.status(device));
      desc.setTextSize(14); card.addView(desc);
      Button action = new Button(this);
      action.setText(controller.busy(device) ? "Arbejder…" : controller.actionName(device));
      // The action button needs the controller's approval and non-empty saved credentials.
      action.setEnabled(controller.enabled(device) && ready());
      action.setOnClickListener(view -> controller.command(device)); card.addView(action);
      LinearLayout actions = new LinearLayout(this); card.addView(actions);
      // The arrows are disabled at the ends, so the UI never asks to move past the list; for
      // example, with 3 devices, ↑ on row 1 and ↓ on row 3 are greyed out.
      rowButton(actions, "↑", () -> commitDevices(Devices.moved(devices, position, position - 1))).setEnabled(index > 0);
      rowButton(actions, "↓", () -> commitDevices(Devices.moved(devices, position, position + 1))).setEnabled(index < devices.size() - 1);
      rowButton(actions, "Redigér", () -> editDevice(position, null));
      rowButton(actions, "Fjern", () -> new AlertDialog.Builder(this)
        .setMessage("Fjern " + device.name + " fra HomeDrive?")
        .setNegativeButton("Annuller", null)
        .setPositiveButton("Fjern", (dialog, which) -> {
          // Removes from a copy, so commitDevices can still restore the untouched previous list.
          List<Device> next = new ArrayList<>(devices); next.remove(position); commitDevices(next);
        }).show());
    }
  }

  /**
   * index −1 means add. A non-null source is an HA state object used to pre-fill the form;
   * otherwise an existing device at index is edited.
   */
  private void editDevice(int index, JSONObject source) {
    Device current = index < 0 ? null : devices.get(index);
    LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(24, 8, 24, 8);
    TextView help = new TextView(this);
    help.setText("Vælg type, knapnavn og HA entity-id. Garage er en impuls, lampe er tænd/sluk, alarm er til/fra.");
    form.addView(help);
    Spinner typeSpinner = new Spinner(this);
    typeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
      new String[]{"Garage · impuls", "Lampe · tænd/sluk", "Alarm · til/fra"}));
    form.addView(typeSpinner);
    // Prefill order: the existing device, then the HA object's entity_id, else empty.
    String oldEntity = current != null ? current.entity : source == null ? "" : source.optString("entity_id");
    String oldType = current != null ? current.type : Device.typeFor(oldEntity);
    // "light" maps to position 1 and "alarm" to 2; any other type, including an empty one, shows
    // Garage.
    typeSpinner.setSelection("light".equals(oldType) ? 1 : "alarm".equals(oldType) ? 2 : 0);
    EditText name = new EditText(this); name.setSingleLine(); name.setHint("Knapnavn (1–40 tegn)");
    name.setText(current != null ? current.name : source == null ? "" : deviceName(source));
    form.addView(name);
    EditText entity = new EditText(this); entity.setSingleLine(); entity.setHint("Entity-id");
    entity.setText(oldEntity); form.addView(entity);
    TextView modeLabel = new TextView(this); modeLabel.setText("Alarm: tilkoblingstilstand"); form.addView(modeLabel);
    Spinner mode = new Spinner(this);
    mode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
      new String[]{"Fuld tilkobling · away", "Hjemme · home", "Nat · night"}));
    form.addView(mode);
    // New devices and any mode other than home or night start on away.
    mode.setSelection(current != null && current.armMode.equals("home") ? 1
      : current != null && current.armMode.equals("night") ? 2 : 0);
    // Hides the mode controls unless Alarm is chosen. The selected mode is still read and passed
    // to Device for every type.
    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mode.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
        modeLabel.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
      }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    });
    TextView error = new TextView(this); form.addView(error);
    AlertDialog dialog = new AlertDialog.Builder(this)
      .setTitle(current == null ? "Tilføj enhed" : "Redigér enhed").setView(form)
      .setNegativeButton("Annuller", null).setPositiveButton("Gem", null).create();
    // The positive button is replaced after show, so an error keeps the dialog open and is written
    // into error instead.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        // Spinner positions index the arrays directly: type 0/1/2 becomes garage/light/alarm and
        // mode 0/1/2 becomes away/home/night. Any exception from building or adding the device is
        // shown in the form.
        Device candidate = new Device(
          new String[]{"garage", "light", "alarm"}[typeSpinner.getSelectedItemPosition()],
          entity.getText().toString(), name.getText().toString(),
          new String[]{"away", "home", "night"}[mode.getSelectedItemPosition()]
        );
        List<Device> next = new ArrayList<>(devices);
        // When editing, the old entry is removed first so it does not clash with its own
        // replacement in addUnique.
        if (index >= 0) next.remove(index);
        Devices.addUnique(next, candidate);
        // After addUnique, the last entry is dropped and the candidate is reinserted at the old
        // index, so an edited device keeps its row.
        if (index >= 0) { next.remove(next.size() - 1); next.add(index, candidate); }
        // Same rollback as commitDevices: the old list comes back if the save fails.
        List<Device> previous = devices; devices = next;
        if (!save(false)) { devices = previous; error.setText("Kunne ikke gemme. Se fejlmeddelelsen."); return; }
        dialog.dismiss(); renderDevices(); if (ready()) controller.refresh();
      } catch (Exception e) { error.setText(HaClient.error(e)); }
    }));
    dialog.show();
  }


  // --- JSON backup and import ---
  private void exportBackup() {
    // Refused while a job is running, because the export result reuses the worker, the flag and
    // the buttons.
    if (taskRunning) { Toast.makeText(this, "Vent på den igangværende opgave.", Toast.LENGTH_SHORT).show(); return; }
    new AlertDialog.Builder(this)
      .setTitle("Eksportér hele opsætningen?")
      .setMessage(
        "Filen indeholder Home Assistant-token og Cloudflare Client ID/Secret " +
        "i klartekst samt alle enheder og deres rækkefølge. Alle med filen " +
        "kan bruge adgangsoplysningerne. Vælg et sikkert sted, som bevares ved afinstallation."
      )
      .setNegativeButton("Annuller", null)
      .setPositiveButton("Vælg fil", (dialog, which) -> {
        // Stores the current fields without validation. The worker later reads the stored settings
        // back through Settings.load, so what gets exported is what was saved.
        if (!save(false)) return;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_TITLE, "homedrive-backup.json");
        try { startActivityForResult(request, EXPORT_BACKUP); }
        catch (Exception e) { backupMessage("Ingen filvælger tilgængelig."); }
      }).show();
  }

  private void importBackup() {
    // Also refused while the controller has pending commands, so the config is not replaced
    // underneath them.
    if (taskRunning || controller.hasPending()) {
      backupMessage("Vent til igangværende opgaver og kommandoer er færdige."); return;
    }
    Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    try { startActivityForResult(request, IMPORT_BACKUP); }
    catch (Exception e) { backupMessage("Ingen filvælger tilgængelig."); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Ignores other request codes, a cancelled picker and a result without a URI.
    if ((request != EXPORT_BACKUP && request != IMPORT_BACKUP)
      || result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Set before the job is queued, so the buttons are disabled during the file I/O.
    taskRunning = true; for (Button button : connectionButtons) button.setEnabled(false);
    worker.execute(() -> {
      try {
        if (request == EXPORT_BACKUP) {
          // The backup file holds the Cloudflare/HA secrets in cleartext.
          byte[] bytes = ConfigBackup.encode(Settings.load(this)).getBytes(StandardCharsets.UTF_8);
          // Mode "wt" truncates the target, so a shorter backup leaves no old bytes at the end.
          try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
            // A null stream is turned into an exception so it reaches the failure message.
            if (stream == null) throw new IOException();
            stream.write(bytes);
          }
          runOnUiThread(() -> backupMessage("JSON-backup gemt. Den indeholder tokens i klartekst; beskyt filen."));
        } else {
          final JSONObject imported;
          try (InputStream stream = getContentResolver().openInputStream(uri)) {
            imported = ConfigBackup.read(stream);
          }
          // Nothing is stored yet; the imported config is applied only after the user confirms.
          runOnUiThread(() -> {
            if (!isDestroyed()) confirmImport(imported);
          });
        }
      } catch (Exception e) {
        runOnUiThread(() -> backupMessage(request == EXPORT_BACKUP
          ? "Kunne ikke gemme backup. En eventuel delvis fil skal slettes før nyt forsøg."
          : "Kunne ikke importere. Vælg en gyldig HomeDrive JSON-backup på højst 1 MB. Opsætningen er ikke ændret."));
      } finally {
        // Runs on both success and failure, and is posted after the message, so the flag and
        // buttons are restored last.
        runOnUiThread(() -> {
          taskRunning = false;
          for (Button button : connectionButtons) button.setEnabled(true);
        });
      }
    });
  }

  /**
   * Shows the URL and device count before replacing anything. The guard is checked again on
   * confirm because a job or command may have started while the dialog was open.
   */
  private void confirmImport(JSONObject imported) {
    new AlertDialog.Builder(this)
      .setTitle("Erstat hele opsætningen?")
      .setMessage(
        "HA-adresse: " + imported.optString("url") +
        "\nEnheder: " + imported.optJSONArray("devices").length() +
        "\n\nAdgangsoplysninger, enheder og rækkefølge erstatter den " +
        "nuværende opsætning. Importen sender ingen enhedskommandoer."
      )
      .setNegativeButton("Annuller", null)
      .setPositiveButton("Importér", (dialog, which) -> {
        if (taskRunning || controller.hasPending()) {
          backupMessage("Vent til igangværende opgaver og kommandoer er færdige, og importér igen.");
          return;
        }
        try {
          // The imported config is stored before config, devices and fields change, so a failed
          // store leaves the current state as it was.
          Settings.save(this, imported);
          config = imported;
          devices = Devices.read(imported);
          // The fields are refilled because save() overlays field text onto config; stale text
          // would otherwise overwrite the import on the next save.
          for (Map.Entry<String, EditText> entry : fields.entrySet()) {
            entry.getValue().setText(imported.optString(entry.getKey()));
          }
          controller.settingsChanged();
          renderDevices();
          connectionStatus.setText("Opsætning importeret. Test forbindelsen for at kontrollere adgangen.");
          backupMessage("Hele opsætningen er importeret og gemt krypteret på telefonen.");
        } catch (Exception e) {
          backupMessage("Kunne ikke gemme den importerede opsætning.");
        }
      }).show();
  }

  private void backupMessage(String message) {
    // A message arriving after destruction is dropped instead of touching views.
    if (isDestroyed()) return;
    status.setText(message); Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }
}
