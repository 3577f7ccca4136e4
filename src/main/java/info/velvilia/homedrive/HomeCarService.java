/*
 * Provides an Android Auto car app that shows the configured devices as a paged grid of tappable
 * tiles. The service creates sessions whose only screen, HomeScreen, reads the devices from
 * Settings through Devices each time it builds a template. It hands status text, labels and
 * commands to a Controller obtained from Controller.get. While the screen is started, it registers
 * a listener on that controller and calls refresh every 10 seconds on the main looper. Listener
 * callbacks redraw the grid and toast new controller messages, and the paging index is clamped
 * each time the template is rebuilt.
 */
package info.velvilia.homedrive;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.validation.HostValidator;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;

/** HomeDrive grid for Android Auto. */
public final class HomeCarService extends CarAppService {

    @Override
    public HostValidator createHostValidator() {
        // Debuggable builds accept every host. Other builds accept only the hosts in the allowlist
        // array resource named here.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        }
        return new HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build();
    }

    @Override
    public Session onCreateSession() {
        // Each session opens straight onto the grid screen, and the intent is not used.
        return new Session() {
            @Override
            public Screen onCreateScreen(Intent intent) {
                return new HomeScreen(getCarContext());
            }
        };
    }

    /**
     * Observes its own lifecycle so that the listener registration and the polling follow the
     * screen's start and stop.
     */
    static final class HomeScreen extends Screen implements DefaultLifecycleObserver {
        final Controller controller;
        /**
         * Keeping the method reference in a field gives one instance, so the remove in onStop
         * matches the add in onStart.
         */
        final Runnable listener = this::updated;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Posts itself again after each refresh, so polling repeats every 10 s until onStop
         * removes it. The handler.post in onStart makes the first refresh run at once.
         */
        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                controller.refresh();
                handler.postDelayed(this, 10_000L);
            }
        };
        /**
         * Zero-based index of the visible grid page. It survives template rebuilds and is only
         * changed by the arrow actions or the clamp.
         */
        private int page;
        /**
         * Starts empty and holds the last controller message seen, so the same message is not
         * toasted twice in a row.
         */
        private String lastMessage = "";

        HomeScreen(CarContext context) {
            super(context);
            controller = Controller.get(context);
            getLifecycle().addObserver(this);
        }

        /**
         * Always invalidates. It toasts only when the message differs from the previous one and is
         * not the routine "Status hentet fra HA" text. The message is recorded even when the toast
         * is suppressed.
         */
        private void updated() {
            invalidate();
            if (!controller.message.equals(lastMessage)
                    && !controller.message.equals("Status hentet fra HA")) {
                CarToast.makeText(getCarContext(), controller.message, CarToast.LENGTH_LONG).show();
            }
            lastMessage = controller.message;
        }

        @Override
        public void onStart(LifecycleOwner owner) {
            controller.listeners.add(listener);
            handler.post(poll);
        }

        @Override
        public void onStop(LifecycleOwner owner) {
            controller.listeners.remove(listener);
            handler.removeCallbacks(poll);
        }

        private CarIcon icon(int drawable) {
            return new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), drawable)).build();
        }

        /**
         * Settings are reloaded on every call. Any failure while loading or reading the devices
         * shows a setup hint instead of the grid, and an empty device list shows an add-devices
         * hint.
         */
        @Override
        public Template onGetTemplate() {
            List<Device> devices;
            try {
                devices = Devices.read(Settings.load(getCarContext()));
            } catch (Exception error) {
                return new MessageTemplate.Builder("Åbn HomeDrive på telefonen og kontrollér opsætningen.")
                        .setTitle("HomeDrive").setHeaderAction(Action.APP_ICON).build();
            }
            if (devices.isEmpty()) {
                return new MessageTemplate.Builder("Tilføj enheder i HomeDrive på telefonen.")
                        .setTitle("HomeDrive").setHeaderAction(Action.APP_ICON).build();
            }

            // Grid capacity defaults to 6. From car API level 2 the host's grid content limit is
            // used instead, floored at 1 so the page arithmetic never divides by zero.
            int capacity = 6;
            if (getCarContext().getCarAppApiLevel() >= 2) {
                capacity = Math.max(1, getCarContext().getCarService(ConstraintManager.class)
                        .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_GRID));
            }
            // This is a ceiling division: 13 devices with capacity 6 give (13 + 5) / 6 = 3 pages.
            // page is then clamped to the last page, so if the list shrinks to 5 devices while
            // page is 2, pages becomes 1 and page becomes 0.
            int pages = (devices.size() + capacity - 1) / capacity;
            page = Math.min(page, pages - 1);

            ItemList.Builder list = new ItemList.Builder();
            // With capacity 6 and 13 devices, page 1 shows indexes 6 through 11, and page 2 stops
            // at index 12 because of devices.size().
            for (int i = page * capacity; i < Math.min(devices.size(), (page + 1) * capacity); i++) {
                Device device = devices.get(i);
                // Garage devices get the home icon, lights get the light icon, and every other
                // type gets the alarm icon.
                int drawable = "garage".equals(device.type)
                        ? R.drawable.ic_home
                        : "light".equals(device.type) ? R.drawable.ic_light : R.drawable.ic_alarm;
                GridItem.Builder item = new GridItem.Builder()
                        .setTitle(device.name)
                        .setText(controller.actionName(device) + " · " + controller.status(device))
                        .setImage(icon(drawable));
                // Tiles for devices that are not enabled get no click listener, so they are shown
                // but do nothing when tapped.
                if (controller.enabled(device)) {
                    item.setOnClickListener(() -> controller.command(device));
                }
                list.addItem(item.build());
            }

            ActionStrip.Builder controls = new ActionStrip.Builder();
            // The arrows change only page and call invalidate, and onGetTemplate rebuilds the
            // visible slice from that.
            if (page > 0) {
                controls.addAction(new Action.Builder().setIcon(icon(R.drawable.ic_previous))
                        .setOnClickListener(() -> { page--; invalidate(); }).build());
            }
            // A grid's action strip holds at most two actions, so a middle page shows only the arrows.
            if (page == 0 || page + 1 == pages) {
                // Status calls refresh and then toasts whatever message the controller holds at
                // that moment.
                controls.addAction(new Action.Builder().setTitle("Status")
                        .setOnClickListener(() -> {
                            controller.refresh();
                            CarToast.makeText(getCarContext(), controller.message, CarToast.LENGTH_LONG).show();
                        }).build());
            }
            if (page + 1 < pages) {
                controls.addAction(new Action.Builder().setIcon(icon(R.drawable.ic_next))
                        .setOnClickListener(() -> { page++; invalidate(); }).build());
            }

            // The title carries a 1-based page counter only when there is more than one page, for
            // example "HomeDrive · 2/3".
            return new GridTemplate.Builder()
                    .setTitle(pages > 1 ? "HomeDrive · " + (page + 1) + "/" + pages : "HomeDrive")
                    .setHeaderAction(Action.APP_ICON)
                    .setSingleList(list.build())
                    .setActionStrip(controls.build())
                    .build();
        }
    }
}
