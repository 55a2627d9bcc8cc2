/*
 * Drives each of the five audio screens the way a user would, after reaching it from the dashboard
 * list: playlist rows, playback controls, shuffle and repeat, the options and context menus, the
 * track info dialog, setting a sound and the paused-time blink. Setup captures every AsyncTask in
 * a list, gives the screen's .wav assets a 10-second length, and binds one AudioService instance
 * before the screen opens. Nothing started by the screen runs on its own. After any action that
 * posts work or starts a service, a test calls run(), or runBackground() for queued tasks. The
 * fields background, otherServices and startId carry that state between steps.
 */
package com.ralreria.Keroncong;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The five audio screens, each opened from the dashboard. The test plays the host: it runs the
 * services the screen starts (AudioService through its ServiceController, the playlist managers'
 * intents) and the screen's background tasks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Each row holds the dashboard position, the screen class name (also its asset folder) and the
	 * expected row count; "{1}" names each run after the screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] { { 0, "Audio322026", 5 }, { 1, "Audio322028", 3 },
				{ 2, "Audio322032", 3 }, { 3, "Audio322033", 3 }, { 4, "Audio322034", 3 } });
	}

	private final int position;
	private final String screen;
	/** Tracks in the list: 026 alone expands more.m3u (two tracks) through its playlist manager. */
	private final int tracks;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTask bodies captured by the executor override; they run only in runBackground(), so a
	 * test can act on a dialog before the task runs.
	 */
	private final List<Runnable> background = new ArrayList<>();
	/**
	 * Intents for services that are neither AudioService nor a playlist manager; assertSoundSet()
	 * takes the newest one off the end.
	 */
	private final List<Intent> otherServices = new ArrayList<>();
	/**
	 * The single AudioService instance: its binder answers the screen's bindService, and run()
	 * delivers the screen's start intents to it.
	 */
	private ServiceController<AudioService> service;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Increased before each start command so every command carries a new start id.
	 */
	private int startId;

	public AudioScreenTest(int position, String screen, int tracks) {
		this.position = position;
		this.screen = screen;
		this.tracks = tracks;
	}

	@Before
	public void openFromDashboard() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Turns every asset descriptor's data source into "asset@" plus its start offset, the same
		// string source() builds, so media info and metadata registered under that name match what
		// the player opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Only .wav files in the screen's asset folder are registered: 10000 ms long with no
		// preparation delay, so a tapped track plays at once and shows 0:10 as its total.
		for (String name : app.getAssets().list(screen))
			if (name.endsWith(".wav"))
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source(name)), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The binder from onBind is registered for the AudioService component, so the activity
		// binds to the same instance that run() sends commands to.
		service = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.get().onBind(new Intent()));

		Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The screen is reached by a real item click, and the started intent's class is checked
		// before that class is built with the same intent.
		shadowOf((ListView) dashboard.findViewById(R.id.dashboard_list)).performItemClick(position);
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals("com.ralreria.Keroncong." + screen, intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup();
		activity = controller.get();
		// Handles whatever the screen started while opening, such as a playlist manager intent,
		// before any test looks at the list.
		run();
	}

	@Test
	public void listShowsThePlaylist() {
		assertEquals(tracks, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < tracks; i++)
			assertEquals("Track " + (i + 1), text(row(i), R.id.row_title));
		assertEquals("Placeholder tone 1", text(row(0), R.id.row_description));
		// The five-row screen ends with a different description from the three-row screens.
		assertEquals(tracks == 5 ? "Expands into two more tracks" : "Placeholder tone 3", text(row(tracks - 1), R.id.row_description));
	}

	@Test
	public void tapPlaysAndTheControlsWork() throws Exception {
		row(0).performClick();
		// The row tap only starts AudioService with an intent; run() delivers it and the resulting
		// broadcasts.
		run();
		assertPlaying("Track 1");
		// a state broadcast without a state changes nothing
		app.sendBroadcast(new Intent("com.ralreria.Keroncong.broadcast.STATE_CHANGED"));
		run();
		assertPlaying("Track 1");
		assertNotNull(((ImageView) row(0).findViewById(R.id.row_status)).getDrawable());
		// 2500 ms of player time: progress is at least 2000 and the clock shows whole seconds, so
		// 2500 ms reads "0:02".
		idle(2500);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("0:02", text(activity, R.id.time_current));
		assertEquals("0:10", text(activity, R.id.time_total));

		click(R.id.pause);
		assertTrue(service.get().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		click(R.id.play);
		assertPlaying("Track 1");
		click(R.id.next);
		assertPlaying("Track 2");
		click(R.id.prev);
		assertPlaying("Track 1");

		// Acts as a user drag to 6000 ms (fromUser is true); run() delivers the seek, after which
		// the clock reads "0:06".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		run();
		assertTrue(service.get().getPosition() >= 6000);
		assertEquals("0:06", text(activity, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatChangeTheModes() {
		ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// The filter before any click is the inactive look that turning shuffle off must bring
		// back.
		ColorFilter inactive = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		// Modes are stored in the screen's shared preferences as enum names, which mode() reads.
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(inactive, shuffle.getColorFilter());
		// One tap on the repeat indicator moves the mode to ONE_TRACK, both in preferences and in
		// the service, and switches the icon to the repeat-one drawable.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
		assertEquals(inactive, shuffle.getColorFilter());
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		Menu options = shadowOf(activity).getOptionsMenu();
		// Called by hand so the checked states are rebuilt from the stored modes before they are
		// read.
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void menuSharesGoesToCurrentStopsAndRefreshes() throws Exception {
		// With nothing played yet, going to the current track shows the no-current-track toast.
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// one row in view at a time: the playing row is out of view once the list is back at the top
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Plays the last row; row(0) then scrolls back to the top, so going to the current track
		// must scroll it into view again, and idle(20) lets that scroll settle.
		row(tracks - 1).performClick();
		run();
		row(0);
		menu(R.id.goto_current_track);
		idle(20);
		assertEquals(tracks - 1, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		// Only the earlier toast was shown, so the go-to with a current track raised none.
		assertEquals(1, ShadowToast.shownToastCount());

		row(1).performClick();
		run();
		menu(R.id.share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		run();
		assertTrue(service.get().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		// The refresh entry exists only on the five-row screen; the three-row screens end the test
		// here.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		if (tracks == 3) {
			assertNull(refresh);
			return;
		}
		// a refresh while row 4 plays keeps that row current
		row(3).performClick();
		run();
		// The refresh shows an action view while the playlist manager's EXPAND intent waits;
		// peeking leaves the intent for the next run(), after which the action view is gone and
		// the row count is five.
		menu(R.id.refresh);
		assertNotNull(refresh.getActionView());
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
		run();
		assertNull(refresh.getActionView());
		assertEquals("Track 5", text(row(4), R.id.row_title));
		assertNotNull(((ImageView) row(3).findViewById(R.id.row_status)).getDrawable());
		click(R.id.next);
		assertPlaying("Track 5");
	}

	@Test
	public void trackInfoShowsTheTags() throws Exception {
		// Metadata is registered under the same data source name the retriever gets for the first
		// track's asset.
		String source = source("track_01.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		contextItem(0, R.string.audio_context_menu_track_info);
		// The info task is queued, not run, so the progress dialog is still showing.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Cancelling before the task runs means the task's result opens no dialog: the latest
		// dialog is still the cancelled one.
		progress.cancel();
		runBackground();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());

		// Run without cancelling, the task fills the info dialog, and a tag with no value (album)
		// hides its row.
		contextItem(0, R.string.audio_context_menu_track_info);
		runBackground();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", text(info.findViewById(R.id.scrollview), R.id.title_text));
		assertEquals("An Artist", text(info.findViewById(R.id.scrollview), R.id.artist_text));
		assertEquals("1999", text(info.findViewById(R.id.scrollview), R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void contextMenuSetsSoundsAndShares() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
		// With the write-settings app-op refused, a ringtone request must first go to the system
		// settings screen.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Ringtone: settings cannot be written yet, so the settings screen comes first, then the
		// storage permission request.
		contextItem(0, R.string.audio_context_menu_ringtone);
		confirm();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result comes back, so the screen moves on to the storage
		// request, code 1, and then starts the sound service.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		grant(1);
		assertSoundSet(0, 1);
		// Alarm: the storage permission is explained first; menu entry 3 sets type 4.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		contextItem(2, R.string.audio_context_menu_alarm_sound);
		confirm();
		grant(3);
		assertSoundSet(2, 4);
		// Notification: with both granted it is set at once.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		contextItem(1, R.string.audio_context_menu_notification_sound);
		assertSoundSet(1, 2);

		contextItem(1, R.string.audio_context_menu_share);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Track 2", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void timeBlinksWhilePausedOnly() throws Exception {
		row(0).performClick();
		run();
		assertFalse(blinks());
		click(R.id.pause);
		assertTrue(blinks());
		// a stopped screen does not blink; back in view, it blinks again
		controller.pause().stop();
		assertFalse(blinks());
		// The resumed screen blinks again once run() has delivered the service state.
		controller.restart().resume();
		run();
		assertTrue(blinks());
		click(R.id.play);
		assertFalse(blinks());
	}

	/** Runs the main looper and every service the screen started, until nothing is left to run. */
	private void run() {
		try {
			// The first idle lets posted work start services; idling again after each intent
			// delivers that service's own posts and broadcasts before the next intent is taken.
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedService consumes each intent, so the loop ends once no started service
			// is left.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
				Class<?> type = Class.forName(intent.getComponent().getClassName());
				if (type == AudioService.class) {
					// Each AudioService intent becomes a start command on the bound instance with
					// a new start id.
					service.withIntent(intent).startCommand(0, ++startId);
				} else if (type.getName().endsWith("_PlaylistManager")) {
					// A playlist manager is built as an IntentService and its protected
					// onHandleIntent is called through reflection, so the work finishes here on
					// the test thread.
					IntentService manager = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(manager, intent);
				} else {
					otherServices.add(intent);
				}
			}
		} catch (ReflectiveOperationException e) {
			// Reflection failures become assertion failures, so callers need no checked
			// exceptions.
			throw new AssertionError(e);
		}
	}

	private void runBackground() {
		// Tasks are copied and the list cleared first, so any task queued while these run waits
		// for a later call.
		List<Runnable> tasks = new ArrayList<>(background);
		background.clear();
		for (Runnable task : tasks)
			task.run();
		// Results posted back to the main thread by the tasks are delivered here.
		run();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Data source name of an asset of this screen, as the shadows see the descriptor. */
	private String source(String name) throws Exception {
		// The descriptor is closed after its offset is read; the returned name matches the
		// transform set up in openFromDashboard().
		try (AssetFileDescriptor fd = app.getAssets().openFd(screen + "/" + name)) {
			return "asset@" + fd.getStartOffset();
		}
	}

	private View row(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling and a 20 ms idle lay the row out, so it has a view holder to return.
		list.scrollToPosition(index);
		idle(20);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(Object parent, int id) {
		// Looks the view up in an Activity or in a View, whichever is passed.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private String mode(String key) {
		// Every screen shares one preferences file; 0 is the private mode.
		return app.getSharedPreferences("com.ralreria.Keroncong.AudioActivity", 0).getString(key, null);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		run();
	}

	/** Picks an options-menu entry; the services it starts are left for run(). */
	private void menu(int id) {
		Menu options = shadowOf(activity).getOptionsMenu();
		// Fails at once if the entry is missing from this screen's menu, instead of acting on
		// nothing.
		assertNotNull(options.findItem(id));
		// Services started by the entry wait for a later run(), so a test can check state in
		// between.
		options.performIdentifierAction(id, 0);
	}

	/** Long-presses a row and picks the entry of the context menu that has the given title. */
	private void contextItem(int index, int title) {
		// The long press must be handled; the context menu opens as an AlertDialog whose list
		// holds the menu items.
		assertTrue(row(index).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(activity.getString(title)))
				items.performItemClick(null, i, i);
		run();
	}

	private void confirm() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
	}

	/** Answers the storage permission request with a grant, as the system's request screen does. */
	private void grant(int requestCode) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The request code tells which sound flow asked for the permission (1 for the ringtone, 3
		// for the alarm above).
		assertEquals(requestCode, request.requestCode);
		// The permission names and results arrays are sent back in the result intent for the
		// activity to read.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { WRITE_EXTERNAL_STORAGE })
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
		run();
	}

	private void assertSoundSet(int index, int type) {
		// Removes the newest unhandled service intent, so each sound flow is checked against its
		// own start.
		Intent intent = otherServices.remove(otherServices.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		// A missing type reads as 0, which fails any of the expected types 1, 2 or 4.
		assertEquals(type, intent.getIntExtra("com.ralreria.Keroncong.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(screen, intent.getStringExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_FOLDER"));
		AudioItem item = intent.getParcelableExtra("com.ralreria.Keroncong.SetRingtoneService.AUDIO_ITEM");
		assertEquals("Track " + (index + 1), item.title);
	}

	private void assertPlaying(String title) {
		// Checks the service state and the screen together: title shown, play hidden, pause
		// visible.
		assertTrue(service.get().isPlaying());
		assertEquals(title, text(activity, R.id.track_title));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	/** Whether the current time turns invisible within two seconds. */
	private boolean blinks() {
		// Eight samples 250 ms apart cover 2000 ms, and the first invisible sample returns true; a
		// clock visible at all eight means no blink.
		for (int i = 0; i < 8; i++) {
			idle(250);
			if (activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE)
				return true;
		}
		return false;
	}
}
