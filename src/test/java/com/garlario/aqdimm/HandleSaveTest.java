/*
 * Exercises HandleSave's two stores. Messages are appended as time-stamped records to a file for
 * the current day, tried with external storage mounted and removed. Objects are saved under a
 * folder and name and read back as equal values.
 */
package com.garlario.aqdimm;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandleSaveTest {

	/**
	 * Each test gets a new instance, and Robolectric gives each test a fresh application, so
	 * nothing saved carries over between tests.
	 */
	private final HandleSave handleSave = new HandleSave(RuntimeEnvironment.getApplication(), AqDim.MESSAGEFILEDIR);

	@Test
	public void messagesAppendTimestampedRecordsToTodaysFile() {
		// Mounted external storage, then the app's own files, each in a year of its own.
		int year = 2026;
		// Each storage state runs in its own year, so the second pass cannot find the first pass's
		// files.
		for (String state : new String[] { Environment.MEDIA_MOUNTED, Environment.MEDIA_REMOVED }) {
			ShadowEnvironment.setExternalStorageState(state);
			SystemClock.setCurrentTimeMillis(new GregorianCalendar(year, Calendar.JANUARY, 11, 12, 0).getTimeInMillis());
			String first = handleSave.saveMessage("first " + state);
			// A record is "\r\nSystem time", the time, " : \r\n", the message and "\r\n", and
			// saveMessage returns the whole of the file so far.
			assertTrue(first, first.startsWith("\r\nSystem time"));
			assertTrue(first, first.endsWith(" : \r\nfirst " + state + "\r\n"));
			String both = handleSave.saveMessage("second " + state);
			assertTrue(both, both.startsWith(first) && both.endsWith("second " + state + "\r\n"));
			// readMessage returns the same whole file for the same day.
			assertEquals(both, handleSave.readMessage());
			// 1 November: a day whose digits, or their sum, are those of 11 January.
			SystemClock.setCurrentTimeMillis(new GregorianCalendar(year++, Calendar.NOVEMBER, 1, 12, 0).getTimeInMillis());
			// On another day, readMessage finds no file and returns null.
			assertNull(handleSave.readMessage());
		}
	}

	@Test
	public void objectsSurviveSaveAndRead() {
		// Reading an object that was never saved gives null rather than an exception.
		assertNull(handleSave.readObject("ipMessage", "clientData"));
		assertTrue(handleSave.saveObject("ipMessage", "clientData",
				new ClientData("Tank", "abcdefgh", null, null, false, "127.0.0.1", 9)));
		ClientData read = (ClientData) handleSave.readObject("ipMessage", "clientData");
		assertEquals("Tank", read.user);
		assertEquals("abcdefgh", read.password);
		assertFalse(read.powerOn);
		assertEquals(9, read.port);

		HandleListView list = new HandleListView(RuntimeEnvironment.getApplication());
		SmartMessage step = new SmartMessage();
		step.hour = 7;
		// Twenty-four copies of the same step, as the app's list holds.
		list.addSameItem("Step ", step, 24);
		assertTrue(handleSave.saveObject("smart", "listItem", list.listItem));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) handleSave.readObject("smart", "listItem");
		// Equality is by contents: the maps read back equal the list that was saved.
		assertEquals(list.listItem, items);
	}
}
