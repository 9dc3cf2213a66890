/*
 * Runs AqDim under Robolectric against a local UDP Dimmer from stubs and checks what the user sees
 * (title, toasts, dialogs, bars and list rows) against what the dimmer received or now holds. Most
 * tests start through Harness, which saves the dimmer's address, lets the radio join and waits for
 * the connected title. A plain socket that never answers takes the dimmer's place for the retry
 * and timeout tests. tearDown exits the app before it closes either endpoint, so the app's threads
 * are not left sending to a closed port. Every check polls against real time, because the app
 * sends and receives on its own threads.
 */
package com.garlario.aqdimm;

import static com.garlario.aqdimm.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Dimmer;

@RunWith(RobolectricTestRunner.class)
public class AqDimTest {
	private Dimmer dimmer;
	private DatagramSocket silent;
	private AqDim aqDim;

	@After
	public void tearDown() {
		if (aqDim != null)
			exit(aqDim);
		if (dimmer != null)
			dimmer.stop();
		if (silent != null)
			silent.close();
	}

	/**
	 * Reuses an existing dimmer, so a test that exits and connects again meets the same dimmer and
	 * the data it was given.
	 */
	private void connect() throws Exception {
		if (dimmer == null)
			dimmer = new Dimmer(0).start();
		aqDim = start("127.0.0.1", dimmer.getPort());
	}

	/** Starts AqDim against the dimmer stand-in, with the radio never joining its network. */
	private ActivityController<AqDim> startUnjoined() throws Exception {
		dimmer = new Dimmer(0).start();
		pointAt("127.0.0.1", dimmer.getPort());
		ActivityController<AqDim> controller = Robolectric.buildActivity(AqDim.class).setup();
		aqDim = controller.get();
		return controller;
	}

	/** Starts AqDim against a dimmer that never answers; returns what reaches it, TESTCONNECT first. */
	private List<String> connectSilent() throws Exception {
		// Port 0 lets the system choose a free loopback port, and the 200 ms timeout is what ends
		// each drain.
		silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		silent.setSoTimeout(200);
		aqDim = start("127.0.0.1", silent.getLocalPort());
		List<String> received = new ArrayList<String>();
		// Connecting sends TESTCONNECT twice, so this waits for both before a test counts anything
		// else.
		assertTrue(waitFor(() -> count(drain(received), AqDim.TESTCONNECT) == 2, 3000));
		return received;
	}

	/**
	 * Receives until one receive waits 200 ms with nothing arriving, adding each datagram to the
	 * same list, so repeated calls accumulate into one record.
	 */
	private List<String> drain(List<String> received) {
		byte[] buffer = new byte[8192];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				silent.receive(packet);
				received.add(new String(packet.getData(), 0, packet.getLength()));
			}
		} catch (Exception timeout) {
			return received;
		}
	}

	private static long count(List<String> received, String cmd) {
		// Matching on the cmd field alone means resends of the same command are all counted.
		return received.stream().filter(m -> m.contains("cmd:\"" + cmd + "\"")).count();
	}

	private String text(int id) {
		return ((TextView) aqDim.findViewById(id)).getText().toString();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A finger put down on the bar and moved halfway along it. */
	private static void drag(SeekBar bar) {
		long now = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
	}

	private SeekBar bar(int id) {
		return (SeekBar) aqDim.findViewById(id);
	}

	private String row(int position, int id) {
		ListView list = (ListView) aqDim.findViewById(R.id.smartListView);
		// Builds the row straight from the adapter, so any position can be read, including rows
		// the list has not laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private boolean levels(int a, int b, int c) {
		// Polls for up to 3 s, because the level reaches the dimmer from the app's threads.
		return waitFor(() -> Arrays.equals(new int[] { a, b, c }, dimmer.levels), 3000);
	}

	private AlertDialog dialog(int messageId) {
		return Harness.dialog(aqDim.getString(messageId), 3000);
	}

	@Test
	public void startConnectsAndTellsTheDimmer() throws Exception {
		connect();
		assertEquals(aqDim.getString(R.string.WifiConnected), title(aqDim));
		assertEquals(aqDim.getString(R.string.SucceedConnectMessage), toast());
		// The connect-time dialog must have been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(waitFor(() -> count(dimmer.requests, AqDim.TESTCONNECT) == 2, 2000));
	}

	@Test
	public void draggedBarShowsItsValueAndSetsTheLevels() throws Exception {
		connect();
		drag(bar(R.id.seekBarB));
		int b = bar(R.id.seekBarB).getProgress();
		assertTrue(b > 0);
		// The value text shows the bar's progress with no unit.
		assertEquals("" + b, text(R.id.seekBarBValueTextView));
		assertTrue(levels(0, b, 0));
		// Answered, it leaves the send queue before its resends run out.
		idle(800);
		// Answers take the message off the queue, so copies stay within MAXSENDCOUNT and no
		// failure toast follows.
		assertTrue(count(dimmer.requests, AqDim.SETMANUALCMD) <= AqDim.MAXSENDCOUNT);
		assertNotEquals(aqDim.getString(R.string.serverNotResponding), toast());
	}

	@Test
	public void lightButtonSwitchesAllChannelsOnAndOff() throws Exception {
		connect();
		ImageButton light = (ImageButton) aqDim.findViewById(R.id.lightOnOff);
		light.performClick();
		assertEquals("100", text(R.id.seekBarCValueTextView));
		assertTrue(levels(100, 100, 100));
		light.performClick();
		assertEquals("0", text(R.id.seekBarAValueTextView));
		assertTrue(levels(0, 0, 0));
	}

	@Test
	public void smartStepIsEditedSentAndKept() throws Exception {
		connect();
		ListView list = (ListView) aqDim.findViewById(R.id.smartListView);
		// Twenty-four rows, titled itemTitle followed by the row number counting from 1; a fresh
		// step shows its time as "0:0", without zero padding.
		assertEquals(24, list.getCount());
		assertEquals(aqDim.getString(R.string.itemTitle) + 24, row(23, R.id.itemTitle));
		assertEquals("0:0", row(2, R.id.itemTimming));

		// Clicks row 2 with no view, and idles so that the edit dialog is shown.
		list.performItemClick(null, 2, 2);
		idle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePicker time = (TimePicker) dialog.findViewById(R.id.smartTimePicker);
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((SeekBar) dialog.findViewById(R.id.sdseekBarA)).setProgress(40);
		((SeekBar) dialog.findViewById(R.id.sdseekBarC)).setProgress(60);
		click(dialog, DialogInterface.BUTTON_POSITIVE);

		assertEquals("7:30", row(2, R.id.itemTimming));
		assertEquals("40", row(2, R.id.titleTextA));
		// The dimmer keeps a step as hour, minute, A, B and C, here step 2 of template 1.
		assertTrue(waitFor(() -> Arrays.equals(new int[] { 7, 30, 40, 0, 60 }, dimmer.templates[1][2]), 3000));

		// Exiting and connecting again, against the same dimmer, checks that the step outlives the
		// app's exit, both in the row and in the reopened dialog.
		exit(aqDim);
		connect();
		assertEquals("7:30", row(2, R.id.itemTimming));
		((ListView) aqDim.findViewById(R.id.smartListView)).performItemClick(null, 2, 2);
		idle(100);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(7, (int) ((TimePicker) dialog.findViewById(R.id.smartTimePicker)).getCurrentHour());
		assertEquals("60", ((TextView) dialog.findViewById(R.id.sdseekBarCValueTextView)).getText().toString());
		// A row clicked lets the dimmer show that step's levels.
		assertTrue(levels(40, 0, 60));
	}

	@Test
	public void clockSyncShowsBothClocksAsYearMonthDay() throws Exception {
		connect();
		// The phone's clock on a day whose number is not its month's.
		SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, Calendar.DECEMBER, 16, 9, 5, 7).getTimeInMillis());
		select(aqDim, R.string.OptionsMenuNameTIME);
		assertTrue(waitFor(() -> count(dimmer.requests, AqDim.SETRTCCMD) > 0, 2000));
		String request = dimmer.requests.stream().filter(m -> m.contains("cmd:\"006\"")).findFirst().get();
		String[] sent = request.substring(request.indexOf("data:\"") + 6, request.indexOf("\"}")).split("\t");
		// The first five tab-separated fields are year, month (December as 12), day, hour and
		// minute, with no leading zeros.
		assertArrayEquals(new String[] { "2026", "12", "16", "9", "5" }, Arrays.copyOf(sent, 5));
		// Had month and day been swapped, the text would read 2026-16-12 and this would fail.
		String date = "2026-12-16 ";
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 3000));
		String message = message(ShadowDialog.getLatestDialog());
		assertTrue(message, message.startsWith(aqDim.getString(R.string.RTCSUCCESS1) + date));
		// The second clock's time is checked only up to the hour sent, because the dimmer's minute
		// may differ.
		assertTrue(message, message.contains(aqDim.getString(R.string.RTCSUCCESS2) + date + sent[3] + ":"));
	}

	@Test
	public void loadTakesTheDimmersLevelsAndSteps() throws Exception {
		connect();
		// The dimmer's data is changed only after connecting, so only the load can bring it into
		// the app.
		System.arraycopy(new int[] { 10, 20, 30 }, 0, dimmer.levels, 0, 3);
		dimmer.templates[1][0] = new int[] { 6, 5, 1, 2, 3 };
		dimmer.templates[1][23] = new int[] { 23, 59, 4, 5, 6 };
		select(aqDim, R.string.OptionsMenuNameLOADDATA);
		assertNotNull(dialog(R.string.LOADDATASUCCESS));
		assertEquals(30, bar(R.id.seekBarC).getProgress());
		assertEquals("20", text(R.id.seekBarBValueTextView));
		// Template 1's step {6, 5, 1, 2, 3} shows as "6:5"; step 23's C level, 6, lands in
		// titleTextC.
		assertEquals("6:5", row(0, R.id.itemTimming));
		assertEquals("23:59", row(23, R.id.itemTimming));
		assertEquals("6", row(23, R.id.titleTextC));
	}

	@Test
	public void uploadGivesTheDimmerTheAppsLevelsAndSteps() throws Exception {
		connect();
		System.arraycopy(new int[] { 9, 9, 9 }, 0, dimmer.levels, 0, 3);
		dimmer.templates[1][5] = new int[] { 1, 2, 3, 4, 5 };
		bar(R.id.seekBarA).setProgress(40);
		bar(R.id.seekBarB).setProgress(50);
		select(aqDim, R.string.OptionsMenuNameUPLOADDATA);
		assertNotNull(dialog(R.string.UPLOADDATASUCCESS));
		// Upload replaces the dimmer's data: its levels become 40, 50, 0, and step 5 becomes the
		// app's all-zero step, with nothing kept from before.
		assertArrayEquals(new int[] { 40, 50, 0 }, dimmer.levels);
		assertArrayEquals(new int[5], dimmer.templates[1][5]);
	}

	@Test
	public void templateIsChosenCheckedAndLoaded() throws Exception {
		connect();
		for (int n = 1; n <= 5; n++) {
			dimmer.templates[n][0] = new int[] { n, 10 + n, 0, 0, 0 };
			// Depends on the five template titles having consecutive resource ids.
			int title = R.string.OptionsMenuNameSETTEMPLATE1 + n - 1;
			select(aqDim, title);
			int chosen = n;
			assertTrue(waitFor(() -> dimmer.template == chosen, 2000));
			for (int t = 1; t <= 5; t++) {
				String item = menuItem(aqDim, R.string.OptionsMenuNameSETTEMPLATE1 + t - 1).getTitle().toString();
				// Only the chosen template's menu title gains the √ mark.
				assertEquals(item, t == n, item.startsWith("√"));
			}
			// Choosing a template shows its success dialog and then a load; for n = 3, row 0 then
			// reads "3:13".
			click(dialog(R.string.TEMPLATESUCESS), DialogInterface.BUTTON_POSITIVE);
			click(dialog(R.string.LOADDATASUCCESS), DialogInterface.BUTTON_POSITIVE);
			assertEquals(n + ":" + (10 + n), row(0, R.id.itemTimming));
		}
	}

	@Test
	public void runModeIsSetNormalThenSmart() throws Exception {
		connect();
		select(aqDim, R.string.OptionsMenuNameNORMALMODEL);
		// The first dialog is dismissed so that the second select raises a fresh one.
		click(dialog(R.string.RUNMODELSUCESS), DialogInterface.BUTTON_POSITIVE);
		assertEquals(AqDim.NORMALMODEL, dimmer.runMode);
		select(aqDim, R.string.OptionsMenuNameSMARTMODEL);
		assertNotNull(dialog(R.string.RUNMODELSUCESS));
		assertEquals(AqDim.SMARTMODEL, dimmer.runMode);
	}

	@Test
	public void uploadToTemplateFiveKeepsTheStepsThere() throws Exception {
		connect();
		dimmer.templates[5][3] = new int[] { 1, 2, 3, 4, 5 };
		select(aqDim, R.string.uploadDataToTemplate5);
		// The success message has " 5" appended to uploadDataToTemplateSucess.
		assertNotNull(Harness.dialog(aqDim.getString(R.string.uploadDataToTemplateSucess) + " 5", 3000));
		// The app's all-zero step replaces the step that was preset in template 5.
		assertArrayEquals(new int[5], dimmer.templates[5][3]);
	}

	@Test
	public void helpShowsEightPagesAndMovesTheFocusedDot() throws Exception {
		connect();
		select(aqDim, R.string.OptionsMenuNameHelp);
		Intent intent = shadowOf(aqDim).getNextStartedActivity();
		// Help is built from the intent that the menu started.
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.guidePages);
		ViewGroup dots = (ViewGroup) help.findViewById(R.id.viewGroup);
		assertEquals(8, pager.getAdapter().getCount());
		assertEquals(8, dots.getChildCount());
		// Only dot 3 takes the focused drawable once page 3 is current.
		pager.setCurrentItem(3);
		for (int i = 0; i < 8; i++)
			assertEquals(i == 3 ? R.drawable.page_indicator_focused : R.drawable.page_indicator,
					shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
	}

	@Test
	public void exitEndsTheAppAndBackNeedsTwoPresses() throws Exception {
		connect();
		Runnable back = () -> aqDim.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		// The first Back only shows the toast, and the second one exits.
		assertFalse(exits(back));
		assertEquals(aqDim.getString(R.string.onKeyDownOncemoreExitMessage), toast());
		assertTrue(exits(back));
		// Cleared so that tearDown does not try to exit an app that has already ended.
		aqDim = null;
	}

	@Test
	public void menuExitEndsTheApp() throws Exception {
		connect();
		assertTrue(exits(() -> select(aqDim, R.string.OptionsMenuNameExit)));
		aqDim = null;
	}

	@Test
	public void recreatedScreenStopsTheOldOnesThreadsAndConnectsAgain() throws Exception {
		ActivityController<AqDim> controller = startUnjoined();
		AqDim old = aqDim;
		// The radio joins the network the old instance asked for, and the recreated instance has
		// to reach Connected on it.
		joinWhenAsked();
		aqDim = controller.recreate().get();
		List<Thread> threads = new ArrayList<Thread>();
		for (String name : new String[] { "handleMcu", "handleWifiState" }) {
			// handleMcu and handleWifiState are private fields, so they are read by reflection.
			Field field = AqDim.class.getDeclaredField(name);
			field.setAccessible(true);
			threads.add((Thread) field.get(old));
		}
		// Both of the old instance's threads must end within 3 s of the recreation.
		assertTrue(waitFor(() -> threads.stream().noneMatch(Thread::isAlive), 3000));
		assertTrue(waitFor(() -> aqDim.getString(R.string.WifiConnected).equals(title(aqDim)), 3000));
	}

	@Test
	public void everySenderRefusesWhileConnecting() throws Exception {
		startUnjoined();
		String refused = aqDim.getString(R.string.wifiSendNotConnectMessage);
		List<Runnable> senders = new ArrayList<Runnable>(Arrays.asList(
				() -> drag(bar(R.id.seekBarA)),
				() -> aqDim.findViewById(R.id.lightOnOff).performClick(),
				() -> aqDim.findViewById(R.id.lightOnOff).performClick(),
				() -> ((ListView) aqDim.findViewById(R.id.smartListView)).performItemClick(null, 0, 0)));
		for (int title : new int[] { R.string.OptionsMenuNameTIME, R.string.OptionsMenuNameLOADDATA,
				R.string.OptionsMenuNameUPLOADDATA, R.string.OptionsMenuNameSETTEMPLATE1,
				R.string.OptionsMenuNameSETTEMPLATE2, R.string.OptionsMenuNameSETTEMPLATE3,
				R.string.OptionsMenuNameSETTEMPLATE4, R.string.OptionsMenuNameSETTEMPLATE5,
				R.string.OptionsMenuNameNORMALMODEL, R.string.OptionsMenuNameSMARTMODEL,
				R.string.uploadDataToTemplate5 })
			senders.add(() -> select(aqDim, title));
		for (Runnable sender : senders) {
			// Reset first, so that a toast left over from an earlier sender cannot satisfy the
			// check.
			ShadowToast.reset();
			sender.run();
			assertEquals(refused, toast());
		}
		// A refused send must not reach the dimmer at all.
		assertTrue(dimmer.requests.isEmpty());
	}

	@Test
	public void unansweredDimmerRetriesTimesOutAndIsDropped() throws Exception {
		List<String> received = connectSilent();

		// A message never answered is sent eleven times in all, then dropped.
		drag(bar(R.id.seekBarA));
		assertTrue(waitFor(() -> aqDim.getString(R.string.serverNotResponding).equals(toast()), 3000));
		// Gives the last copy time to arrive before drain stops.
		idle(200);
		assertEquals(11, count(drain(received), AqDim.SETMANUALCMD));

		// Each request ends in its failure dialog once 1 s passes unanswered.
		int[] requests = { R.string.OptionsMenuNameLOADDATA, R.string.OptionsMenuNameUPLOADDATA,
				R.string.OptionsMenuNameTIME, R.string.OptionsMenuNameSETTEMPLATE2,
				R.string.OptionsMenuNameNORMALMODEL, R.string.uploadDataToTemplate5 };
		int[] failures = { R.string.LOADDATAFAIL, R.string.UPLOADDATAFAIL, R.string.RTCFAIL,
				R.string.TEMPLATEFAIL, R.string.RUNMODELFAIL, R.string.uploadDataToTemplateFail };
		// Taken before the six requests, to show that each failure waits the full second.
		long queued = System.currentTimeMillis();
		for (int request : requests)
			select(aqDim, request);
		// A timeout may be posted again before the first one is handled: each failure counts once.
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().map(Harness::message)
				.filter(m -> Arrays.stream(failures).anyMatch(id -> aqDim.getString(id).equals(m)))
				.distinct().count() == 6, 3000));
		assertTrue(System.currentTimeMillis() - queued >= 1000);

		// No heartbeat for 8 s after connecting: disconnected, and senders refuse.
		assertTrue(waitFor(() -> aqDim.getString(R.string.WifiHasbeenDisconnected).equals(title(aqDim)), 8000));
		ShadowToast.reset();
		aqDim.findViewById(R.id.lightOnOff).performClick();
		assertEquals(aqDim.getString(R.string.wifiSendNotConnectMessage), toast());
	}

	@Test
	public void unparsableLoadReplyEndsInTheLoadFailure() throws Exception {
		connectSilent();
		select(aqDim, R.string.OptionsMenuNameLOADDATA);
		byte[] buffer = new byte[8192];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		// Skips resends and other messages until the request with cmd "004" arrives.
		String request;
		do {
			silent.receive(packet);
			request = new String(buffer, 0, packet.getLength());
		} while (!request.contains("cmd:\"004\""));
		// The text between the first pair of quotes, the mac field that starts every request, so
		// that the reply matches it.
		String mac = request.split("\"")[1];
		// The reply's data has a first field that is not a number; it is sent back to the address
		// the request came from.
		byte[] reply = ("{mac:\"" + mac + "\",sn:\"1\",cmd:\"004\",data:\"m\t1\t2\"}\r\n").getBytes();
		silent.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
		assertNotNull(dialog(R.string.LOADDATAFAIL));
	}

	@Test
	public void cancelInTheConnectDialogEndsTheLink() throws Exception {
		// The dialog that shows while connecting is answered with its negative button.
		startUnjoined();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000));
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(aqDim.getString(R.string.cancelConnectMessage), toast());
		// Even when the radio joins afterwards, the cancelled link stays NotConnected, refuses
		// sends and sends nothing within 1.5 s.
		joinWhenAsked();
		assertTrue(waitFor(() -> aqDim.getString(R.string.WifiNotConnected).equals(title(aqDim)), 2000));
		ShadowToast.reset();
		select(aqDim, R.string.OptionsMenuNameTIME);
		assertEquals(aqDim.getString(R.string.wifiSendNotConnectMessage), toast());
		idle(1500);
		assertTrue(dimmer.requests.isEmpty());
	}
}
