/*
 * Joins the dimmer's network on a background thread and then sends and receives UDP on one socket.
 * The constructor starts that thread; it enables Wi-Fi, adds a WPA network if the phone is not
 * already on the SSID, polls every 200 ms until it is, then creates the socket, sets Connected and
 * loops on receive. sendWifiMessage works only once the socket exists, and releaseWifi stops the
 * thread, closes the socket and sets NotConnected. The state, the container and its flag are
 * volatile fields read by other threads.
 */
package com.garlario.aqdimm;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The link to the dimmer: joins the dimmer's Wi-Fi network, then talks to it over UDP. Each
 * message is one datagram to ip:port, and every datagram that arrives on the same socket is put in
 * dataContainer, with containerFilledFalg raised, for AqDim's loop to consume.
 */
public class WifiAdmin {

	private String TAG = "WifiAdmin";

	public enum STATE {
		NotConnected, Connecting, Connected, HasbeenDisconnected
	}

	public volatile STATE wifiState = STATE.NotConnected;
	public volatile String dataContainer = null;
	/**
	 * Raised here on every receipt; only a reader clears it, and while it stays raised new data is
	 * appended rather than replacing the old.
	 */
	public volatile boolean containerFilledFalg = false;

	private WifiManager wifiManager = null;
	private String ssid = null;
	private String password = null;
	private String ip = null;
	private int port = 0;

	private DatagramSocket socket = null;
	private Thread linkThread = null;
	private volatile boolean linkContinue = true;

	/**
	 * Starts joining in the background. type 3 is WPA, the password being the pre-shared key; it is
	 * the only type AqDim passes.
	 */
	public WifiAdmin(Context context, String ssid, String password, int type, String ip, int port) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		this.ssid = ssid;
		this.password = password;
		this.ip = ip;
		this.port = port;
		// Set before the thread starts, so callers see Connecting straight away rather than
		// NotConnected.
		wifiState = STATE.Connecting;
		linkThread = new Thread(linkRunnable);
		linkThread.start();
	}

	public String getMacAddress() {
		WifiInfo info = wifiManager.getConnectionInfo();
		return (info == null) ? null : info.getMacAddress();
	}

	private boolean isJoined() {
		WifiInfo info = wifiManager.getConnectionInfo();
		// Compared with quotes added, because getSSID reports the SSID quoted, just as config.SSID
		// is written below.
		return info != null && ("\"" + ssid + "\"").equals(info.getSSID());
	}

	public boolean sendWifiMessage(String message) {
		// A local copy, so that releaseWifi nulling the field between the check and the send
		// cannot cause a null dereference.
		DatagramSocket s = socket;
		if (s == null)
			return false;
		try {
			byte[] data = message.getBytes("UTF-8");
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
			return true;
		} catch (IOException ex) {
			if (TAG != null)
				Log.i(TAG, "sendWifiMessage:" + ex.toString() + ex.getMessage() + "\r\n");
			return false;
		}
	}

	/**
	 * Synchronized with the socket creation below, so either the thread sees linkContinue false
	 * and returns, or the socket it made is closed here.
	 */
	public synchronized void releaseWifi() {
		linkContinue = false;
		wifiState = STATE.NotConnected;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		// Wakes the thread if it is still in the 200 ms join poll.
		linkThread.interrupt();
	}

	private Runnable linkRunnable = new Runnable() {
		@Override
		public void run() {
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			if (!isJoined()) {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = "\"" + ssid + "\"";
				config.preSharedKey = "\"" + password + "\"";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				// addNetwork returns the new network id, and enableNetwork with true also asks the
				// phone to connect to it.
				wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
			}
			DatagramSocket s = null;
			try {
				while (linkContinue && !isJoined())
					Thread.sleep(200);
				synchronized (WifiAdmin.this) {
					if (!linkContinue)
						return;
					s = socket = new DatagramSocket();
					wifiState = STATE.Connected;
				}
				// A datagram longer than 4096 bytes is cut to the buffer's size.
				byte[] buffer = new byte[4096];
				while (linkContinue) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					s.receive(packet);
					String received = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
					synchronized (WifiAdmin.this) {
						// Appended while the one before it has not been consumed.
						dataContainer = (containerFilledFalg && dataContainer != null) ? dataContainer
								+ received : received;
						containerFilledFalg = true;
					}
				}
			} catch (InterruptedException ex) {
				// releaseWifi ends the wait for the network
			} catch (IOException ex) {
				// releaseWifi closes the socket, which ends receive
				if (TAG != null)
					Log.i(TAG, "link:" + ex.toString() + ex.getMessage() + "\r\n");
			}
		}
	};
}
