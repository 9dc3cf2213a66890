/*
 * Drives AqDim from outside: saving the address settings, marking a requested network as joined,
 * starting and waiting for the connected title, finding and selecting menu items, finding and
 * clicking dialogs, and catching System.exit. Every wait goes through waitFor, which idles the
 * main looper in 20 ms steps and sleeps in between, so the app's own threads get real time to run.
 */
package com.garlario.aqdimm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Plays the host's part for the tests and the start: the app's saved settings pointing at the
 * dimmer, the phone's radio joining the network that the app asked for, and a user's menu and
 * dialog clicks. Waits run the main looper against real time, with a bound.
 */
public class Harness {

	/** Saves the dimmer's address the way SetValue's Back leaves the settings. */
	public static void pointAt(String ip, int port) {
		// Only ip and port are chosen; the user, password and power-on values are ClientData's
		// hint defaults.
		ClientData clientData = new ClientData(ClientData.USERHINTSTRING, ClientData.PASSWORDHINTSTRING, null, null,
				ClientData.POWERONHINTBOOLEAN, ip, port);
		new HandleSave(RuntimeEnvironment.getApplication(), AqDim.MESSAGEFILEDIR).saveObject(
				"ipMessage", "clientData", clientData);
	}

	/** Once the app has enabled a network, names it in the connection info, as a radio would. */
	public static void joinWhenAsked() {
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		ShadowWifiManager shadow = shadowOf(wifiManager);
		// Polls for up to 5 s, because the link thread asks for the network from its own thread.
		waitFor(() -> shadow.getLastEnabledNetwork() != null, 5000);
		Pair<Integer, Boolean> enabled = shadow.getLastEnabledNetwork();
		for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
			if (config.networkId == enabled.first)
				shadowOf(wifiManager.getConnectionInfo()).setSSID(
						config.SSID.substring(1, config.SSID.length() - 1));
		}
	}

	/** Starts AqDim against the dimmer at ip:port and waits until it has connected. */
	public static AqDim start(String ip, int port) {
		pointAt(ip, port);
		return launch();
	}

	/** Starts AqDim with its saved settings and waits until it has connected. */
	public static AqDim launch() {
		// setup runs the activity through create, start and resume.
		AqDim aqDim = Robolectric.buildActivity(AqDim.class).setup().get();
		joinWhenAsked();
		String connected = aqDim.getString(R.string.WifiConnected);
		String toast = aqDim.getString(R.string.SucceedConnectMessage);
		// Waits for both the title and the toast, so a title set before the success toast is not
		// mistaken for a finished connect.
		waitFor(() -> connected.equals(title(aqDim)) && toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Lets the answers to the two TESTCONNECT messages arrive and be consumed.
		idle(300);
		return aqDim;
	}

	public static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.rightTitleText)).getText().toString();
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// The looper's clock moves with real time, so frames and delayed messages run too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			// The condition is checked once more after each looper step, so a condition met right
			// at the deadline still counts.
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static void idle(long millis) {
		// The condition is never true, so this always runs the looper for the full time.
		waitFor(() -> false, millis);
	}

	/** The options menu item whose title is, or ends with, that string, submenus included. */
	public static MenuItem menuItem(Activity activity, int titleId) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The shadow has no menu until the options menu has been opened once.
		if (menu == null) {
			activity.openOptionsMenu();
			menu = shadowOf(activity).getOptionsMenu();
		}
		return find(menu, activity.getString(titleId));
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matching the end of the title lets a title that carries the √ mark still match.
			if (item.getTitle().toString().endsWith(title))
				return item;
			// Searches submenus depth first, returning the first match found.
			MenuItem inSubMenu = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (inSubMenu != null)
				return inSubMenu;
		}
		return null;
	}

	public static void select(Activity activity, int titleId) {
		// Calls the activity's handler directly, with no menu UI involved, then runs the work it
		// posted.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(activity, titleId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a shown dialog whose message is that string. */
	public static AlertDialog dialog(String message, long millis) {
		// A one-element array, because the lambda cannot assign a local; it stays null if no
		// dialog matches in time.
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && message.equals(message(latest)))
				found[0] = (AlertDialog) latest;
			return found[0] != null;
		}, millis);
		return found[0];
	}

	public static String message(Dialog dialog) {
		// Dialogs that are not AlertDialogs have no message and give null.
		CharSequence message = (dialog instanceof AlertDialog) ? shadowOf((AlertDialog) dialog).getMessage() : null;
		return (message == null) ? null : message.toString();
	}

	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs an action that ends in the app's System.exit, catching the exit. Returns whether the
	 * app asked to exit.
	 */
	public static boolean exits(Runnable action) {
		boolean[] exited = new boolean[1];
		// All permissions are allowed, and only exit is turned into an exception that unwinds the
		// action.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// the app's System.exit
		} finally {
			// Restored even when the action throws, so that later code can exit normally.
			System.setSecurityManager(null);
		}
		return exited[0];
	}

	/** Ends the app through its own menu Exit, which stops its threads and the link. */
	public static void exit(Activity activity) {
		// The result is ignored, since this is used both in tearDown and between two starts.
		exits(() -> select(activity, R.string.OptionsMenuNameExit));
	}
}
