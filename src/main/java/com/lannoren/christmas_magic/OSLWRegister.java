/*
 * Signs up a store account from the three fields. The click reads and checks the fields on the UI
 * thread. A worker thread then posts them to the store's sign-up address and parses the reply into
 * signupRsp. signupDone runs back on the UI thread to close the progress dialog and act on that
 * reply.
 */
package com.lannoren.christmas_magic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-up for a store account. A reply of <signuprsp>0</signuprsp> stores the new user as the
 * logged-in one and closes the screen.
 */
public class OSLWRegister extends Activity {
	private EditText etuser;
	private EditText etpswd;
	private EditText etemail;
	private ProgressDialog dlgConnecting;
	/**
	 * Reply elements by name. The worker thread writes it before posting signupDone; it is null
	 * when the post or the parse gave nothing.
	 */
	private Hashtable<String, String> signupRsp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		etuser = (EditText) findViewById(R.id.username);
		etpswd = (EditText) findViewById(R.id.password);
		etemail = (EditText) findViewById(R.id.email);
		findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signup();
			}
		});
	}

	private void signup() {
		// User name and email are trimmed, but the password is sent as typed, so spaces in it
		// count.
		final String user = etuser.getText().toString().trim();
		final String pswd = etpswd.getText().toString();
		final String email = etemail.getText().toString().trim();
		if (user.length() == 0 || pswd.length() == 0 || email.length() == 0) {
			Toast.makeText(this, R.string.fieldempty, Toast.LENGTH_LONG).show();
			return;
		}
		// The dialog can be cancelled; signupDone dismisses it either way.
		dlgConnecting = ProgressDialog.show(this, null, getString(R.string.accessos), true, true);
		Thread thread = new Thread(null, new Runnable() {
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("username", user));
				nameValuePairs.add(new BasicNameValuePair("password", pswd));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				signupRsp = OSLWUtil.parseXML(OSLWUtil.httpPost(OSLWPubStore.signupURL, nameValuePairs));
				runOnUiThread(new Runnable() {
					public void run() {
						// user and pswd are passed on because signupDone stores them as the
						// logged-in account, and only on success.
						signupDone(user, pswd);
					}
				});
			}
		}, "MagnetoBackground");
		thread.start();
	}

	private void signupDone(String user, String pswd) {
		dlgConnecting.dismiss();
		// Getting no parsed reply at all is treated as a network error, not as a refused sign-up.
		if (signupRsp == null) {
			OSLWUtil.showAlert(this, getString(R.string.warning), R.drawable.warning, getString(R.string.neterr));
		} else if ("0".equals(signupRsp.get("signuprsp"))) {
			OSLWUtil.setUserInfo(this, user, pswd);
			finish();
		} else {
			Toast.makeText(this, R.string.signupfail, Toast.LENGTH_LONG).show();
		}
	}
}
