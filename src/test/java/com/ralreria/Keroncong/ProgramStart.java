/*
 * Runs the app headlessly as a JUnit test and prints text renderings of its screens to standard
 * output. The launcher activity is resolved from the manifest, built to the resumed state and
 * walked by print; with a screen chosen, the dashboard list is searched for that activity's label,
 * clicked, and the activity it starts is built the same way. ServiceHost, installed through
 * @Config, replaces the context's service calls, so services the screens start or bind actually
 * run, held in a static map for the whole run. settle alternates looper time with real sleeps so
 * posted callbacks and background threads both progress.
 */
package com.ralreria.Keroncong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The program's start, not a test: Robolectric is the host. Builds the launcher activity named by
 * the manifest and prints what it shows; with -Dscreen=<activity class name>, clicks that screen's
 * entry on the dashboard, builds the started activity, lets the main looper and the background work
 * settle and prints the screen's title and playlist rows.
 *
 *     mvn -q test -Dtest=ProgramStart [-Dscreen=Audio322026]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProgramStart.ServiceHost.class)
public class ProgramStart {
	/**
	 * Looper and real time allowed for the chosen screen before its rows are printed.
	 */
	private static final long SETTLE_MILLIS = 3000;

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() throws Exception {
		PackageManager pm = app.getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// resolveActivity returns null when no activity matches, which fails here.
		main.setClassName(app, pm.resolveActivity(main, 0).activityInfo.name);
		Activity launcher = build(main);
		// Zero still runs one 50 ms slice, since the loop includes its end value.
		settle(0);
		System.out.println("== " + launcher.getTitle());
		print(launcher.findViewById(android.R.id.content), "  ");

		String screen = System.getProperty("screen", "");
		if (screen.isEmpty())
			return;
		// The dashboard lists activities by label, so the label of <package>.<screen> is what gets
		// searched for.
		String label = pm.getActivityInfo(new ComponentName(app, app.getPackageName() + "." + screen), 0).loadLabel(pm).toString();
		AdapterView<?> entries = find(launcher.findViewById(android.R.id.content), AdapterView.class);
		int position = 0;
		while (!label.equals(String.valueOf(entries.getItemAtPosition(position))))
			position++;
		// Clicks with no row view and the position also passed as the id.
		entries.performItemClick(null, position, position);
		// Robolectric records the started intent instead of launching it, so the activity is built
		// here by hand.
		Activity shown = build(shadowOf(launcher).getNextStartedActivity());
		settle(SETTLE_MILLIS);
		System.out.println("== " + shown.getTitle());
		print(shown.findViewById(R.id.recycler), "  ");
	}

	private Activity build(Intent intent) throws ClassNotFoundException {
		// The class comes from the intent's explicit component name.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper with its clock, giving the background threads time too. */
	private static void settle(long millis) throws InterruptedException {
		// Each pass advances the looper clock 50 ms and sleeps 50 ms of real time; for 3000 ms
		// that is 61 passes.
		for (long waited = 0; waited <= millis; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * The host's part for services: a service is created on its first start or bind and then
	 * kept; start commands and binds reach it on the main thread; unbinding leaves it running.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ServiceHost extends ShadowContextImpl {
		/**
		 * Static, so one instance per component serves every context, start and bind for the whole
		 * run.
		 */
		private static final Map<ComponentName, Service> running = new HashMap<ComponentName, Service>();
		/**
		 * Incremented on every start command, giving each a distinct start id.
		 */
		private static int startId;

		@Implementation
		protected ComponentName startService(final Intent intent) {
			// Posted rather than called, so the command reaches the service on the main thread
			// after the caller returns.
			onMain(new Runnable() {
				@Override
				public void run() {
					service(intent).onStartCommand(intent, 0, ++startId);
				}
			});
			return intent.getComponent();
		}

		@Implementation
		protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
			onMain(new Runnable() {
				@Override
				public void run() {
					// The connection gets whatever onBind returns on each bind; onUnbind and
					// onRebind are never called.
					connection.onServiceConnected(intent.getComponent(), service(intent).onBind(intent));
				}
			});
			// Reports the bind as accepted before the posted connection has run.
			return true;
		}

		@Implementation
		protected void unbindService(ServiceConnection connection) {
		}

		private static void onMain(Runnable runnable) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}

		private static Service service(Intent intent) {
			// Keyed by component, so intents with different actions or extras reach the same
			// instance.
			Service service = running.get(intent.getComponent());
			if (service == null) {
				try {
					Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					// Only built and created; the caller then delivers the command or bind.
					service = Robolectric.buildService(type, intent).create().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.put(intent.getComponent(), service);
			}
			return service;
		}
	}

	/**
	 * Depth-first, children in order, the root itself included; returns the first match or null.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Prints the visible texts and images of a view tree, one line per list row. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void print(View view, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) view;
			RecyclerView.Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				// Each row gets a fresh holder bound outside the list's layout, so every row
				// prints even if never laid out.
				RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
				adapter.bindViewHolder(holder, i);
				System.out.println(indent + row(holder.itemView, new ArrayList<String>()));
			}
		} else if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// getView with no view to reuse builds each row anew.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				System.out.println(indent + row(adapter.getView(i, null, (ViewGroup) view), new ArrayList<String>()));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		} else if (text(view) != null) {
			System.out.println(indent + text(view));
		}
	}

	private static String row(View view, List<String> texts) {
		// A hidden view hides its children too; texts are collected depth-first.
		if (view.getVisibility() == View.VISIBLE) {
			if (text(view) != null)
				texts.add(text(view));
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
				row(((ViewGroup) view).getChildAt(i), texts);
		}
		// Joined with " | ", e.g. a title then an image gives "Song | [image]".
		return String.join(" | ", texts);
	}

	private static String text(View view) {
		// Empty text counts as no text; an ImageView counts only while it holds a drawable.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			return ((TextView) view).getText().toString();
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
			return "[image]";
		return null;
	}
}
