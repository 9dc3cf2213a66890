/*
 * Stores two kinds of data for an Android app: serializable objects kept as Base64 strings in
 * named SharedPreferences, and a daily log of timestamped messages. saveObject and readObject pair
 * up through the same preference name and key. saveMessage appends one record to today's file and
 * then returns readMessage, which rereads all of today's records joined together. Both message
 * methods choose the directory given to the constructor when external storage is mounted, and
 * otherwise the app's private file store, so records written in one place are not read from the
 * other.
 */
package com.garlario.aqdimm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

import org.apache.commons.codec.binary.Base64;

public class HandleSave {

	private String TAG = "HandleSave";
	/**
	 * Used for both preferences and private files, so it must be non-null before any method is
	 * called.
	 */
	private Context thisContext = null;
	/**
	 * Prefix for the day files on external storage, shared by saveMessage and readMessage.
	 */
	private String messageFileDir = null;

	public HandleSave(Context context, String path) {
		thisContext = context;
		messageFileDir = path;
	}

	// save object
	public boolean saveObject(String prefName, String objectName, Object object) {
		// The object is serialized into memory first, so only a complete Base64 string reaches the
		// preferences; a non-serializable object throws NotSerializableException, an IOException,
		// which leaves state false and stores nothing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream objOut = null;
		boolean state = true;
		try {
			objOut = new ObjectOutputStream(baos);
			objOut.writeObject(object);
			SharedPreferences preferences = thisContext.getSharedPreferences(
					prefName, Context.MODE_PRIVATE);
			// commons-codec encodeBase64 gives unchunked ASCII, so turning it into a String keeps
			// it intact and readObject can reverse it with getBytes.
			String objectBase64 = new String(Base64.encodeBase64(baos
					.toByteArray()));
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(objectName, objectBase64);
			// commit writes synchronously; its boolean result is not checked, so state reflects
			// only serialization errors.
			editor.commit();
		} catch (IOException ex) {
			if (TAG != null)
				Log.i(TAG, "Save object Exception" + ex.toString()
						+ ex.getMessage() + "\r\n");
			state = false;
		} finally {
			try {
				if (objOut != null)
					objOut.close();
				if (baos != null)
					baos.close();
			} catch (IOException ex) {
				if (TAG != null)
					Log.i(TAG, "close Save object Exception" + ex.toString()
							+ ex.getMessage() + "\r\n");
			}
		}
		// This is logged on both outcomes; callers should rely on the returned state instead.
		if (TAG != null)
			Log.i(TAG, "save object ok\n");	
		return state;
	}

	// read object
	public Object readObject(String prefName, String objectName) {
		Object object = null;
		SharedPreferences preferences = thisContext.getSharedPreferences(
				prefName, Context.MODE_PRIVATE);
		// A missing key gives null here, so decoding is skipped and null is returned.
		String objectBase64 = preferences.getString(objectName, null);
		if (objectBase64 != null) {
			byte[] objectBytes = Base64.decodeBase64(objectBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(objectBytes);
			ObjectInputStream bis = null;
			try {
				// If the stream header check fails, bis stays null, the read below is skipped and
				// null is returned.
				bis = new ObjectInputStream(bais);
			} catch (StreamCorruptedException ex) {
				if (TAG != null)
					Log.i(TAG, "new bis read object StreamCorruptedException"
							+ ex.toString() + ex.getMessage() + "\r\n");
			} catch (IOException ex) {
				if (TAG != null)
					Log.i(TAG, "new bis read object IOException" + ex.toString()
							+ ex.getMessage() + "\r\n");
			}
			try {
				if (bis != null)
					object = bis.readObject();
			} catch (OptionalDataException ex) {
				if (TAG != null)
					Log.i(TAG, "bis.readobject OptionalDataException"
							+ ex.toString() + ex.getMessage() + "\r\n");	
			} catch (ClassNotFoundException ex) {
				if (TAG != null)
					Log.i(TAG, "bis.readobject ClassNotFoundException"
							+ ex.toString() + ex.getMessage() + "\r\n");
			} catch (IOException ex) {
				if (TAG != null)
					Log.i(TAG, "bis.readobject IOException" + ex.toString()
							+ ex.getMessage() + "\r\n");
			} finally {
				try {
					if (bais != null)
						bais.close();
					if (bis != null)
						bis.close();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG, "close read object IOException"
								+ ex.toString() + ex.getMessage() + "\r\n");
				}
			}
			if (TAG != null)
				Log.i(TAG, "read object ok\n");
		}
		return object;
	}

	/** The day's file name, month one-based: "20240305.txt" for 5 March 2024. */
	private static String fileName(Time now) {
		// Callers must make month one-based first; passing raw Time.month would name the file one
		// month early.
		return (now.year * 10000 + now.month * 100 + now.monthDay) + ".txt";
	}

	// save message
	public String saveMessage(String message) {
		DataOutputStream dataOut = null;
		OutputStream out = null;
		// get now time
		Time now = new Time();
		now.setToNow();
		// Time.month is zero-based
		now.month = now.month + 1;
		// Fields are not zero-padded; for example, hour 9 and minute 5 print as "9 : 5".
		String newMessage = "\r\n" + "System time" + now.year + " , "
				+ now.month + " , " + now.monthDay + " ; " + now.hour + " : "
				+ now.minute + " : " + now.second + " : " + "\r\n";
		File destDir = new File(messageFileDir);
		// The directory path is joined without a separator, so it must end with one.
		File file = new File(messageFileDir + fileName(now));
		// When external storage is mounted, messageFileDir is used; any other state falls back to
		// app-private storage.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			if (!destDir.exists())
				destDir.mkdirs();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG, "Create a new file error!" + ex.toString()
								+ ex.getMessage() + "\r\n");
				}
			}
			try {
				// Passing true opens the file for appending, so each call adds one record after
				// the day's earlier ones.
				out = new FileOutputStream(file, true);
				dataOut = new DataOutputStream(out);
				// writeUTF stores a two-byte length followed by modified UTF-8, the format readUTF
				// expects; a record over 65535 encoded bytes throws UTFDataFormatException, which
				// is logged.
				dataOut.writeUTF(newMessage + message + "\r\n");
				dataOut.flush();
			} catch (FileNotFoundException ex) {
				if (TAG != null)
					Log.i(TAG, "File not found exception error!" + ex.toString()
							+ ex.getMessage() + "\r\n");
			} catch (IOException ex) {
				if (TAG != null)
					Log.i(TAG, "SaveMessage IOException error!" + ex.toString()
							+ ex.getMessage() + "\r\n");
			} finally {
				try {
					if (out != null)
						out.close();
					if (dataOut != null)
						dataOut.close();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG,
								"SaveMessage close Stream IOExcption!"
										+ ex.toString() + ex.getMessage()
										+ "\r\n");
				}
			}
		} else {
			try {
				// MODE_APPEND creates the private file if it is absent and otherwise appends,
				// matching the external branch.
				out = thisContext.openFileOutput(fileName(now), Context.MODE_APPEND);
				dataOut = new DataOutputStream(out);
				dataOut.writeUTF(newMessage + message + "\r\n");
				dataOut.flush();
			} catch (FileNotFoundException ex) {
				if (TAG != null)
					Log.i(TAG, "File not found Exception2 Error!"
							+ ex.toString() + ex.getMessage() + "\r\n");
			} catch (IOException ex) {
				if (TAG != null)
					Log.i(TAG, "SaveMessage IOException2 Error!" + ex.toString()
							+ ex.getMessage() + "\r\n");
			} finally {
				try {
					if (out != null)
						out.close();
					if (dataOut != null)
						dataOut.close();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG,
								"SaveMessage close Stream IOExcption!"
										+ ex.toString() + ex.getMessage()
										+ "\r\n");
				}
			}
		}
		// The result includes the record just written, unless that write failed.
		return readMessage();
	}

	// read message
	public String readMessage() {
		DataInputStream dataIn = null;
		InputStream in = null;
		// get now time
		Time now = new Time();
		now.setToNow();
		// Time.month is zero-based
		now.month = now.month + 1;
		String tempMessage = null;
		String series = null;
		File destDir = new File(messageFileDir);
		File file = new File(messageFileDir + fileName(now));
		// Reading also needs the directory to exist; if storage is mounted but the directory is
		// missing, the private store is read instead.
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)
				&& destDir.exists()) {
			try {
				in = new FileInputStream(file);
				dataIn = new DataInputStream(in);
				// Each readUTF returns one whole record; the loop ends only by an exception.
				while ((tempMessage = dataIn.readUTF()) != null) {
					// Records are joined with no separator, since each one starts with its own
					// "\r\n" header.
					series = (series == null) ? tempMessage : series + tempMessage;
				}
			} catch (FileNotFoundException ex) {
				if (TAG != null)
					Log.i(TAG,
							("Read message file not found Exception!")
									+ ex.toString() + ex.getMessage() + "\n");
			} catch (IOException ex) {
				// end of file ends the read loop
			} finally {
				try {
					if (in != null)
						in.close();
					if (dataIn != null)
						dataIn.close();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG,
								("Read Message close stream IOException!")
										+ ex.toString() + ex.getMessage()
										+ "\n");
				}
			}
		} else {
			try {
				in = thisContext.openFileInput(fileName(now));
				dataIn = new DataInputStream(in);
				while ((tempMessage = dataIn.readUTF()) != null) {
					series = (series == null) ? tempMessage : series + tempMessage;
				}
			} catch (FileNotFoundException ex) {
				if (TAG != null)
					Log.i(TAG,
							("Read message file not found Exception2!")
									+ ex.toString() + ex.getMessage() + "\n");
			} catch (IOException ex) {
				// end of file ends the read loop
			} finally {
				try {
					if (in != null)
						in.close();
					if (dataIn != null)
						dataIn.close();
				} catch (IOException ex) {
					if (TAG != null)
						Log.i(TAG,
								("Read message close stream IOException!")
										+ ex.toString() + ex.getMessage()
										+ "\n");
				}
			}
		}
		// Null when today has no readable records.
		return series;
	}
}
