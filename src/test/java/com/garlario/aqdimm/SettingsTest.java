package com.garlario.aqdimm;

import static com.garlario.aqdimm.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubs.Dimmer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Bound to port 0, so the system picks a free port and tests never share one; tests pass
	 * dimmer.getPort() to AqDim.
	 */
	private Dimmer dimmer;
	private AqDim aqDim;
	/**
	 * Set by openSettings and read by back, so that the result reaches AqDim as the answer to its
	 * own request.
	 */
	private IntentForResult started;

	@Before
	public void setUp() throws Exception {
		dimmer = new Dimmer(0).start();
	}

	@After
	public void tearDown() {
		// Stays null in the test that builds SetValue alone, and when a test fails before starting
		// AqDim.
		if (aqDim != null)
			exit(aqDim);
		// Closing the socket ends the dimmer's receive loop; its heartbeat thread ends after its
		// current sleep.
		dimmer.stop();
	}

	/** Set, the warning's Continue: the SetValue screen that AqDim starts. */
	private SetValue openSettings() {
		select(aqDim, R.string.OptionsMenuNameSet);
		click(dialog(aqDim.getString(R.string.setWarning), 2000), DialogInterface.BUTTON_POSITIVE);
		// Taking the recorded start also checks that AqDim used startActivityForResult and not a
		// plain start.
		started = shadowOf(aqDim).getNextStartedActivityForResult();
		assertEquals(SetValue.class.getName(), started.intent.getComponent().getClassName());
		// Built from AqDim's own intent, so SetValue sees the extras AqDim put in it.
		return Robolectric.buildActivity(SetValue.class, started.intent).setup().get();
	}

	/** Back in SetValue, and its result handed to AqDim. */
	private void back(SetValue setValue) {
		// Calls the handler directly rather than going through a dispatched key event; the
		// settings are expected to be valid here, so Back finishes the screen with a result.
		setValue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setValue.isFinishing());
		// Robolectric matches started.intent to the request code that AqDim used and calls its
		// onActivityResult with SetValue's result.
		shadowOf(aqDim).receiveResult(started.intent, shadowOf(setValue).getResultCode(),
				shadowOf(setValue).getResultIntent());
	}

	private static EditText field(SetValue setValue, int id) {
		return (EditText) setValue.findViewById(id);
	}

	@Test
	public void settingsAreShownSentSavedAndReadBack() {
		aqDim = start("127.0.0.1", dimmer.getPort());
		SetValue setValue = openSettings();
		assertEquals("AqDim", field(setValue, R.id.userNameText).getText().toString());
		assertEquals("127.0.0.1:" + dimmer.getPort(), field(setValue, R.id.ipText).getText().toString());
		field(setValue, R.id.userNameText).setText("Tank");
		field(setValue, R.id.newPasswordText).setText("abcdefgh");
		field(setValue, R.id.checkNewPasswordText).setText("abcdefgh");
		back(setValue);
		// The dimmer fills wifi on its own receive thread when command 003 arrives, so the test
		// polls for up to 3 s instead of reading it once.
		assertTrue(waitFor(() -> dimmer.wifi != null, 3000));
		assertArrayEquals(new String[] { "Tank", "abcdefgh", "127.0.0.1", "" + dimmer.getPort() }, dimmer.wifi);
		assertEquals(aqDim.getString(R.string.onActivityResultSetValueOkMessage), ShadowToast.getTextOfLatestToast());

		// A new launch after exit shows that the values were saved and reloaded, not just kept in
		// memory; the new password now appears as the current one.
		exit(aqDim);
		aqDim = launch();
		setValue = openSettings();
		assertEquals("Tank", field(setValue, R.id.userNameText).getText().toString());
		assertEquals("abcdefgh", field(setValue, R.id.passwordText).getText().toString());

		// Defaults only refill the screen; without Back nothing is sent or saved.
		setValue.findViewById(R.id.defaultButton).performClick();
		assertEquals("AqDim", field(setValue, R.id.userNameText).getText().toString());
		assertEquals("12345678", field(setValue, R.id.passwordText).getText().toString());
		assertEquals("192.168.11.254:14528", field(setValue, R.id.ipText).getText().toString());
		assertTrue(((CheckBox) setValue.findViewById(R.id.powerOnCheckBox)).isChecked());
	}

	@Test
	public void unansweredSettingsAreNotReportedSent() throws Exception {
		// Bound but never read, so AqDim's request gets no answer; try-with-resources closes it
		// even when an assertion fails.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			aqDim = start("127.0.0.1", silent.getLocalPort());
			back(openSettings());
			String notResponding = aqDim.getString(R.string.serverNotResponding);
			assertTrue(waitFor(() -> notResponding.equals(ShadowToast.getTextOfLatestToast()), 3000));
			// showedToast looks at every toast shown, not only the latest, so the OK message must
			// never have appeared.
			assertFalse(ShadowToast.showedToast(aqDim.getString(R.string.onActivityResultSetValueOkMessage)));
		}
	}

	@Test
	public void powerOnBoxSwitchesTheBootReceiverWhichStartsTheApp() {
		aqDim = start("127.0.0.1", dimmer.getPort());
		Application app = RuntimeEnvironment.getApplication();
		ComponentName receiver = new ComponentName(app, BootBroadcastReceiver.class);
		// false comes first so that the box really changes from its checked default; ending on
		// true leaves the receiver enabled for the broadcast below.
		for (boolean powerOn : new boolean[] { false, true }) {
			SetValue setValue = openSettings();
			((CheckBox) setValue.findViewById(R.id.powerOnCheckBox)).setChecked(powerOn);
			back(setValue);
			assertEquals(powerOn ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
					: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					app.getPackageManager().getComponentEnabledSetting(receiver));
		}

		// Clears earlier starts so that the next started activity can only come from the boot
		// receiver.
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(100);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(AqDim.class.getName(), start.getComponent().getClassName());
		// The receiver starts AqDim from a non-activity context, which on Android needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void setValueKeepsItsScreenOnBadInput() {
		// Each row holds the ip text, new password, repeated password and expected toast: no ip,
		// ip without port, empty port, non-numeric port, a five-letter password, and passwords
		// that differ in the last letter.
		Object[][] cases = { { "", "", "", R.string.mRunnableIPCanNotNullMessage },
				{ "127.0.0.1", "", "", R.string.mRunnableIPIllegalMessage },
				{ "127.0.0.1:", "", "", R.string.mRunnableIPIllegalMessage },
				{ "127.0.0.1:port", "", "", R.string.mRunnableIPIllegalMessage },
				{ "127.0.0.1:1", "short", "short", R.string.NewPassWordLenthNotEnough },
				{ "127.0.0.1:1", "abcdefgh", "abcdefgx", R.string.OnKeyDownNewPassWordErrorMessage } };
		// Handed to SetValue directly as extra SET, so these cases need neither AqDim nor a
		// dimmer.
		ClientData settings = new ClientData("AqDim", "12345678", null, null, true, "127.0.0.1", 1);
		for (Object[] bad : cases) {
			// A fresh screen for each row keeps one case's text from leaking into the next.
			SetValue setValue = Robolectric.buildActivity(SetValue.class,
					new Intent(RuntimeEnvironment.getApplication(), SetValue.class).putExtra("SET", settings))
					.setup().get();
			field(setValue, R.id.ipText).setText((String) bad[0]);
			field(setValue, R.id.newPasswordText).setText((String) bad[1]);
			field(setValue, R.id.checkNewPasswordText).setText((String) bad[2]);
			// true means Back was consumed; together with isFinishing being false, it shows the
			// bad input kept the screen open.
			assertTrue(setValue.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_BACK)));
			assertFalse(setValue.isFinishing());
			assertEquals(setValue.getString((Integer) bad[3]), ShadowToast.getTextOfLatestToast());
		}
	}
}
