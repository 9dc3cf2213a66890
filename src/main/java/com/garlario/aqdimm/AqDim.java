/*
 * Drives a Wi-Fi lighting device through three manual level sliders, a list of timed level entries
 * and an options menu for clock, sync, template and run-mode requests. Requests are text records
 * with mac, sn, cmd and data fields, appended to sendMessageList on the UI thread. The handleMcu
 * worker resends the list's head until a reply carrying macAddress arrives or the retry limit
 * passes. Replies are matched against per-request pending flags and timers, and results reach the
 * UI thread through mHandler, which parses data, updates views and opens dialogs. A second thread
 * polls the Wi-Fi state for the title bar.
 */
package com.garlario.aqdimm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Int constants here fall into three separate sets: handler message codes (msg.what), dialog ids
 * passed to showDialog, and menu item ids. Values repeat across sets; for example LOADFAIL and
 * LOADDATAFAIL are both 5. This causes no clash because each set is switched on in a different
 * method. A new constant must not collide within its own set.
 */
public class AqDim extends Activity {

	// static
	public static final String TAG = "AqDim";

	/**
	 * The activity itself, kept so inner listeners, dialogs and the worker threads can reach
	 * resources, toasts and string lookups.
	 */
	private Context thisContext = null;

	// 数据保存
	private HandleSave handleSave = null;

	private TabHost tabHost = null;
	private ListView smartListView = null;

	/**
	 * Owns listItem, the smart list's rows. Each row map carries itemTitle, number, hour, minute
	 * and progressA/B/C. The list click, the SMART dialog and the upload menu items read these
	 * keys, and the load-data parser writes them.
	 */
	private HandleListView handleListView = null;
	/**
	 * Tab tags: TABID1 holds the manual slider scroll view and TABID2 the smart list. The change
	 * listener only logs which one was picked.
	 */
	public static final String TABID1 = "tab1";
	public static final String TABID2 = "tab2";

	// title
	private ImageView logoTitle = null;
	private TextView leftTitleText = null;
	/**
	 * Shows the Wi-Fi state text that the state thread places in rightTitleString.
	 */
	private TextView rightTitleText = null;

	// Activity问候参数
	public static final int SETREQUESTCODE = 1;
	/**
	 * SETRESULTCODE is the result SetValue must return; onActivityResult ignores any other result
	 * or request code.
	 */
	public static final int SETRESULTCODE = 2;

	// data section
	public static final String dataSection = "\t";

	// seekBar
	private SeekBar seekBarA = null;
	private SeekBar seekBarB = null;
	private SeekBar seekBarC = null;

	// seekBar value
	private TextView seekBarAValueTextView = null;
	private TextView seekBarBValueTextView = null;
	private TextView seekBarCValueTextView = null;

	// power on/off
	private ImageButton lightOnOff = null;
	private boolean onoff = false;

	/**
	 * Folder on external storage handed to HandleSave. The smart list is stored under (smart,
	 * listItem) and the settings under (ipMessage, clientData).
	 */
	public static final String MESSAGEFILEDIR = Environment
			.getExternalStorageDirectory().getPath() + "/com.garlario.AqDim/";

	/**
	 * Connection and power settings. They are read from storage in onCreate, replaced by defaults
	 * when absent, and replaced again by what SetValue returns.
	 */
	private ClientData clientData = null;

	private LayoutInflater factory = null;

	/**
	 * Inflated once in onCreate and reused as the SMART dialog's view, so the sd* sliders and time
	 * picker fields stay bound to the controls that dialog shows.
	 */
	private View smartdialogdemo = null;
	// smart seekBar
	private SeekBar sdseekBarA = null;
	private SeekBar sdseekBarB = null;
	private SeekBar sdseekBarC = null;

	// smart seekBar value
	private TextView sdseekBarAValueTextView = null;
	private TextView sdseekBarBValueTextView = null;
	private TextView sdseekBarCValueTextView = null;

	private TimePicker smartTimePicker = null;

	private RelativeLayout sdRelativeLayout1 = null;

	// WIFI manage
	private WifiAdmin wifiAdmin = null;
	/**
	 * WIFIPROGRESS and WIFICONNECTFAIL serve both as handler codes posted by the worker and as
	 * dialog ids passed to showDialog.
	 */
	public static final int WIFIPROGRESS = 1;
	public static final int WIFICONNECTFAIL = 2;

	private static final int NOTCONNECTNET = 2;

	/**
	 * Handler code posted when the head of the queue is dropped after too many sends without a
	 * reply.
	 */
	public static final int SERVERNOTRESPONDING = 3;

	/**
	 * Dialog id of the smart-entry editor opened from the list.
	 */
	private static final int SMART = 3;

	/**
	 * Command codes go into the cmd field as three-digit strings. Replies are recognised by
	 * searching the received text for cmd:"NNN" with the same code.
	 */
	public static final String SETMANUALCMD = "001";

	public static final String SETBRAINCMD = "002";

	/**
	 * Connection wait in steps. The worker sleeps 600 ms per step, so 100 steps give about 60 s
	 * before the connect-fail dialog. This is also the progress dialog's maximum.
	 */
	public static final int MAXPROGRESS = 100;
	/**
	 * Send limit. The head is resent on each 50 ms worker pass and is dropped once sendCount goes
	 * past 10, that is, on the 11th send without a reply.
	 */
	public static final int MAXSENDCOUNT = 10;

	public static final String SETWIFICMD = "003";

	public static final String LOADDATACMD = "004";
	public static final String UPLOADDATACMD = "005";
	public static final String SETRTCCMD = "006";
	public static final String SETTEMPLATECMD = "007";
	public static final String SETRUNMODELCMD = "008";
	public static final String TESTCONNECT = "009";
	public static final String UPLOADDATATOTEMPLATECMD = "010";

	/**
	 * Created in onCreateDialog(WIFIPROGRESS); mHandler moves its bar and dismisses it.
	 */
	private ProgressDialog wifiConnectDialog;
	/**
	 * Makes showDialog(WIFIPROGRESS) run on the first progress message only.
	 */
	private boolean progressDialogInit = false;
	/**
	 * Written by the worker before each WIFIPROGRESS message and read when the handler runs, so
	 * the bar shows the latest value rather than the one at posting time.
	 */
	private int progress = 0;
	private Thread handleMcu = null;
	/**
	 * Loop flags for the two threads; clearing them ends the loops. A false handleMcuContinue also
	 * makes the send paths that check the link show the not-connected toast instead of queuing.
	 */
	private boolean handleMcuContinue = true;
	private Thread handleWifiState = null;
	private boolean handleWifiStateContinue = true;

	/**
	 * Placed in the mac field of each queued record. The worker also uses it to pick this device's
	 * replies out of the received text by the prefix {mac:"<macAddress>.
	 */
	private String macAddress = null;
	/**
	 * Outgoing queue; index 0 is the message in flight. UI code appends to it. The worker sends
	 * the head and removes it on a reply or after the send limit.
	 */
	private List<String> sendMessageList = null;

	/**
	 * Record sequence number from 1 to 99999. Each builder increments it first and wraps 99999
	 * back to 1.
	 */
	private int serialNumber = 0;
	/**
	 * Sends of the current head without a reply. It is reset to 0 when a reply arrives or the head
	 * is dropped.
	 */
	private int sendCount = 0;
	/**
	 * Set true by the worker, and again by the handler, when a head is dropped unanswered.
	 * onActivityResult clears it before its wait and reads it afterwards.
	 */
	private boolean sendError = false;

	/**
	 * Each request that expects a reply has an Enable flag and a WaitTime stamp, and the sender
	 * sets both. The worker posts that request's fail code when Enable is still set and more than
	 * 1000 ms have passed. The handler clears both on success or failure.
	 */
	private boolean loadDataEnable = false;
	/**
	 * Copy of the received text handed from the worker to the HANDLELOADDATA branch of mHandler.
	 */
	private String loadDataString = null;
	private long loadDataWaitTime = 0;
	private boolean upLoadDataEnable = false;
	private long upLoadDataWaitTime = 0;

	private boolean recRtcEnable = false;
	/**
	 * recRtcString carries the clock reply to HANDLERECRTC. rtcDialogString is the text built from
	 * it for the RTCSUCCESS dialog.
	 */
	private String recRtcString = null;
	private String rtcDialogString = null;

	/**
	 * Reply text for the upload-to-template request, and the single character taken from it for
	 * the success dialog.
	 */
	private String recUploadToTemplateString = null;
	private String uploadToTemplateDialogString = null;

	private long recRtcWaitTime = 0;

	/**
	 * Handler codes for replies that need parsing on the UI thread.
	 */
	public static final int HANDLELOADDATA = 4;
	public static final int HANDLERECRTC = 8;

	/**
	 * Shared AlertDialog builder, replaced in each onCreateDialog case before use.
	 */
	private Builder builder = null;

	/**
	 * Latest Wi-Fi state text. The state thread sets it and the SETRIGHTTITLE handler shows it. It
	 * is also passed as RIGHTTITLE to SetValue and Help.
	 */
	private String rightTitleString = null;

	/**
	 * Time of the last sign of life. It is set when the link is first seen connected and refreshed
	 * by each received record containing mac:"all". More than 8000 ms without one marks the link
	 * HasbeenDisconnected.
	 */
	private long connectWaitTime = 0;

	private boolean setTemplateEnable = false;
	private long setTemplateWaitTime = 0;

	private boolean setRunModelEnable = false;
	private long setRunModelWaitTime = 0;

	private long uploadDataToTemplateWaitTime = 0;
	private boolean uploadDataToTemplateEnable = false;

	/**
	 * Values sent as data with SETRUNMODELCMD.
	 */
	public static final int SMARTMODEL = 1;
	public static final int NORMALMODEL = 2;

	/**
	 * Kept so the template menu handlers can rewrite the titles of items 0 to 4, which stand for
	 * templates 1 to 5.
	 */
	private SubMenu templateSubMenu = null;

	public static int newPosition = 0;

	/**
	 * Set by the list click. lv is the list whose adapter the SMART dialog refreshes. clickedItem
	 * is the row map the dialog writes its edits into and whose number it sends.
	 */
	public static ListView lv = null;
	private static HashMap<String, Object> clickedItem = null;

	// Listen
	protected OnTabChangeListener tabhostChangedListener = new OnTabChangeListener() {
		// Only logs the tag of the selected tab; switching tabs sends nothing.
		@Override
		public void onTabChanged(String tabId) {
			if (tabId.equals(TABID1))
				if (TAG != null)
					Log.i(TAG, "TABID1");//$NON-NLS-1$
			if (tabId.equals(TABID2))
				if (TAG != null)
					Log.i(TAG, "TABID2");//$NON-NLS-1$
		}
	};

	/**
	 * Shared by the three manual sliders and the three dialog sliders. It updates the matching
	 * value label and checks the link. For user drags it then queues a SETMANUALCMD with the
	 * current values of the touched slider group.
	 */
	protected OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			int seekBarId = seekBar.getId();

			// set value textview
			switch (seekBarId) {
			case R.id.seekBarA:
				seekBarAValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			case R.id.seekBarB:
				seekBarBValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			case R.id.seekBarC:
				seekBarCValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			case R.id.sdseekBarA:
				sdseekBarAValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			case R.id.sdseekBarB:
				sdseekBarBValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			case R.id.sdseekBarC:
				sdseekBarCValueTextView.setText("" + progress);//$NON-NLS-1$
				break;
			default:
				break;
			}

			// The link counts as unusable in the Connecting, NotConnected and HasbeenDisconnected
			// states. This check runs before the fromUser test, so programmatic setProgress calls
			// also show the toast while the link is unusable. These come from the power button,
			// the list click and a data load.
			boolean wifiSendNotConnected = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected = wifiSendNotConnected
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			// When the worker was cancelled or the link is unusable, a short toast replaces the
			// send.
			if (!handleMcuContinue | wifiSendNotConnected) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				// Only user drags queue a message; programmatic changes stop after the label
				// update and the link check.
				if (fromUser) {
					// The head stays: it is in flight, and its reply pops it. The worker thread
					// pops the head too, so the scan holds the list's lock.
					synchronized (sendMessageList) {
						for (int i = 1; i < sendMessageList.size(); i++) {
							if (sendMessageList.get(i).indexOf(
									"cmd:\"" + SETMANUALCMD + "\",") != -1) {//$NON-NLS-1$
								sendMessageList.remove(i);
							}
						}
					}
					int progressA, progressB, progressC;

					progressA = 0;
					progressB = 0;
					progressC = 0;

					// Decides which three sliders to read: the manual group or the dialog group.
					boolean seektouch = seekBarId == R.id.seekBarA;
					seektouch = seektouch | (seekBarId == R.id.seekBarB);
					seektouch = seektouch | (seekBarId == R.id.seekBarC);

					if (seektouch) {
						progressA = seekBarA.getProgress();
						progressB = seekBarB.getProgress();
						progressC = seekBarC.getProgress();
					} else {
						seektouch = seekBarId == R.id.sdseekBarA;
						seektouch = seektouch | (seekBarId == R.id.sdseekBarB);
						seektouch = seektouch | (seekBarId == R.id.sdseekBarC);
						if (seektouch) {
							progressA = sdseekBarA.getProgress();
							progressB = sdseekBarB.getProgress();
							progressC = sdseekBarC.getProgress();
						}
					}

					// Example: serialNumber 99999 increments to 100000, fails the bound and
					// restarts at 1.
					if (++serialNumber > 99999)
						serialNumber = 1;

					// Example record for levels 10, 20 and 30:
					// {mac:"<mac>",sn:"7",cmd:"001",data:"10<TAB>20<TAB>30"} followed by CR LF.
					String ss = "{" + //$NON-NLS-1$
							"mac:\"" //$NON-NLS-1$
							+ macAddress
							+ "\"," //$NON-NLS-1$
							+ "sn:\"" //$NON-NLS-1$
							+ serialNumber
							+ "\"," //$NON-NLS-1$
							+ "cmd:\"" //$NON-NLS-1$
							+ SETMANUALCMD
							+ "\"," //$NON-NLS-1$
							+ "data:\"" //$NON-NLS-1$
							+ progressA
							+ dataSection
							+ progressB
							+ dataSection
							+ progressC
							+ "\"" //$NON-NLS-1$
							+ "}" + "\r\n";//$NON-NLS-1$
					// Only queued here; the worker thread does the actual send.
					sendMessageList.add(ss);
				}
			}
		}
	};

	protected OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			case R.id.lightOnOff:
				// Turning off: the button shows the off image, the manual sliders drop to 0, and
				// one SETMANUALCMD with 0, 0, 0 is queued. The setProgress calls reach
				// seekBarListener with fromUser false, so they queue nothing themselves.
				if (onoff) {
					onoff = false;
					lightOnOff.setImageDrawable(thisContext.getResources()
							.getDrawable(R.drawable.lightoff));

					seekBarA.setProgress(0);
					seekBarB.setProgress(0);
					seekBarC.setProgress(0);

					boolean wifiSendNotConnected = wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.Connecting)
							| wifiAdmin.wifiState
									.equals(WifiAdmin.STATE.NotConnected);

					wifiSendNotConnected = wifiSendNotConnected
							| wifiAdmin.wifiState
									.equals(WifiAdmin.STATE.HasbeenDisconnected);

					if (!handleMcuContinue | wifiSendNotConnected) {
						Toast.makeText(
								thisContext,
								thisContext
										.getString(R.string.wifiSendNotConnectMessage),
								Toast.LENGTH_SHORT).show();
					} else {
						if (++serialNumber > 99999)
							serialNumber = 1;

						String ss = "{" + //$NON-NLS-1$
								"mac:\"" //$NON-NLS-1$
								+ macAddress
								+ "\"," //$NON-NLS-1$
								+ "sn:\"" //$NON-NLS-1$
								+ serialNumber
								+ "\"," //$NON-NLS-1$
								+ "cmd:\"" //$NON-NLS-1$
								+ SETMANUALCMD
								+ "\"," //$NON-NLS-1$
								+ "data:\"" //$NON-NLS-1$
								+ 0
								+ dataSection
								+ 0
								+ dataSection
								+ 0
								+ "\"" //$NON-NLS-1$
								+ "}" + "\r\n";//$NON-NLS-1$
						sendMessageList.add(ss);
					}
				} else {
					// Turning on mirrors the off path, with each slider's maximum as the level
					// sent.
					onoff = true;
					lightOnOff.setImageDrawable(thisContext.getResources()
							.getDrawable(R.drawable.lighton));

					seekBarA.setProgress(seekBarA.getMax());
					seekBarB.setProgress(seekBarB.getMax());
					seekBarC.setProgress(seekBarC.getMax());

					boolean wifiSendNotConnected = wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.Connecting)
							| wifiAdmin.wifiState
									.equals(WifiAdmin.STATE.NotConnected);

					wifiSendNotConnected = wifiSendNotConnected
							| wifiAdmin.wifiState
									.equals(WifiAdmin.STATE.HasbeenDisconnected);

					if (!handleMcuContinue | wifiSendNotConnected) {
						Toast.makeText(
								thisContext,
								thisContext
										.getString(R.string.wifiSendNotConnectMessage),
								Toast.LENGTH_SHORT).show();
					} else {
						if (++serialNumber > 99999)
							serialNumber = 1;

						String ss = "{" + //$NON-NLS-1$
								"mac:\"" //$NON-NLS-1$
								+ macAddress
								+ "\"," //$NON-NLS-1$
								+ "sn:\"" //$NON-NLS-1$
								+ serialNumber
								+ "\"," //$NON-NLS-1$
								+ "cmd:\"" //$NON-NLS-1$
								+ SETMANUALCMD
								+ "\"," //$NON-NLS-1$
								+ "data:\"" //$NON-NLS-1$
								+ seekBarA.getMax()
								+ dataSection
								+ seekBarB.getMax()
								+ dataSection
								+ seekBarC.getMax() + "\"" //$NON-NLS-1$
								+ "}" + "\r\n";//$NON-NLS-1$
						sendMessageList.add(ss);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Opening an entry sends the row's stored levels at once as a SETMANUALCMD preview. It then
	 * loads the dialog controls from the row and shows the SMART dialog.
	 */
	protected OnItemClickListener smartItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			lv = (ListView) parent;
			newPosition = position;
			// The row must hold Integer values under progressA, progressB, progressC, hour and
			// minute; the casts below throw otherwise.
			clickedItem = (HashMap<String, Object>) lv
					.getItemAtPosition(position);

			boolean wifiSendNotConnected = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected = wifiSendNotConnected
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				// The preview uses the row's saved levels, not the dialog's.
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETMANUALCMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ clickedItem.get("progressA") + dataSection //$NON-NLS-1$
						+ clickedItem.get("progressB") + dataSection //$NON-NLS-1$
						+ clickedItem.get("progressC") + "\"}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
			}

			// These setProgress calls arrive with fromUser false, so they queue no further
			// message.
			sdseekBarA.setProgress((Integer) clickedItem.get("progressA"));//$NON-NLS-1$
			sdseekBarB.setProgress((Integer) clickedItem.get("progressB"));//$NON-NLS-1$
			sdseekBarC.setProgress((Integer) clickedItem.get("progressC"));//$NON-NLS-1$
			smartTimePicker.setCurrentHour((Integer) clickedItem.get("hour"));//$NON-NLS-1$
			smartTimePicker.setCurrentMinute((Integer) clickedItem.get("minute"));//$NON-NLS-1$

			// Makes the dialog layout able to take focus in touch mode and gives it focus before
			// the dialog opens.
			if (!sdRelativeLayout1.isFocusableInTouchMode()) {
				sdRelativeLayout1.setFocusableInTouchMode(true);
			}

			sdRelativeLayout1.requestFocus();

			// onCreateDialog builds the SMART dialog on the first call only. Later calls show the
			// same dialog with the reused view.
			showDialog(SMART);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title layout to apply.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.main_titlebar);
		thisContext = this;

		// Created before the list and settings because both are read through it below.
		handleSave = new HandleSave(thisContext, MESSAGEFILEDIR);

		// ////title////////////
		logoTitle = (ImageView) findViewById(R.id.logoTitle);
		// Logo capped at 100 by 100 pixels with its aspect ratio kept.
		logoTitle.setImageDrawable(thisContext.getResources().getDrawable(
				R.drawable.ic_launcher));
		logoTitle.setAdjustViewBounds(true);
		logoTitle.setMaxHeight(100);
		logoTitle.setMaxWidth(100);

		leftTitleText = (TextView) findViewById(R.id.leftTitleText);
		leftTitleText.setText(thisContext.getResources().getString(
				R.string.app_name));
		// The right title starts at the not-connected text until the state thread posts the real
		// state.
		rightTitleText = (TextView) findViewById(R.id.rightTitleText);
		rightTitleText.setText(thisContext.getResources().getString(
				R.string.WifiNotConnected));
		// ////title////////////

		// ////tabhost///////
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// Both tabs use icon-only indicators with empty labels.
		tabHost.addTab(tabHost
				.newTabSpec(TABID1)
				.setContent(R.id.normalscrollView)
				.setIndicator(
						"",//$NON-NLS-1$
						getResources().getDrawable(R.drawable.normallog)));
		tabHost.addTab(tabHost.newTabSpec(TABID2).setContent(R.id.smartListView).setIndicator("",//$NON-NLS-1$
				getResources().getDrawable(R.drawable.smartlog)));

		// ////tabhost///////

		// ////smartListView///////
		smartListView = (ListView) findViewById(R.id.smartListView);
		smartListView.setOnItemClickListener(smartItemListener);

		handleListView = new HandleListView(thisContext);

		// The stored object is cast unchecked to the row list; null means nothing was saved yet.
		List<Map<String, Object>> savedListItem = (List<Map<String, Object>>) handleSave
				.readObject("smart", "listItem");//$NON-NLS-1$//$NON-NLS-2$

		// With no saved list, the default rows are built from an all-zero entry, passing 24 as the
		// count. The load parser replaces rows by index up to 24, so the list must hold that many.
		if (savedListItem == null) {
			SmartMessage smartMessage = new SmartMessage();
			smartMessage.progressA = 0;
			smartMessage.progressB = 0;
			smartMessage.progressC = 0;
			smartMessage.hour = 0;
			smartMessage.minute = 0;
			handleListView.addSameItem(
					thisContext.getString(R.string.itemTitle), smartMessage, 24);
		} else {
			// Otherwise the saved rows replace the list directly.
			handleListView.listItem = savedListItem;
		}
		handleListView.refreshListItem(smartListView);
		// ////smartListView///////

		// ////seekbar////////////
		seekBarA = (SeekBar) findViewById(R.id.seekBarA);
		// Each manual slider shares seekBarListener and takes its own track drawable with a common
		// thumb.
		seekBarA.setOnSeekBarChangeListener(seekBarListener);
		seekBarA.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarwhitebackground));
		seekBarA.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		seekBarA.setThumbOffset(0);

		seekBarB = (SeekBar) findViewById(R.id.seekBarB);
		seekBarB.setOnSeekBarChangeListener(seekBarListener);
		seekBarB.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarbluebackground));
		seekBarB.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		seekBarB.setThumbOffset(0);

		seekBarC = (SeekBar) findViewById(R.id.seekBarC);
		seekBarC.setOnSeekBarChangeListener(seekBarListener);
		seekBarC.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarmoonbluebackground));
		seekBarC.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		seekBarC.setThumbOffset(0);

		seekBarAValueTextView = (TextView) findViewById(R.id.seekBarAValueTextView);
		seekBarBValueTextView = (TextView) findViewById(R.id.seekBarBValueTextView);
		seekBarCValueTextView = (TextView) findViewById(R.id.seekBarCValueTextView);

		// Starts with the off image, matching onoff false.
		lightOnOff = (ImageButton) findViewById(R.id.lightOnOff);
		lightOnOff.setImageDrawable(thisContext.getResources().getDrawable(
				R.drawable.lightoff));
		lightOnOff.setAdjustViewBounds(true);
		lightOnOff.setMaxHeight(200);
		lightOnOff.setMaxWidth(200);
		lightOnOff.setOnClickListener(clickListener);
		// ////seekbar////////////

		// ////Dialog////////////
		factory = LayoutInflater.from(thisContext);
		// Inflated with no parent because AlertDialog.Builder.setView attaches it later.
		smartdialogdemo = factory.inflate(R.layout.smartdialogdemo, null);
		sdRelativeLayout1 = (RelativeLayout) smartdialogdemo
				.findViewById(R.id.sdRelativeLayout1);

		sdseekBarA = (SeekBar) smartdialogdemo.findViewById(R.id.sdseekBarA);
		sdseekBarA.setOnSeekBarChangeListener(seekBarListener);
		sdseekBarA.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarwhitebackground));
		sdseekBarA.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		sdseekBarA.setThumbOffset(0);

		sdseekBarB = (SeekBar) smartdialogdemo.findViewById(R.id.sdseekBarB);
		sdseekBarB.setOnSeekBarChangeListener(seekBarListener);
		sdseekBarB.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarbluebackground));
		sdseekBarB.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		sdseekBarB.setThumbOffset(0);

		sdseekBarC = (SeekBar) smartdialogdemo.findViewById(R.id.sdseekBarC);
		sdseekBarC.setOnSeekBarChangeListener(seekBarListener);
		sdseekBarC.setProgressDrawable(thisContext.getResources().getDrawable(
				R.drawable.seekbarmoonbluebackground));
		sdseekBarC.setThumb(thisContext.getResources().getDrawable(
				R.drawable.seekbarthumb));
		sdseekBarC.setThumbOffset(0);

		sdseekBarAValueTextView = (TextView) smartdialogdemo
				.findViewById(R.id.sdseekBarAValueTextView);
		sdseekBarBValueTextView = (TextView) smartdialogdemo
				.findViewById(R.id.sdseekBarBValueTextView);
		sdseekBarCValueTextView = (TextView) smartdialogdemo
				.findViewById(R.id.sdseekBarCValueTextView);

		smartTimePicker = (TimePicker) smartdialogdemo
				.findViewById(R.id.smartTimePicker);
		smartTimePicker.setIs24HourView(true);

		// ////Dialog////////////

		// 相关设置读取///////////////////////////
		clientData = (ClientData) handleSave.readObject("ipMessage",//$NON-NLS-1$
				"clientData");//$NON-NLS-1$

		if (clientData == null) {
			if (TAG != null)
				Log.i(TAG, "not found clientData");//$NON-NLS-1$
			// First run: the settings come from ClientData's default constants.
			clientData = new ClientData(//
					ClientData.USERHINTSTRING,//
					ClientData.PASSWORDHINTSTRING,//
					ClientData.NEWPASSWORDHINTSTRING,//$NON-NLS-1$
					ClientData.CHECKNEWPASSWORDHINTSTRING,//$NON-NLS-1$
					ClientData.POWERONHINTBOOLEAN,//
					ClientData.IPHINTSTRING,//
					ClientData.PORT//
					);
		} else {
			// The logged summary leaves out the password.
			String usemsg = "user:" + clientData.user + "\r\n"//$NON-NLS-1$//$NON-NLS-2$
					+ "powerOn:" + clientData.powerOn + "\r\n"//$NON-NLS-1$//$NON-NLS-2$
					+ "ip:" + clientData.ip + "\r\n"//$NON-NLS-1$//$NON-NLS-2$
					+ "port:" + clientData.port + "\r\n";//$NON-NLS-1$//$NON-NLS-2$
			if (TAG != null)
				Log.i(TAG, "usemsg" + usemsg);//$NON-NLS-1$
		}
		// 相关设置读取///////////////////////////

		sendMessageList = Collections.synchronizedList(new ArrayList<String>());

		// The Wi-Fi helper is built from the stored settings, with user passed where the SSID
		// goes.
		wifiAdmin = new WifiAdmin(thisContext, clientData.user,// ssid
				clientData.password, 3, clientData.ip, clientData.port);

		// Read once here; later settings changes do not refresh it.
		macAddress = wifiAdmin.getMacAddress();

		// Each flag is set true before its thread starts, since both loops test it at entry.
		handleMcuContinue = true;
		handleMcu = new Thread(handleMcuRunnable);
		handleMcu.start();

		handleWifiStateContinue = true;
		handleWifiState = new Thread(handleWifiStateRunnable);
		handleWifiState.start();
	}

	/**
	 * Immediate send through wifiAdmin, used by the worker thread. A false return shows the
	 * not-connected toast.
	 */
	public void wifiSend(String sendmsg) {
		if (!wifiAdmin.sendWifiMessage(sendmsg)) {
			Toast.makeText(thisContext,
					thisContext.getString(R.string.wifiSendNotConnectMessage),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds each dialog on its first showDialog call. Android reuses it afterwards, so text that
	 * changes per use is refreshed in onPrepareDialog. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WIFIPROGRESS:
			wifiConnectDialog = new ProgressDialog(thisContext);
			wifiConnectDialog.setIcon(thisContext.getResources().getDrawable(//
					R.drawable.connect));
			// The progress dialog can be closed only by its two buttons.
			wifiConnectDialog.setCanceledOnTouchOutside(false);
			wifiConnectDialog.setCancelable(false);
			wifiConnectDialog.setTitle(thisContext.getResources().getString(
					R.string.dialogConnectNetTitle));
			wifiConnectDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			wifiConnectDialog.setMessage(thisContext.getResources().getString(
					R.string.connectNetMessage));

			wifiConnectDialog.setMax(MAXPROGRESS);

			// Hides the dialog but leaves the worker waiting for the link.
			wifiConnectDialog.setButton(//
					DialogInterface.BUTTON_POSITIVE,//
					thisContext.getResources().getString(R.string.yesIKnow),//
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							wifiConnectDialog.dismiss();

							Toast.makeText(
									thisContext,
									thisContext
											.getResources()
											.getString(
													R.string.continueConnectNetMessage),
									Toast.LENGTH_LONG).show();
						}
					});

			// Cancel drops the Wi-Fi link and clears handleMcuContinue. That ends the worker's
			// wait loop, suppresses the fail dialog and keeps the main send loop from starting.
			wifiConnectDialog.setButton(//
					DialogInterface.BUTTON_NEGATIVE,//
					thisContext.getString(R.string.cancelConnectButton),//
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();

							wifiAdmin.releaseWifi();

							handleMcuContinue = false;
							Thread.interrupted();

							Toast.makeText(
									thisContext,
									thisContext.getResources().getString(
											R.string.cancelConnectMessage),
									Toast.LENGTH_LONG).show();
						}
					});
			dialog = wifiConnectDialog;
			break;

		// Shown when the worker's wait ends without a connection. Its button also closes the
		// progress dialog, which is otherwise left open at 99.
		case WIFICONNECTFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.canNotConnectNetMessage));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							if (wifiConnectDialog != null) {
								wifiConnectDialog.dismiss();
							}
							wifiAdmin.releaseWifi();

							Toast.makeText(
									thisContext,
									thisContext
											.getResources()
											.getString(
													R.string.canNotConnectNetMessage),
									Toast.LENGTH_LONG).show();
						}
					});
			dialog = builder.create();
			break;

		// Editor for one smart row; its view is smartdialogdemo, filled in by the list click.
		case SMART:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.smartdialog));
			builder.setTitle(thisContext.getResources().getString(
					R.string.smartdialogtitle));
			builder.setView(smartdialogdemo);

			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.dialogPositiveButton),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The edited values are written back into the map from the last list
							// click (clickedItem), and the whole list is saved. SETBRAINCMD then sends
							// the item number, hour, minute, A, B and C. Example data: 3, 7, 30,
							// 10, 20, 30, separated by tabs.
							SmartMessage smartMessage = new SmartMessage();
							smartMessage.progressA = sdseekBarA.getProgress();
							smartMessage.progressB = sdseekBarB.getProgress();
							smartMessage.progressC = sdseekBarC.getProgress();
							smartMessage.hour = smartTimePicker
									.getCurrentHour();
							smartMessage.minute = smartTimePicker
									.getCurrentMinute();

							clickedItem.put("progressA", smartMessage.progressA);//$NON-NLS-1$
							clickedItem.put("progressB", smartMessage.progressB);//$NON-NLS-1$
							clickedItem.put("progressC", smartMessage.progressC);//$NON-NLS-1$
							clickedItem.put("hour", smartMessage.hour);//$NON-NLS-1$
							clickedItem.put("minute", smartMessage.minute);//$NON-NLS-1$

							handleListView.makeText(clickedItem, smartMessage);

							// Refreshes the list that was clicked so the edited row text appears.
							BaseAdapter mAd = (BaseAdapter) lv.getAdapter();
							mAd.notifyDataSetChanged();

							// The list is saved before the link check, so edits are kept even when
							// nothing can be sent.
							handleSave.saveObject("smart", "listItem",//$NON-NLS-1$//$NON-NLS-2$
									handleListView.listItem);

							dialog.dismiss();

							boolean wifiSendNotConnected = wifiAdmin.wifiState
									.equals(WifiAdmin.STATE.Connecting)
									| wifiAdmin.wifiState
											.equals(WifiAdmin.STATE.NotConnected);

							wifiSendNotConnected = wifiSendNotConnected
									| wifiAdmin.wifiState
											.equals(WifiAdmin.STATE.HasbeenDisconnected);

							if (!handleMcuContinue | wifiSendNotConnected) {
								Toast
										.makeText(
												thisContext,
												thisContext
														.getResources()
														.getString(
																R.string.wifiSendNotConnectMessage),
												Toast.LENGTH_SHORT).show();
							} else {
								if (++serialNumber > 99999)
									serialNumber = 1;

								String ss = "{" + //$NON-NLS-1$
										"mac:\"" //$NON-NLS-1$
										+ macAddress
										+ "\"," //$NON-NLS-1$
										+ "sn:\"" //$NON-NLS-1$
										+ serialNumber
										+ "\"," //$NON-NLS-1$
										+ "cmd:\"" //$NON-NLS-1$
										+ SETBRAINCMD
										+ "\"," //$NON-NLS-1$
										+ "data:\"" //$NON-NLS-1$
										+ clickedItem.get("number") //$NON-NLS-1$
										+ dataSection
										+ smartMessage.hour
										+ dataSection
										+ smartMessage.minute
										+ dataSection
										+ smartMessage.progressA
										+ dataSection
										+ smartMessage.progressB
										+ dataSection
										+ smartMessage.progressC + "\"}"//$NON-NLS-1$
										+ "\r\n";//$NON-NLS-1$
								sendMessageList.add(ss);
							}
						}
					});

			builder.setNegativeButton(thisContext.getResources().getString(
					R.string.dialogNegativeButton),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		// Result notices follow whose single button only dismisses them; TEMPLATESUCESS and
		// SETWARNING add their own actions.
		case LOADDATASUCCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.LOADDATASUCCESS));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case LOADDATAFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.LOADDATAFAIL));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case UPLOADDATASUCCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.UPLOADDATASUCCESS));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case UPLOADDATAFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.UPLOADDATAFAIL));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		// The message set here is used on first creation; onPrepareDialog replaces it on each
		// later showing.
		case RTCSUCCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(rtcDialogString);
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case RTCFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.RTCFAIL));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		// Confirming a template change queues LOADDATACMD and arms the load timer, so the levels
		// and rows are read back from the device. This button does not check the link first.
		case TEMPLATESUCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.TEMPLATESUCESS));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (++serialNumber > 99999)
								serialNumber = 1;

							String ss = "{" + //$NON-NLS-1$
									"mac:\"" //$NON-NLS-1$
									+ macAddress
									+ "\"," //$NON-NLS-1$
									+ "sn:\"" //$NON-NLS-1$
									+ serialNumber
									+ "\"," //$NON-NLS-1$
									+ "cmd:\"" //$NON-NLS-1$
									+ LOADDATACMD
									+ "\"," //$NON-NLS-1$
									+ "data:\"" //$NON-NLS-1$
									+ "\"}" + "\r\n";//$NON-NLS-1$

							sendMessageList.add(ss);
							// The send time starts the 1000 ms reply window that the worker
							// checks.
							loadDataWaitTime = System.currentTimeMillis();
							loadDataEnable = true;

							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case TEMPLATEFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.TEMPLATEFAIL));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case RUNMODELSUCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.RUNMODELSUCESS));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case RUNMODELFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.RUNMODELFAIL));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case UPLOADTOTEMPLATESUCESS:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.uploadDataToTemplateSucess)
					+ " " + uploadToTemplateDialogString);//$NON-NLS-1$
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		case UPLOADTOTEMPLATEFAIL:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.error));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.uploadDataToTemplateFail));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.yesIKnow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		// Warns before opening settings. Continue starts SetValue for a result with the current
		// settings and title.
		case SETWARNING:
			builder = new Builder(thisContext);
			builder.setIcon(thisContext.getResources().getDrawable(
					R.drawable.success));
			builder.setCancelable(false);
			builder.setTitle(thisContext.getResources().getString(
					R.string.messageDialogTitle));
			builder.setMessage(thisContext.getResources().getString(
					R.string.setWarning));
			builder.setPositiveButton(thisContext.getResources().getString(
					R.string.setcontinue),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent intent = new Intent();
							intent.setClass(thisContext, SetValue.class);
							// ClientData travels as the SET extra and comes back as SETBACK.
							intent.putExtra("SET", clientData);//$NON-NLS-1$
							intent.putExtra("RIGHTTITLE", rightTitleString);//$NON-NLS-1$
							startActivityForResult(intent, SETREQUESTCODE);

							dialog.dismiss();
						}
					});

			builder.setNegativeButton(thisContext.getResources().getString(
					R.string.dialogNegativeButton),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Called before each showing of a cached dialog. It refreshes the two dialogs whose text comes
	 * from the latest reply.
	 */
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case RTCSUCCESS:
			((AlertDialog) dialog).setMessage(rtcDialogString);
			break;

		case UPLOADTOTEMPLATESUCESS:
			((AlertDialog) dialog).setMessage(this.getResources().getString(
					R.string.uploadDataToTemplateSucess)
					+ " " + uploadToTemplateDialogString);//$NON-NLS-1$
			break;

		default:
			break;
		}

	}

	/**
	 * Top-level items sit in group 0 and submenu items in group 1. The order argument equals the
	 * item id, so the menu order follows the numeric ids.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, TIMEID, 1, thisContext.getResources()
				.getString(R.string.OptionsMenuNameTIME));
		SubMenu subMenu = menu.addSubMenu(0, SYNCDATAID, 2, thisContext
				.getResources().getString(R.string.OptionsMenuNameSYNCDATA));
		subMenu.add(1, LOADDATAID, 3, thisContext.getResources().getString(
				R.string.OptionsMenuNameLOADDATA));
		subMenu.add(1, UPLOADDATAID, 4, thisContext.getResources().getString(
				R.string.OptionsMenuNameUPLOADDATA));
		// Template items are added in template order, so getItem(0) to getItem(4) match templates
		// 1 to 5.
		templateSubMenu = menu.addSubMenu(0, SETTEMPLATEID, 5, thisContext
				.getResources().getString(R.string.OptionsMenuNameSETTEMPLATE));
		templateSubMenu.add(1, SETTEMPLATE1ID, 6, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSETTEMPLATE1));
		templateSubMenu.add(1, SETTEMPLATE2ID, 7, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSETTEMPLATE2));
		templateSubMenu.add(1, SETTEMPLATE3ID, 8, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSETTEMPLATE3));
		templateSubMenu.add(1, SETTEMPLATE4ID, 9, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSETTEMPLATE4));
		templateSubMenu.add(1, SETTEMPLATE5ID, 10, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSETTEMPLATE5));
		
		SubMenu runModelSubMenu = menu.addSubMenu(0, SETRUNMODELID, 11,
				thisContext.getResources().getString(
						R.string.OptionsMenuNameSETRUNMODEL));
		runModelSubMenu.add(1, NORMALMODELID, 12, thisContext.getResources()
				.getString(R.string.OptionsMenuNameNORMALMODEL));
		runModelSubMenu.add(1, SMARTMODELID, 13, thisContext.getResources()
				.getString(R.string.OptionsMenuNameSMARTMODEL));
		menu.add(0, EXITID, 14, thisContext.getResources()
				.getString(R.string.OptionsMenuNameExit));
		menu.add(0, SETID, 15, thisContext.getResources().getString(
				R.string.OptionsMenuNameSet));
		
		menu.add(0, HELPID, 16, thisContext.getResources().getString(
				R.string.OptionsMenuNameHelp));
		
		// Sends the smart rows to device template 5 through UPLOADDATATOTEMPLATECMD.
		menu.add(0, UPLOADTOTEMPLATE5ID, 17, thisContext.getResources().getString(
				R.string.uploadDataToTemplate5));
		return true;
	}

	// static final
	private static final int TIMEID = 1;
	/**
	 * SYNCDATAID, SETTEMPLATEID and SETRUNMODELID open submenus; onOptionsItemSelected has no case
	 * for them.
	 */
	private static final int SYNCDATAID = 2;
	private static final int LOADDATAID = 3;
	private static final int UPLOADDATAID = 4;
	private static final int SETTEMPLATEID = 5;
	private static final int SETTEMPLATE1ID = 6;
	private static final int SETTEMPLATE2ID = 7;
	private static final int SETTEMPLATE3ID = 8;
	private static final int SETTEMPLATE4ID = 9;
	private static final int SETTEMPLATE5ID = 10;
	private static final int SETRUNMODELID = 11;
	private static final int NORMALMODELID = 12;
	private static final int SMARTMODELID = 13;
	private static final int EXITID = 14;
	private static final int SETID = 15;
	private static final int HELPID = 16;
	private static final int UPLOADTOTEMPLATE5ID = 17;
	/**
	 * A dialog id, not a menu id. It shares the value 16 with HELPID but is passed only to
	 * showDialog.
	 */
	private static final int SETWARNING = 16;

	/**
	 * Each case that sends repeats the same link check, builds a record and queues it. It then
	 * sets that request's Enable flag and WaitTime so the worker can match or time out the reply.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case TIMEID:
			boolean wifiSendNotConnected = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected = wifiSendNotConnected
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				// Time.month counts from 0, so it is raised by one before sending; for example,
				// March is stored as 2 and sent as 3. The year, day and clock fields go as they
				// are.
				Time systemTime = new Time();
				systemTime.setToNow();
				systemTime.month++;

				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETRTCCMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ systemTime.year
						+ dataSection
						+ systemTime.month
						+ dataSection
						+ systemTime.monthDay
						+ dataSection
						+ systemTime.hour
						+ dataSection
						+ systemTime.minute
						+ dataSection
						+ systemTime.second
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				// Arms the clock request: a reply must arrive within 1000 ms or the worker posts
				// SETRTCFAIL.
				recRtcWaitTime = System.currentTimeMillis();
				recRtcEnable = true;
			}
			break;
		case LOADDATAID:

			boolean wifiSendNotConnected1 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected1 = wifiSendNotConnected1
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected1) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ LOADDATACMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "\"}" + "\r\n";//$NON-NLS-1$

				sendMessageList.add(ss);
				loadDataWaitTime = System.currentTimeMillis();
				loadDataEnable = true;
			}
			break;

		case UPLOADDATAID:

			boolean wifiSendNotConnected2 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected2 = wifiSendNotConnected2
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected2) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {

				// Builds the rows part. Row i adds TAB b(i+1) TAB hour TAB minute TAB A TAB B TAB
				// C. For example, a first row at 7:30 with levels 1, 2, 3 gives
				// <TAB>b1<TAB>7<TAB>30<TAB>1<TAB>2<TAB>3. The load parser reads the same layout.
				String smartDataString = "";//$NON-NLS-1$
				for (int i = 0; i < handleListView.listItem.size(); i++) {
					Map<String, Object> smartItem = handleListView.listItem.get(i);
					smartDataString = smartDataString + dataSection
							+ "b" + (i + 1) + dataSection //$NON-NLS-1$
							+ smartItem.get("hour") + dataSection//$NON-NLS-1$
							+ smartItem.get("minute") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressA") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressB") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressC");//$NON-NLS-1$
				}

				if (++serialNumber > 99999)
					serialNumber = 1;

				// data is m, the three manual levels, then the rows part, for example
				// m<TAB>10<TAB>20<TAB>30<TAB>b1<TAB>7...
				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ UPLOADDATACMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "m" //$NON-NLS-1$
						+ dataSection
						+ seekBarA.getProgress()
						+ dataSection
						+ seekBarB.getProgress()
						+ dataSection
						+ seekBarC.getProgress() + smartDataString + "\"}" //$NON-NLS-1$
						+ "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				// The reply to UPLOADDATACMD is not parsed. Success is reported as soon as a
				// matching cmd is seen while this flag is set.
				upLoadDataWaitTime = System.currentTimeMillis();
				upLoadDataEnable = true;
			}
			break;

		case SETTEMPLATE1ID:

			boolean wifiSendNotConnected3 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected3 = wifiSendNotConnected3
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected3) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "1" //$NON-NLS-1$
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setTemplateWaitTime = System.currentTimeMillis();
				setTemplateEnable = true;

				// Titles are updated before any reply, marking the chosen template with a check
				// prefix and clearing the other four. A failed reply does not undo them.
				MenuItem menuItem = templateSubMenu.getItem(0);
				menuItem.setTitle("√   "
						+ thisContext.getResources().getString(
								R.string.OptionsMenuNameSETTEMPLATE1));
				menuItem = templateSubMenu.getItem(1);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE2));
				menuItem = templateSubMenu.getItem(2);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE3));
				menuItem = templateSubMenu.getItem(3);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE4));
				menuItem = templateSubMenu.getItem(4);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE5));
			}
			break;

		case SETTEMPLATE2ID:

			boolean wifiSendNotConnected4 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected4 = wifiSendNotConnected4
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected4) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "2" //$NON-NLS-1$
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setTemplateWaitTime = System.currentTimeMillis();
				setTemplateEnable = true;

				MenuItem menuItem = templateSubMenu.getItem(0);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE1));
				menuItem = templateSubMenu.getItem(1);
				menuItem.setTitle("√   "
						+ thisContext.getResources().getString(
								R.string.OptionsMenuNameSETTEMPLATE2));
				menuItem = templateSubMenu.getItem(2);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE3));
				menuItem = templateSubMenu.getItem(3);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE4));
				menuItem = templateSubMenu.getItem(4);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE5));
			}

			break;
		case SETTEMPLATE3ID:

			boolean wifiSendNotConnected5 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected5 = wifiSendNotConnected5
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected5) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "3" //$NON-NLS-1$
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setTemplateWaitTime = System.currentTimeMillis();
				setTemplateEnable = true;

				MenuItem menuItem = templateSubMenu.getItem(0);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE1));
				menuItem = templateSubMenu.getItem(1);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE2));
				menuItem = templateSubMenu.getItem(2);
				menuItem.setTitle("√   "
						+ thisContext.getResources().getString(
								R.string.OptionsMenuNameSETTEMPLATE3));
				menuItem = templateSubMenu.getItem(3);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE4));
				menuItem = templateSubMenu.getItem(4);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE5));
			}
			break;

		case SETTEMPLATE4ID:

			boolean wifiSendNotConnected6 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected6 = wifiSendNotConnected6
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected6) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "4" //$NON-NLS-1$
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setTemplateWaitTime = System.currentTimeMillis();
				setTemplateEnable = true;

				MenuItem menuItem = templateSubMenu.getItem(0);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE1));
				menuItem = templateSubMenu.getItem(1);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE2));
				menuItem = templateSubMenu.getItem(2);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE3));
				menuItem = templateSubMenu.getItem(3);
				menuItem.setTitle("√   "
						+ thisContext.getResources().getString(
								R.string.OptionsMenuNameSETTEMPLATE4));
				menuItem = templateSubMenu.getItem(4);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE5));
			}
			break;

		case SETTEMPLATE5ID:

			boolean wifiSendNotConnected7 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected7 = wifiSendNotConnected7
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected7) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "5" //$NON-NLS-1$
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setTemplateWaitTime = System.currentTimeMillis();
				setTemplateEnable = true;

				MenuItem menuItem = templateSubMenu.getItem(0);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE1));
				menuItem = templateSubMenu.getItem(1);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE2));
				menuItem = templateSubMenu.getItem(2);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE3));
				menuItem = templateSubMenu.getItem(3);
				menuItem.setTitle(thisContext.getResources().getString(
						R.string.OptionsMenuNameSETTEMPLATE4));
				menuItem = templateSubMenu.getItem(4);
				menuItem.setTitle("√   "
						+ thisContext.getResources().getString(
								R.string.OptionsMenuNameSETTEMPLATE5));
			}
			break;

		case NORMALMODELID:

			boolean wifiSendNotConnected8 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected8 = wifiSendNotConnected8
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected8) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				// The normal model is sent as NORMALMODEL and the smart model as SMARTMODEL.
				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETRUNMODELCMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ NORMALMODEL
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				// A run-mode change is confirmed by a reply within 1000 ms, the same way as a
				// template change.
				setRunModelWaitTime = System.currentTimeMillis();
				setRunModelEnable = true;
			}
			break;

		case SMARTMODELID:

			boolean wifiSendNotConnected9 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected9 = wifiSendNotConnected9
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected9) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETRUNMODELCMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ SMARTMODEL
						+ "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				setRunModelWaitTime = System.currentTimeMillis();
				setRunModelEnable = true;
			}
			break;

		case EXITID:
			shutdown();
			break;

		case SETID:
			showDialog(SETWARNING);
			break;

		case HELPID:

			Intent intent = new Intent();
			intent.setClass(thisContext, Help.class);
			intent.putExtra("RIGHTTITLE", rightTitleString);//$NON-NLS-1$
			startActivity(intent);
			break;
			
		case UPLOADTOTEMPLATE5ID:
			
			boolean wifiSendNotConnected10 = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected10 = wifiSendNotConnected10
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected10) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {

				// Same rows part as the upload case, but the data starts with the template number
				// 5 and carries no m section or manual levels.
				String smartDataString = "";//$NON-NLS-1$
				for (int i = 0; i < handleListView.listItem.size(); i++) {
					Map<String, Object> smartItem = handleListView.listItem.get(i);
					smartDataString = smartDataString + dataSection
							+ "b" + (i + 1) + dataSection //$NON-NLS-1$
							+ smartItem.get("hour") + dataSection//$NON-NLS-1$
							+ smartItem.get("minute") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressA") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressB") + dataSection //$NON-NLS-1$
							+ smartItem.get("progressC");//$NON-NLS-1$
				}

				if (++serialNumber > 99999)
					serialNumber = 1;

				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ UPLOADDATATOTEMPLATECMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ "5"//$NON-NLS-1$
						+ smartDataString // smart seekBar progress
						+ "\"}" //$NON-NLS-1$
						+ "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);
				uploadDataToTemplateWaitTime = System.currentTimeMillis();
				uploadDataToTemplateEnable = true;
			}
			
			break;
			

		default:
			break;
		}

		// Returns the superclass result for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the settings returned by SetValue and sends them to the device. It then stores them
	 * and switches the boot receiver.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == SETRESULTCODE && requestCode == SETREQUESTCODE) {
			clientData = (ClientData) data.getExtras()
					.getSerializable("SETBACK");//$NON-NLS-1$

			// A non-empty newPassword becomes the password; otherwise newPassword takes
			// lastPassword. Either way the record's password field is filled.
			if (clientData.newPassword.length() > 0) {
				clientData.password = clientData.newPassword;
			} else {
				clientData.newPassword = clientData.lastPassword;
			}

			boolean wifiSendNotConnected = wifiAdmin.wifiState
					.equals(WifiAdmin.STATE.Connecting)
					| wifiAdmin.wifiState.equals(WifiAdmin.STATE.NotConnected);

			wifiSendNotConnected = wifiSendNotConnected
					| wifiAdmin.wifiState
							.equals(WifiAdmin.STATE.HasbeenDisconnected);

			if (!handleMcuContinue | wifiSendNotConnected) {
				Toast.makeText(
						thisContext,
						thisContext
								.getString(R.string.wifiSendNotConnectMessage),
						Toast.LENGTH_SHORT).show();
			} else {
				if (++serialNumber > 99999)
					serialNumber = 1;

				// data carries user, password, ip and port separated by tabs.
				String ss = "{" + //$NON-NLS-1$
						"mac:\"" //$NON-NLS-1$
						+ macAddress
						+ "\"," //$NON-NLS-1$
						+ "sn:\"" //$NON-NLS-1$
						+ serialNumber
						+ "\"," //$NON-NLS-1$
						+ "cmd:\"" //$NON-NLS-1$
						+ SETWIFICMD
						+ "\"," //$NON-NLS-1$
						+ "data:\"" //$NON-NLS-1$
						+ clientData.user
						+ dataSection
						+ clientData.newPassword
						+ dataSection
						+ clientData.ip
						+ dataSection
						+ clientData.port + "\"" //$NON-NLS-1$
						+ "}" + "\r\n";//$NON-NLS-1$
				sendMessageList.add(ss);

				// The worker thread empties the queue on a reply, or sets sendError when it drops
				// the message unanswered.
				sendError = false;
				// This spin runs on the UI thread until the worker empties the whole queue,
				// including any earlier messages. mHandler cannot run meanwhile, so the sendError
				// read afterwards is the value the worker set directly. With no replies, each
				// message takes about 11 passes of 50 ms before it is dropped.
				while (sendMessageList.size() != 0)
					;
				if (!sendError) {
					Toast.makeText(
							thisContext,
							thisContext
									.getString(R.string.onActivityResultSetValueOkMessage),
							Toast.LENGTH_LONG).show();
				}
			}
			// The new-password fields are cleared before saving, so the saved settings hold them
			// as null.
			clientData.newPassword = null;
			clientData.checknewPassword = null;

			handleSave.saveObject("ipMessage", "clientData", clientData);//$NON-NLS-1$//$NON-NLS-2$

			// The boot receiver is enabled or disabled to match powerOn; DONT_KILL_APP keeps this
			// process running.
			ComponentName componentName = new ComponentName("com.garlario.aqdimm", //$NON-NLS-1$
					"com.garlario.aqdimm.BootBroadcastReceiver"); //$NON-NLS-1$
			PackageManager packageManager = getPackageManager();
			packageManager
					.setComponentEnabledSetting(
							componentName,
							clientData.powerOn ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
									: PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
		}
	}

	/**
	 * Posts the current state's text to the title every 200 ms, even when it has not changed. A
	 * state outside the four listed posts nothing.
	 */
	private Runnable handleWifiStateRunnable = new Runnable() {
		@Override
		public void run() {
			boolean continueTry = true;
			while (handleWifiStateContinue & continueTry) {

				if (wifiAdmin.wifiState.equals(WifiAdmin.STATE.Connecting)) {
					rightTitleString = thisContext.getResources().getString(
							R.string.WifiConnecting);
					Message msg = new Message();
					msg.what = SETRIGHTTITLE;
					mHandler.sendMessage(msg);
				} else if (wifiAdmin.wifiState
						.equals(WifiAdmin.STATE.NotConnected)) {
					rightTitleString = thisContext.getResources().getString(
							R.string.WifiNotConnected);
					Message msg = new Message();
					msg.what = SETRIGHTTITLE;
					mHandler.sendMessage(msg);
				} else if (wifiAdmin.wifiState
						.equals(WifiAdmin.STATE.Connected)) {
					rightTitleString = thisContext.getResources().getString(
							R.string.WifiConnected);
					Message msg = new Message();
					msg.what = SETRIGHTTITLE;
					mHandler.sendMessage(msg);
				} else if (wifiAdmin.wifiState
						.equals(WifiAdmin.STATE.HasbeenDisconnected)) {
					rightTitleString = thisContext.getResources().getString(
							R.string.WifiHasbeenDisconnected);
					Message msg = new Message();
					msg.what = SETRIGHTTITLE;
					mHandler.sendMessage(msg);
				}

				try {
					// The 200 ms pause sets how fast the title follows a state change.
					Thread.sleep(200);
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "handleWifiState1:" + e.toString() //$NON-NLS-1$
								+ e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			}
		}
	};

	/**
	 * Waits for the link while reporting progress, then sends two link tests. It then loops every
	 * 50 ms, sending the queue head, checking request timeouts and the keep-alive, and matching
	 * received text to pending requests.
	 */
	private Runnable handleMcuRunnable = new Runnable() {
		@Override
		public void run() {
			boolean connectInit = false;

			// Up to 100 steps of 600 ms; handleMcuContinue turning false ends the wait early.
			for (int i = 0; i < MAXPROGRESS & handleMcuContinue; i++) {
				if (wifiAdmin.wifiState.equals(WifiAdmin.STATE.Connected)) {
					connectInit = true;
					connectWaitTime = System.currentTimeMillis();
					// Forcing i to MAXPROGRESS sets progress to 100 on this pass. The handler then
					// dismisses the dialog (progress >= MAXPROGRESS), and the loop ends after the
					// increment.
					i = MAXPROGRESS;
				}
				// The handler reads progress, showing 0 to 99 on the bar or closing the dialog at
				// 100.
				progress = i;
				Message msg = new Message();
				msg.what = WIFIPROGRESS;
				mHandler.sendMessage(msg);

				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					if (TAG != null)
						Log.i(TAG, "handleMcuRunnable1:" + e.toString() //$NON-NLS-1$
								+ e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			}

			// No connection within the wait and not cancelled: show the connect-fail dialog. The
			// main loop below needs connectInit, so the thread then ends.
			if (!connectInit & handleMcuContinue) {
				Message msg = new Message();
				msg.what = WIFICONNECTFAIL;
				mHandler.sendMessage(msg);
			}

			// Two TESTCONNECT records go straight out through wifiSend, bypassing the queue and
			// its retry count.
			if (handleMcuContinue & connectInit) {
				for (int i = 0; i < 2; i++) {
					if (++serialNumber > 99999)
						serialNumber = 1;

					String ss = "{" + //$NON-NLS-1$
							"mac:\"" //$NON-NLS-1$
							+ macAddress
							+ "\"," //$NON-NLS-1$
							+ "sn:\"" //$NON-NLS-1$
							+ serialNumber
							+ "\"," //$NON-NLS-1$
							+ "cmd:\"" //$NON-NLS-1$
							+ TESTCONNECT
							+ "\"," //$NON-NLS-1$
							+ "data:\"" //$NON-NLS-1$
							+ "\"}" //$NON-NLS-1$
							+ "\r\n";//$NON-NLS-1$
					wifiSend(ss);
				}
			}

			// Runs only after a connection was seen; a false handleMcuContinue ends it.
			while (handleMcuContinue & connectInit) {
				// The head is sent on every pass until a reply removes it, so a message can go out
				// several times before its reply is seen.
				if (sendMessageList.size() > 0) {
					wifiSend(sendMessageList.get(0));

					// Example: sendCount reaches 11 on the 11th send, passing MAXSENDCOUNT 10. The
					// head is then dropped, sendError is set and SERVERNOTRESPONDING is posted.
					if (++sendCount > MAXSENDCOUNT) {
						sendError = true;
						sendMessageList.remove(0);
						sendCount = 0;
						Message msg = new Message();
						msg.what = SERVERNOTRESPONDING;
						mHandler.sendMessage(msg);
					}
				}

				// If more than 8000 ms have passed since connectWaitTime while Connected, the
				// state switches to HasbeenDisconnected. That blocks new sends and updates the
				// title. This loop does not set it back.
				if ((System.currentTimeMillis() - connectWaitTime) > (8000)
						& wifiAdmin.wifiState.equals(WifiAdmin.STATE.Connected)) {
					wifiAdmin.wifiState = WifiAdmin.STATE.HasbeenDisconnected;
				}

				// A request times out once its Enable flag is set and over 1000 ms have passed
				// since its send; the handler then clears the flag.
				boolean loadDataLock = loadDataEnable
						& ((System.currentTimeMillis() - loadDataWaitTime) > 1000);

				boolean upLoadDataLock = upLoadDataEnable
						& ((System.currentTimeMillis() - upLoadDataWaitTime) > 1000);

				boolean recRtcLock = recRtcEnable
						& ((System.currentTimeMillis() - recRtcWaitTime) > 1000);

				boolean setTemplateLock = setTemplateEnable
						& ((System.currentTimeMillis() - setTemplateWaitTime) > 1000);

				boolean setRunModelLock = setRunModelEnable
						& ((System.currentTimeMillis() - setRunModelWaitTime) > 1000);
				
				boolean uploadDataToTemplateLock = uploadDataToTemplateEnable
				& ((System.currentTimeMillis() - uploadDataToTemplateWaitTime) > 1000);

				// Only the first timed-out request in this order is reported in a pass; the rest
				// wait for later passes.
				if (loadDataLock) {
					Message msg = new Message();
					msg.what = LOADFAIL;
					mHandler.sendMessage(msg);
				} else if (upLoadDataLock) {
					Message msg = new Message();
					msg.what = UPLOADFAIL;
					mHandler.sendMessage(msg);
				} else if (recRtcLock) {
					Message msg = new Message();
					msg.what = SETRTCFAIL;
					mHandler.sendMessage(msg);
				} else if (setTemplateLock) {
					Message msg = new Message();
					msg.what = SETTEMPLATEFAIL;
					mHandler.sendMessage(msg);
				} else if (setRunModelLock) {
					Message msg = new Message();
					msg.what = SETRUNMODELFAIL;
					mHandler.sendMessage(msg);
				} else if (uploadDataToTemplateLock) {
					Message msg = new Message();
					msg.what = UPLOADDATATOTEMPLATEFAIL;
					mHandler.sendMessage(msg);
				}

				try {
					// containerFilledFalg and dataContainer carry received text over from
					// wifiAdmin. The text is processed when the flag is set, then both are
					// cleared.
					if (wifiAdmin.containerFilledFalg & (//
							wifiAdmin.dataContainer != null)) {

						try {

							// Any received record containing mac:"all" refreshes the keep-alive
							// time, whatever else it holds.
							if (wifiAdmin.dataContainer.indexOf("mac:\"all\"") != -1)//$NON-NLS-1$
							{
								connectWaitTime = System.currentTimeMillis();
							}

						} catch (Exception e) {
							if (TAG != null)
								Log
										.i(TAG, "receive broadcast:" + e.toString() //$NON-NLS-1$
												+ e.getMessage() + "\r\n");//$NON-NLS-1$
						}

						// A reply counts only if it starts with {mac:"<macAddress> and has a
						// closing "} after that point. Other text is discarded below.
						int handleStart = wifiAdmin.dataContainer
								.indexOf("{mac:\"" + macAddress);//$NON-NLS-1$
						int handleEnd = wifiAdmin.dataContainer.indexOf(//
								"\"}", handleStart);//$NON-NLS-1$
						if ((handleStart != -1) & (handleEnd != -1)) {

							if (TAG != null)
								Log
										.i(TAG, "wifiAdmin.dataContainer:"//$NON-NLS-1$
												+ wifiAdmin.dataContainer + ";\r\n");//$NON-NLS-1$

							int loadDataCMDStart = -1;
							int loadDataCMDEnd = -1;
							int uploadDataCMDStart = -1;
							int uploadDataCMDEnd = -1;
							int recRtcCMDStart = -1;
							int recRtcCMDEnd = -1;
							int setTemplateCMDStart = -1;
							int setTemplateCMDEnd = -1;
							int setRunModelCMDStart = -1;
							int setRunModelCMDEnd = -1;
							int uploadDataToTemplateStart = -1;
							int uploadDataToTemplateEnd = -1;

							// Each command is located by cmd:"NNN" and its end by the next }.
							// These searches cover the whole received text, not only the part from
							// handleStart.
							try {
								loadDataCMDStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + LOADDATACMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								loadDataCMDEnd = wifiAdmin.dataContainer.indexOf(//
										"}", loadDataCMDStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "LOADDATACMD:" + e.toString() //$NON-NLS-1$
											+ e.getMessage() + "\r\n");//$NON-NLS-1$
							}

							try {
								uploadDataCMDStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + UPLOADDATACMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								uploadDataCMDEnd = wifiAdmin.dataContainer.indexOf(//
										"}", uploadDataCMDStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "LOADDATACMD:" + e.toString() //$NON-NLS-1$
											+ e.getMessage() + "\r\n");//$NON-NLS-1$
							}

							try {
								recRtcCMDStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + SETRTCCMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								recRtcCMDEnd = wifiAdmin.dataContainer.indexOf(//
										"}", recRtcCMDStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "RETURNRTCCMD:"//$NON-NLS-1$
											+ e.toString() + e.getMessage()
											+ "\r\n");//$NON-NLS-1$
							}

							try {
								setTemplateCMDStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + SETTEMPLATECMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								setTemplateCMDEnd = wifiAdmin.dataContainer.indexOf(//
										"}", setTemplateCMDStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "SETTEMPLATECMD:"//$NON-NLS-1$
											+ e.toString() + e.getMessage()
											+ "\r\n");//$NON-NLS-1$
							}

							try {
								setRunModelCMDStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + SETRUNMODELCMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								setRunModelCMDEnd = wifiAdmin.dataContainer.indexOf(//
										"}", setRunModelCMDStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "SETRUNMODELCMD:"//$NON-NLS-1$
											+ e.toString() + e.getMessage()
											+ "\r\n");//$NON-NLS-1$
							}
							
							try {
								uploadDataToTemplateStart = wifiAdmin.dataContainer
										.indexOf("cmd:\"" + UPLOADDATATOTEMPLATECMD + "\"");//$NON-NLS-1$//$NON-NLS-2$
								uploadDataToTemplateEnd = wifiAdmin.dataContainer.indexOf(//
										"}", uploadDataToTemplateStart);//$NON-NLS-1$
							} catch (Exception e) {
								if (TAG != null)
									Log.i(TAG, "UPLOADDATATOTEMPLATECMD:"//$NON-NLS-1$
											+ e.toString() + e.getMessage()
											+ "\r\n");//$NON-NLS-1$
							}
							
							// Only one pending request is served per reply, in this order, and
							// only if its Enable flag is set. A reply for a request that is not
							// pending is ignored here but still removes the queue head.
							if ((loadDataCMDEnd != -1) & loadDataEnable
									& (loadDataCMDStart != -1)) {
								loadDataString = wifiAdmin.dataContainer;
								Message msg = new Message();
								msg.what = HANDLELOADDATA;
								mHandler.sendMessage(msg);
							} else if ((uploadDataCMDEnd != -1)
									& upLoadDataEnable
									& (uploadDataCMDStart != -1)) {
								Message msg = new Message();
								msg.what = UPLOADSUCCESS;
								mHandler.sendMessage(msg);
							} else if ((recRtcCMDEnd != -1) & recRtcEnable
									& (recRtcCMDStart != -1)) {
								recRtcString = wifiAdmin.dataContainer;
								Message msg = new Message();
								msg.what = HANDLERECRTC;
								mHandler.sendMessage(msg);
							} else if ((setTemplateCMDEnd != -1)
									& setTemplateEnable
									& (setTemplateCMDStart != -1)) {
								Message msg = new Message();
								msg.what = SETTEMPLATESUCCESS;
								mHandler.sendMessage(msg);
							} else if ((setRunModelCMDEnd != -1)
									& setRunModelEnable
									& (setRunModelCMDStart != -1)) {
								Message msg = new Message();
								msg.what = SETRUNMODELSUCCESS;
								mHandler.sendMessage(msg);
							} else if ((uploadDataToTemplateEnd != -1)
									& uploadDataToTemplateEnable
									& (uploadDataToTemplateStart != -1)) {
								recUploadToTemplateString = wifiAdmin.dataContainer;
								Message msg = new Message();
								msg.what = UPLOADDATATOTEMPLATESUCCESS;
								mHandler.sendMessage(msg);
							}

							// Any matching reply is taken as the answer to the head, whatever its
							// cmd, and the retry count restarts.
							if (sendMessageList.size() > 0) {
								sendMessageList.remove(0);
							}
							sendCount = 0;
						}
						// Cleared whether or not the text matched, so unmatched data is dropped
						// rather than kept for later passes.
						wifiAdmin.containerFilledFalg = false;
						wifiAdmin.dataContainer = null;
					}
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "handleMcuRunnable2:" + e.toString() //$NON-NLS-1$
								+ e.getMessage() + "\r\n");//$NON-NLS-1$
				}

				try {
					// The 50 ms pause sets the pace for resends, timeout checks and reply
					// handling.
					Thread.sleep(50);
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "handleMcuRunnable3:" + e.toString()//$NON-NLS-1$
								+ e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			}
		}
	};

	/**
	 * Full exit: drops the link, stops both threads, hides the window and ends the process with
	 * System.exit(0).
	 */
	private void shutdown() {
		wifiAdmin.releaseWifi();
		handleMcuContinue = false;
		if (handleMcu != null) {
			handleMcu.interrupt();
		}
		handleWifiStateContinue = false;
		if (handleWifiState != null) {
			handleWifiState.interrupt();
		}
		if (TAG != null)
			Log.i(TAG, "System exit!");//$NON-NLS-1$

		this.setVisible(false);
		System.exit(0);
	}

	/**
	 * A screen destroyed without exit, as on rotation, stops its threads and the link. The new
	 * screen's onCreate starts its own.
	 */
	@Override
	protected void onDestroy() {
		// Same teardown as shutdown, without ending the process.
		wifiAdmin.releaseWifi();
		handleMcuContinue = false;
		handleMcu.interrupt();
		handleWifiStateContinue = false;
		handleWifiState.interrupt();
		super.onDestroy();
	}

	/**
	 * Time of the last back press; a second press within 2000 ms calls shutdown.
	 */
	private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {// 监控/拦截/屏蔽返回键
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				// 如果两次按键时间间隔大于2秒，则不退出
				Toast.makeText(thisContext, thisContext.getString(R.string.onKeyDownOncemoreExitMessage),
				Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				} else {
				shutdown();
				}
			return true;
			} else
				return super.onKeyDown(keyCode, event);
			}

	/**
	 * Private dialog ids and public handler codes sit side by side. A handler code such as
	 * LOADFAIL leads to showDialog with the dialog id of the same meaning, LOADDATAFAIL.
	 */
	private final static int LOADDATASUCCESS = 4;
	private final static int LOADDATAFAIL = 5;
	private final static int UPLOADDATASUCCESS = 6;
	private final static int UPLOADDATAFAIL = 7;
	public final static int LOADFAIL = 5;
	public final static int UPLOADSUCCESS = 6;
	public final static int UPLOADFAIL = 7;

	private final static int RTCSUCCESS = 8;
	private final static int RTCFAIL = 9;
	public final static int SETRTCFAIL = 9;

	/**
	 * SETRIGHTTITLE is a handler code; the dialog id TEMPLATESUCESS shares the value 10 without
	 * conflict.
	 */
	public final static int SETRIGHTTITLE = 10;

	private final static int TEMPLATESUCESS = 10;
	private final static int TEMPLATEFAIL = 11;
	public final static int SETTEMPLATESUCCESS = 11;
	public final static int SETTEMPLATEFAIL = 12;

	private final static int RUNMODELSUCESS = 12;
	private final static int RUNMODELFAIL = 13;
	public final static int SETRUNMODELSUCCESS = 13;
	public final static int SETRUNMODELFAIL = 14;

	private final static int UPLOADTOTEMPLATESUCESS = 14;
	private final static int UPLOADTOTEMPLATEFAIL = 15;
	public final static int UPLOADDATATOTEMPLATESUCCESS = 15;
	public final static int UPLOADDATATOTEMPLATEFAIL = 16;
	
	/**
	 * Created as a field, so it binds to the UI thread's looper, where the activity is
	 * constructed. The worker threads post to it, and view and dialog work happens in
	 * handleMessage.
	 */
	@SuppressLint("HandlerLeak") Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The first progress message opens the dialog, and each progress message updates it.
			if (msg.what == WIFIPROGRESS) {// wifi connect dialog
				// The first progress message creates and shows the dialog. Each one, the first
				// included, moves the bar or dismisses it.
				if (!progressDialogInit) {
					progressDialogInit = true;
					showDialog(WIFIPROGRESS);
				}
				// Reaching 100 closes the dialog with a success toast. When the wait times out,
				// progress stops at 99 and the dialog stays until the connect-fail dialog's button
				// closes it.
				if (progress >= MAXPROGRESS) {
					wifiConnectDialog.dismiss();
					Toast
							.makeText(
									thisContext,
									thisContext
											.getString(R.string.SucceedConnectMessage),
									Toast.LENGTH_SHORT).show();
				} else {
					wifiConnectDialog.setProgress(progress);
				}
			} else if (msg.what == WIFICONNECTFAIL) {
				showDialog(WIFICONNECTFAIL);
			} else if (msg.what == SERVERNOTRESPONDING) {
				// sendError is set again here on the UI thread; the worker has already set it.
				sendError = true;
				Toast.makeText(thisContext,
						thisContext.getString(R.string.serverNotResponding),
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == HANDLELOADDATA) {

				if (TAG != null)
					Log.i(TAG, "loadDataString:" + loadDataString + "\r\n");//$NON-NLS-1$//$NON-NLS-2$

				// If parsing throws, the exception is only logged. loadDataEnable stays set, so
				// the worker reports LOADFAIL once 1000 ms have passed since the send. Fields
				// already filled keep their new values, but the list is not saved.
				try {

					// Worked offset: data:"m is 7 characters and the tab 1, so seekBarStart lands
					// 8 past the match. In data:"m<TAB>10<TAB>20 with d at index 40, it is 48, the
					// 1 of 10, and seekBarEnd is the tab at 50.
					int seekBarStart = 0;
					int seekBarEnd = 0;

					// seekBar
					seekBarStart = loadDataString.indexOf(//
							"data:\"m" + dataSection) + dataSection.length() + 7;//$NON-NLS-1$
					seekBarEnd = loadDataString.indexOf(//
							dataSection, seekBarStart);
					seekBarA.setProgress(Integer.parseInt(loadDataString
							.substring(seekBarStart, seekBarEnd)));

					seekBarStart = seekBarEnd + dataSection.length();
					seekBarEnd = loadDataString.indexOf(//
							dataSection, seekBarStart);
					seekBarB.setProgress(Integer.parseInt(loadDataString
							.substring(seekBarStart, seekBarEnd)));

					seekBarStart = seekBarEnd + dataSection.length();
					seekBarEnd = loadDataString.indexOf(//
							dataSection, seekBarStart);
					seekBarC.setProgress(Integer.parseInt(loadDataString
							.substring(seekBarStart, seekBarEnd)));

					// seekBar
					for (int i = 0; i < 24; i++) {
						// Rows 1 to 24 are read in turn from markers b1 to b24, each followed by
						// hour, minute and three levels.
						SmartMessage smartMessage = new SmartMessage();
						int tempIndex = (i + 1);
						seekBarEnd = loadDataString.indexOf(//
								"b" + tempIndex + dataSection);//$NON-NLS-1$
						// Skips b, one digit and the tab; a two-digit row number needs one more.
						// Example: b12<TAB> found at 200 gives 200 + 2 + 1 = 203, then 204, the
						// first hour digit.
						seekBarStart = seekBarEnd + 2 + dataSection.length();

						smartMessage.number = tempIndex;
						if (tempIndex >= 10) {
							seekBarStart = seekBarStart + 1;
						}

						// 读取时
						seekBarEnd = loadDataString.indexOf(//
								dataSection, seekBarStart);
						smartMessage.hour = Integer.parseInt(loadDataString
								.substring(seekBarStart, seekBarEnd));

						seekBarStart = seekBarEnd + dataSection.length();

						seekBarEnd = loadDataString.indexOf(//
								dataSection, seekBarStart);
						smartMessage.minute = Integer.parseInt(loadDataString
								.substring(seekBarStart, seekBarEnd));

						seekBarStart = seekBarEnd + dataSection.length();

						seekBarEnd = loadDataString.indexOf(//
								dataSection, seekBarStart);
						smartMessage.progressA = Integer
								.parseInt(loadDataString.substring(
										seekBarStart, seekBarEnd));

						seekBarStart = seekBarEnd + dataSection.length();

						seekBarEnd = loadDataString.indexOf(//
								dataSection, seekBarStart);
						smartMessage.progressB = Integer
								.parseInt(loadDataString.substring(
										seekBarStart, seekBarEnd));

						seekBarStart = seekBarEnd + dataSection.length();

						// Row 24's last level ends at the closing quote of data instead of a tab.
						if (tempIndex == 24) {
							seekBarEnd = loadDataString.indexOf('\"',//
									seekBarStart);
						} else {
							seekBarEnd = loadDataString.indexOf(//
									dataSection, seekBarStart);
						}
						smartMessage.progressC = Integer
								.parseInt(loadDataString.substring(
										seekBarStart, seekBarEnd));

						// The row map is rebuilt with the keys the rest of the screen reads.
						// makeText receives it with the parsed values before the numbers are
						// stored in it.
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("itemTitle",//$NON-NLS-1$
								thisContext.getString(R.string.itemTitle)
										+ tempIndex);

						handleListView.makeText(map, smartMessage);

						map.put("number", smartMessage.number);//$NON-NLS-1$
						map.put("hour", smartMessage.hour);//$NON-NLS-1$
						map.put("minute", smartMessage.minute);//$NON-NLS-1$
						map.put("progressA", smartMessage.progressA);//$NON-NLS-1$
						map.put("progressB", smartMessage.progressB);//$NON-NLS-1$
						map.put("progressC", smartMessage.progressC);//$NON-NLS-1$

						// Row i is replaced in place, which needs the list to hold at least 24
						// rows.
						handleListView.listItem.remove(i);
						handleListView.listItem.add(i, map);
					}
					// The adapter is told of the change and the new rows are saved before the
					// request is closed and the success dialog is shown.
					BaseAdapter mAd = (BaseAdapter) smartListView.getAdapter();
					mAd.notifyDataSetChanged();

					handleSave.saveObject("smart", "listItem",//$NON-NLS-1$//$NON-NLS-2$
							handleListView.listItem);

					loadDataString = null;
					loadDataEnable = false;
					loadDataWaitTime = 0;
					showDialog(LOADDATASUCCESS);
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "HANDLELOADDATA Exception:" //$NON-NLS-1$
								+ e.toString() + e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			} else if (msg.what == LOADFAIL) {
				// Timeout path: drops any buffered text, closes the request and shows the failure.
				loadDataString = null;
				loadDataEnable = false;
				loadDataWaitTime = 0;
				showDialog(LOADDATAFAIL);
			} else if (msg.what == UPLOADSUCCESS) {
				upLoadDataEnable = false;
				upLoadDataWaitTime = 0;
				showDialog(UPLOADDATASUCCESS);
			} else if (msg.what == UPLOADFAIL) {
				upLoadDataEnable = false;
				upLoadDataWaitTime = 0;
				showDialog(UPLOADDATAFAIL);
			} else if (msg.what == HANDLERECRTC) {

				if (TAG != null)
					Log.i(TAG, "recRtcString:" + recRtcString + ";\r\n");//$NON-NLS-1$//$NON-NLS-2$

				// Clock reply: two six-field times follow markers t1 and t2. The t1 fields fill
				// clientTime and the t2 fields fill serverTime, and both go into the success
				// dialog.
				Time clientTime = new Time();
				Time serverTime = new Time();

				try {

					// Worked offset: data:"t1 is 8 characters and the tab 1, so timeDataStart
					// lands on the first year digit, 9 past the match.
					int timeDataStart = 0;
					int timeDataEnd = 0;

					// t1
					timeDataStart = recRtcString.indexOf(//
							"data:\"t1" + dataSection) + dataSection.length() + 8;//$NON-NLS-1$

					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.year = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.month = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.monthDay = Integer.parseInt(recRtcString
							.substring(timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.hour = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.minute = Integer.parseInt(recRtcString
							.substring(timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					clientTime.second = Integer.parseInt(recRtcString
							.substring(timeDataStart, timeDataEnd));

					// t2
					timeDataStart = recRtcString.indexOf(//
							"t2" + dataSection) + dataSection.length() + 2;//$NON-NLS-1$

					// For t2, the marker plus tab is 3 characters, so the start computed above is
					// 3 past it. The last t2 field ends at the closing quote.
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					serverTime.year = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					serverTime.month = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					serverTime.monthDay = Integer.parseInt(recRtcString
							.substring(timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					serverTime.hour = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf(//
							dataSection, timeDataStart);
					serverTime.minute = Integer.parseInt(recRtcString.substring(
							timeDataStart, timeDataEnd));

					timeDataStart = timeDataEnd + dataSection.length();
					timeDataEnd = recRtcString.indexOf('\"',//
							timeDataStart);
					serverTime.second = Integer.parseInt(recRtcString
							.substring(timeDataStart, timeDataEnd));

					// The request is closed only after all twelve numbers parse. On an exception
					// the flag stays set, and the worker's timeout later posts SETRTCFAIL.
					recRtcString = null;
					recRtcEnable = false;
					recRtcWaitTime = 0;

					// Server time comes first, then client time. Year, month and day are joined by
					// the dash string, and hour, minute and second by the colon string. Numbers
					// are not zero-padded, so 7 minutes shows as 7.
					rtcDialogString = thisContext.getResources().getString(
							R.string.RTCSUCCESS1)
							+ serverTime.year
							+ thisContext.getResources().getString(R.string.dash)
							+ serverTime.month
							+ thisContext.getResources().getString(R.string.dash)
							+ serverTime.monthDay
							+ " " //$NON-NLS-1$
							+ serverTime.hour
							+ thisContext.getResources().getString(R.string.colon)
							+ serverTime.minute
							+ thisContext.getResources().getString(R.string.colon)
							+ serverTime.second
							+ thisContext.getResources().getString(R.string.RTCSUCCESS2)
							+ clientTime.year
							+ thisContext.getResources().getString(R.string.dash)
							+ clientTime.month
							+ thisContext.getResources().getString(R.string.dash)
							+ clientTime.monthDay
							+ " " //$NON-NLS-1$
							+ clientTime.hour
							+ thisContext.getResources().getString(R.string.colon)
							+ clientTime.minute
							+ thisContext.getResources().getString(R.string.colon)
							+ clientTime.second;

					// onPrepareDialog copies rtcDialogString into the dialog on later showings.
					showDialog(RTCSUCCESS);
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "HANDLERECRTC Exception:"//$NON-NLS-1$
								+ e.toString() + e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			} else if (msg.what == SETRTCFAIL) {
				recRtcString = null;
				recRtcEnable = false;
				recRtcWaitTime = 0;
				showDialog(RTCFAIL);
			} else if (msg.what == SETRIGHTTITLE) {
				// Runs on the UI thread because the state thread cannot touch the TextView.
				rightTitleText.setText(rightTitleString);
			} else if (msg.what == SETTEMPLATESUCCESS) {
				// Template and run-mode results close their request and show a dialog. The
				// TEMPLATESUCESS button then queues a data load.
				setTemplateEnable = false;
				setTemplateWaitTime = 0;
				showDialog(TEMPLATESUCESS);
			} else if (msg.what == SETTEMPLATEFAIL) {
				setTemplateEnable = false;
				setTemplateWaitTime = 0;
				showDialog(TEMPLATEFAIL);
			} else if (msg.what == SETRUNMODELSUCCESS) {
				setRunModelEnable = false;
				setRunModelWaitTime = 0;
				showDialog(RUNMODELSUCESS);
			} else if (msg.what == SETRUNMODELFAIL) {
				setRunModelEnable = false;
				setRunModelWaitTime = 0;
				showDialog(RUNMODELFAIL);
			} else if (msg.what == UPLOADDATATOTEMPLATESUCCESS) {
				try {
					// Takes the single character just before the closing "} of the
					// upload-to-template reply as the template shown in the dialog; for example,
					// data:"5"} gives 5.
					int start = -1;
					int end = -1;
					start = recUploadToTemplateString.indexOf("cmd:\""//$NON-NLS-1$
							+ UPLOADDATATOTEMPLATECMD + "\",data:\"");//$NON-NLS-1$
					end = recUploadToTemplateString.indexOf("\"}", start);//$NON-NLS-1$

					uploadToTemplateDialogString = recUploadToTemplateString.substring(
							end - 1, end);
					
					recUploadToTemplateString = null;
					uploadDataToTemplateEnable = false;
					uploadDataToTemplateWaitTime = 0;
					showDialog(UPLOADTOTEMPLATESUCESS);
				} catch (Exception e) {
					if (TAG != null)
						Log.i(TAG, "UPLOADDATATOTEMPLATE Exception:"//$NON-NLS-1$
								+ e.toString() + e.getMessage() + "\r\n");//$NON-NLS-1$
				}
			} else if (msg.what == UPLOADDATATOTEMPLATEFAIL) {
				uploadDataToTemplateEnable = false;
				uploadDataToTemplateWaitTime = 0;
				showDialog(UPLOADTOTEMPLATEFAIL);
			}
		}
	};
}
