/*
 * Stand-in for the Wi-Fi light dimmer that AqDim drives: a device these machines lack. It is not
 * the device's firmware, only a plain replacement that keeps the dimmer's state and answers AqDim's
 * requests from it, so that the app's code can run.
 *
 * Run: java stubs/Dimmer.java [port]   (UDP on 127.0.0.1, port 14528 unless given)
 *
 * Each request is one datagram {mac:"<mac>",sn:"<n>",cmd:"<code>",data:"<fields joined by tab>"}
 * and CRLF; the answer goes back to its sender with the same mac, sn and cmd. Every 2 s each
 * address that has written to it gets the broadcast {mac:"all",...}, AqDim's heartbeat.
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Dimmer {

	public static final int PORT = 14528;
	public static final String TAB = "\t";

	private final DatagramSocket socket;
	private final Set<SocketAddress> senders = ConcurrentHashMap.newKeySet();
	private volatile boolean running = true;

	/** Every request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Levels A, B, C. */
	public final int[] levels = new int[3];
	/** templates[n][step - 1] is hour, minute, A, B, C of step 1 to 24 of template 1 to 5. */
	public final int[][][] templates = new int[6][24][5];
	public volatile int template = 1;
	public volatile int runMode = 0;
	/** Wi-Fi name, password, ip, port. */
	public volatile String[] wifi = null;
	private long clockOffset = 0;

	public Dimmer(int port) throws Exception {
		socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public Dimmer start() {
		new Thread(this::receive, "dimmer").start();
		new Thread(this::heartbeat, "dimmer-heartbeat").start();
		return this;
	}

	public void stop() {
		running = false;
		socket.close();
	}

	private void receive() {
		byte[] buffer = new byte[8192];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
				senders.add(packet.getSocketAddress());
				requests.add(request);
				System.out.println("request: " + request.trim());
				String answer = answer(request);
				System.out.println("answer:  " + answer.trim());
				send(answer, packet.getSocketAddress());
			} catch (Exception ex) {
				if (running)
					System.out.println("dimmer: " + ex);
			}
		}
	}

	private void heartbeat() {
		while (running) {
			for (SocketAddress to : senders)
				send("{mac:\"all\",sn:\"0\",cmd:\"\",data:\"\"}\r\n", to);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void send(String message, SocketAddress to) {
		try {
			byte[] data = message.getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (Exception ex) {
			if (running)
				System.out.println("dimmer: " + ex);
		}
	}

	private static String field(String message, String name) {
		int start = message.indexOf(name + ":\"") + name.length() + 2;
		return message.substring(start, message.indexOf('"', start));
	}

	private static int[] numbers(String[] fields, int from, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = Integer.parseInt(fields[from + i].trim());
		return values;
	}

	/** Reads 24 steps "b<n>", hour, minute, A, B, C starting at fields[from]. */
	private void keepSteps(int[][] steps, String[] fields, int from) {
		for (int i = 0; i < 24; i++)
			steps[i] = numbers(fields, from + i * 6 + 1, 5);
	}

	synchronized String answer(String request) {
		String cmd = field(request, "cmd");
		String[] data = field(request, "data").split(TAB, -1);
		String reply = "";
		switch (cmd) {
		case "001":
			System.arraycopy(numbers(data, 0, 3), 0, levels, 0, 3);
			break;
		case "002":
			templates[template][Integer.parseInt(data[0]) - 1] = numbers(data, 1, 5);
			break;
		case "003":
			wifi = data;
			break;
		case "004":
			StringBuilder sb = new StringBuilder("m");
			for (int level : levels)
				sb.append(TAB).append(level);
			for (int i = 0; i < 24; i++) {
				sb.append(TAB).append("b").append(i + 1);
				for (int value : templates[template][i])
					sb.append(TAB).append(value);
			}
			reply = sb.toString();
			break;
		case "005":
			System.arraycopy(numbers(data, 1, 3), 0, levels, 0, 3);
			keepSteps(templates[template], data, 4);
			break;
		case "006":
			int[] t = numbers(data, 0, 6);
			Calendar set = Calendar.getInstance();
			set.set(t[0], t[1] - 1, t[2], t[3], t[4], t[5]);
			clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
			Calendar clock = Calendar.getInstance();
			clock.setTimeInMillis(System.currentTimeMillis() + clockOffset);
			reply = "t1" + TAB + String.join(TAB, data) + TAB + "t2" + TAB + clock.get(Calendar.YEAR) + TAB
					+ (clock.get(Calendar.MONTH) + 1) + TAB + clock.get(Calendar.DAY_OF_MONTH) + TAB
					+ clock.get(Calendar.HOUR_OF_DAY) + TAB + clock.get(Calendar.MINUTE) + TAB
					+ clock.get(Calendar.SECOND);
			break;
		case "007":
			template = Integer.parseInt(data[0]);
			break;
		case "008":
			runMode = Integer.parseInt(data[0]);
			break;
		case "010":
			keepSteps(templates[Integer.parseInt(data[0])], data, 1);
			reply = data[0];
			break;
		default:
			break;
		}
		return "{mac:\"" + field(request, "mac") + "\",sn:\"" + field(request, "sn") + "\",cmd:\"" + cmd
				+ "\",data:\"" + reply + "\"}\r\n";
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new Dimmer(port).start();
		System.out.println("dimmer stand-in listening on 127.0.0.1:" + port);
	}
}
