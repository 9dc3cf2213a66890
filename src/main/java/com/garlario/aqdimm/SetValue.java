/*
 * Settings screen that edits a ClientData passed in through the "SET" extra and returns it under
 * "SETBACK". onCreate fills the user, password, new-password, address and power-on fields from
 * that object. The default button resets the fields to ClientData's constants. Pressing Back
 * checks the address and the new password first. Only if every check passes are the field values
 * written into clientData, sent back with setResult and the screen finished.
 */
package com.garlario.aqdimm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SetValue extends Activity {
	
	private static final int SETREQUESTCODE = 0x00000001;
	/**
	 * Result code handed to setResult when the edited settings are returned.
	 */
	private static final int SETRESULTCODE = 0x00000002;
	
	private Context thisContext = null;
	private ClientData clientData = null;
	
	private EditText userNameText;
	private EditText passwordText;
	private EditText newPasswordText;
	private EditText checkNewPasswordText;
	private EditText ipText;
	
	private CheckBox powerOnCheckBox;
	
	private Button defaultButton;
	
	private RelativeLayout setValueRelatieLayout;
	
	/**
	 * Only the default button uses this listener; the cast assumes every view clicked here is a
	 * Button.
	 */
	private OnClickListener listener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			Button button = ((Button) v);

			switch (button.getId()) {
			case R.id.defaultButton:
				// Restore factory defaults
				userNameText.setText(ClientData.USERHINTSTRING);
				passwordText.setText(ClientData.PASSWORDHINTSTRING);
				newPasswordText.setText(ClientData.NEWPASSWORDHINTSTRING);
				checkNewPasswordText.setText(ClientData.CHECKNEWPASSWORDHINTSTRING);
				// lastPassword is reset along with the fields.
				clientData.lastPassword = ClientData.PASSWORDHINTSTRING;
				// Shown as "ip:port", the same form the Back handler parses.
				ipText.setText(ClientData.IPHINTSTRING + ":" + ClientData.PORT);
				powerOnCheckBox.setChecked(ClientData.POWERONHINTBOOLEAN);
				break;
			default:
				break;
			}

		}

	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView and can only be filled in after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.setvalue);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_titlebar);
		
		thisContext = this;
		
		String rightTitleString = (String)getIntent().getSerializableExtra("RIGHTTITLE");
		
		ImageView logoTitle = (ImageView) findViewById(R.id.logoTitle);
		
		logoTitle.setImageDrawable(thisContext.getResources().getDrawable(
						R.drawable.setvalue));
		logoTitle.setAdjustViewBounds(true);
		logoTitle.setMaxHeight(100);
		logoTitle.setMaxWidth(100);
		
		TextView leftTitleText = (TextView) findViewById(R.id.leftTitleText);
		leftTitleText.setText(thisContext
				.getResources().getString(R.string.setvalue_app_name));
		
		TextView rightTitleText = (TextView) findViewById(R.id.rightTitleText);
		rightTitleText.setText(rightTitleString);
		
		// The fields of clientData are read right away, so the "SET" extra has to be present.
		clientData = (ClientData) getIntent().getSerializableExtra("SET");
		
		userNameText = (EditText) findViewById(R.id.userNameText);
		userNameText.setText(clientData.user);
		
		passwordText = (EditText) findViewById(R.id.passwordText);
		passwordText.setText(clientData.password);
		// The field shows the incoming password, but the object's password is swapped for
		// lastPassword. If Back passes its checks, the field text overwrites it again.
		clientData.password = clientData.lastPassword;
		
		newPasswordText = (EditText) findViewById(R.id.newPasswordText);
		newPasswordText.setText(clientData.newPassword);
		
		checkNewPasswordText = (EditText) findViewById(R.id.checkNewPasswordText);
		checkNewPasswordText.setText(clientData.checknewPassword);
		
		ipText = (EditText) findViewById(R.id.ipText);
		ipText.setText(clientData.ip + ":" + clientData.port);
		
		powerOnCheckBox = (CheckBox) findViewById(R.id.powerOnCheckBox);
		powerOnCheckBox.setChecked(clientData.powerOn);
		
		defaultButton = (Button) findViewById(R.id.defaultButton);
		defaultButton.setOnClickListener(listener);
		
		setValueRelatieLayout = (RelativeLayout) findViewById(R.id.setValueRelatieLayout);
		
		// Making the root layout focusable and giving it focus keeps the first EditText from
		// taking focus when the screen opens.
		if(!setValueRelatieLayout.isFocusableInTouchMode()){
			setValueRelatieLayout.setFocusableInTouchMode(true);
		}
		
		setValueRelatieLayout.requestFocus();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only a Back key-down runs the checks; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			String msgText = ipText.getText().toString();
			// Returning true consumes the Back press, so the screen stays open while the input is
			// invalid.
			if(msgText.length() <= 0){
				Toast.makeText(this, thisContext.getString(R.string.mRunnableIPCanNotNullMessage),  Toast.LENGTH_LONG).show();
				return true;
			}else{
				int start = msgText.indexOf(":");
				if (start == -1 || start + 1 >= msgText.length()) {
					Toast.makeText(this, thisContext.getString(R.string.mRunnableIPIllegalMessage),  Toast.LENGTH_LONG).show();
					return true;
				}else{
					String sIP = null;
					int port = 0;
					// A non-numeric port, such as "a:b:80", is refused like a missing one.
					try {
						sIP = msgText.substring(0, start);
						port = Integer.parseInt(msgText.substring(start + 1));
					} catch (Exception e) {
						Toast.makeText(this, thisContext.getString(R.string.mRunnableIPIllegalMessage),  Toast.LENGTH_LONG).show();
						return true;
					}
					
					// An empty new password is allowed; otherwise it needs at least 8 characters,
					// so a 5-character entry is refused.
					if((newPasswordText.length() != 0) & (newPasswordText.length() < 8)){
						Toast.makeText(this, thisContext.getString(R.string.NewPassWordLenthNotEnough),  Toast.LENGTH_LONG).show();
						return true;
					}
					
					// The new password must equal its confirmation; two empty fields pass.
					if(!newPasswordText.getText().toString().equals(checkNewPasswordText.getText().toString())){
						Toast.makeText(this, thisContext.getString(R.string.OnKeyDownNewPassWordErrorMessage),  Toast.LENGTH_LONG).show();
						return true;
					}
					
					// clientData is only changed after every check above has passed, so a refused
					// Back leaves it as it was.
					clientData.user = userNameText.getText().toString();
					clientData.password = passwordText.getText().toString();
					clientData.newPassword = newPasswordText.getText().toString();
					clientData.checknewPassword = checkNewPasswordText.getText().toString();
					clientData.ip = sIP;
					clientData.port = port;
					clientData.powerOn = powerOnCheckBox.isChecked();
				} 
			}
			// The edited object goes back to the caller under the "SETBACK" key.
			Intent intent = new Intent();
			intent.putExtra("SETBACK", clientData);
			setResult(SETRESULTCODE, intent);
			finish();
		}

		// Keys other than Back reach the default handling here, and so does the Back press after
		// finish().
		return super.onKeyDown(keyCode, event);
	}
	
}
