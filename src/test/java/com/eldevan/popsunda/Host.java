package com.eldevan.popsunda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric and no more: hands each started intent to its
 * service (one live instance a class, destroyed once it stops itself), connects the player's bind
 * to the real AudioCacheService binder, and idles the main looper and the IntentService threads.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
	private final Intent bind = new Intent(app, AudioCacheService.class);
	/**
	 * These are the last start ids handed to each service class. Only a service that has had at
	 * least one intent is ever destroyed.
	 */
	private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
	/**
	 * Start ids count up across all services and are never reused.
	 */
	private int startId;

	Host() {
		// A new process: no playlist and no cache maps in memory yet
		AudioService.playlistLoaded(null);
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		// The LocalBroadcastManager singleton would otherwise keep the receivers of earlier tests.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The binder comes from the same AudioCacheService instance that service() hands out, so
		// binding and starting reach one object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				service(AudioCacheService.class).onBind(bind));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<T> controller = (ServiceController<T>) services.get(cls);
		// A destroyed service is built anew. Its old start ids are dropped so that it is not
		// judged by them.
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
			lastStartIds.remove(cls);
		}
		return controller.get();
	}

	/** Collects the local broadcasts of the given actions into the list. */
	void record(List<Intent> broadcasts, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	ActivityController<Audioplayer> start() {
		ActivityController<Audioplayer> player = Robolectric.buildActivity(Audioplayer.class).setup();
		settle();
		return player;
	}

	/** One round of the host's work; false when there was nothing to do. */
	private boolean step() {
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			// Robolectric lists the player's bind among the started services
			if (new Intent.FilterComparison(intent).equals(new Intent.FilterComparison(bind))) {
				continue;
			}
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				service(cls).onStartCommand(intent, 0, ++startId);
				lastStartIds.put(cls, startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		if (!shadowOf(Looper.getMainLooper()).isIdle()) {
			busy = true;
			shadowOf(Looper.getMainLooper()).idle();
		}
		// An IntentService that has stopped itself after its last intent is destroyed
		for (Map.Entry<Class<?>, ServiceController<?>> entry : new ArrayList<>(services.entrySet())) {
			Service service = entry.getValue().get();
			if (service instanceof IntentService && lastStartIds.containsKey(entry.getKey()) && !working(entry.getKey())) {
				entry.getValue().destroy();
				services.remove(entry.getKey());
				busy = true;
			}
		}
		return busy;
	}

	/** Whether the IntentService is still on an intent; it stops itself with the id of each one done. */
	private boolean working(Class<?> cls) {
		ServiceController<?> controller = services.get(cls);
		return controller != null && controller.get() instanceof IntentService && lastStartIds.containsKey(cls)
				&& shadowOf(controller.get()).getStopSelfId() != lastStartIds.get(cls);
	}

	/** Works until nothing is left to do. */
	void settle() {
		// The closing step catches work queued while the services were checked. Settling ends only
		// on a round in which nothing was done.
		until(() -> !step() && services.keySet().stream().noneMatch(this::working) && !step());
	}

	/** Works until the condition holds, also for threads that the host does not run. */
	void until(BooleanSupplier condition) {
		// The host fails after 10 s, but only in rounds with nothing to do. The 5 ms sleep gives
		// other threads time to move on.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (!step()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out");
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}
}
