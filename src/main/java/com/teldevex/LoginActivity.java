/*
 * Signs an artist in, or sends them to the menu, to registration or to a password reminder. If
 * shared preferences already hold logged=OK, onCreate goes straight to MenuActivity. Otherwise the
 * login button runs LoginPost, which sends the credentials and, on success, stores logged,
 * username and the password the server returns, then starts GCM registration if Play Services are
 * available. registerInBackground saves the registration id with the app version, and its
 * onPostExecute calls sendRegIdToServer, which posts the id, the installation id and the stored
 * credentials from a plain thread. LoginPost and RememberPost share the dialog field: it is set in
 * onPreExecute and dismissed in onPostExecute.
 */
package com.teldevex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import libs.Installation;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Created on first registration and reused after that.
	 */
	protected GoogleCloudMessaging mGcm;
	/**
	 * Shared by both AsyncTasks; each replaces it in onPreExecute, so it refers to the dialog of
	 * whichever task started last.
	 */
	private ProgressDialog dialog;
	private static final String urlSendRegId = "http://www.paintvote.example/index.php/push/set_registration_id";
	
	/**
	 * Written on the registration background thread, then read in onPostExecute and by
	 * sendRegIdToServer.
	 */
	public String registrationId;


	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		//Si ya hay sesion iniciada, vamos al menu
		SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
		String logged = settings.getString("logged", "");		
		// Only the exact string OK counts as signed in; the empty default means not logged in.
		if(logged.equals("OK")){
			Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
			startActivity(intent);
			//Cerramos LoginActivity
			this.finish();				
		}

		Button loginButton=(Button) findViewById (R.id.loginbutton);
		loginButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{			
				EditText username=(EditText) findViewById(R.id.login);
				EditText password=(EditText) findViewById(R.id.password);
				// Both fields must be non-empty; otherwise the tap does nothing and shows no
				// message.
				if( username.getText().toString().length()>0 &&
						password.getText().toString().length()>0 ) {
					new LoginPost().execute(username.getText().toString(),
							password.getText().toString());
				}

			}
		});

		Button registerButton=(Button) findViewById (R.id.registerButton);	
		registerButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				//Start the RegisterArtistActivity
				Intent intent = new Intent(LoginActivity.this, RegisterArtistActivity.class);
				startActivity(intent);
				//Cerramos LoginActivity
				LoginActivity.this.finish();				
			}
		});

		Button cancelButton=(Button) findViewById (R.id.cancel);	
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				//Start the MenuActivity
				Intent intent = new Intent(LoginActivity.this, MenuActivity.class);
				startActivity(intent);
				//Cerramos LoginActivity
				LoginActivity.this.finish();	
			}
		});

		Button buttonRememberPassword=(Button) findViewById (R.id.buttonRememberPassword);	
		buttonRememberPassword.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				EditText username=(EditText) findViewById(R.id.login);	
				if( username.getText().toString().length()>0 ) {
					new RememberPost().execute(username.getText().toString());
				}else{
					Toast.makeText(LoginActivity.this, "Please, write your artist id", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		
	}



	@Override
	public void onStart() {
		super.onStart();
		
		//Registramos en analytics
		EasyTracker.getInstance(this).activityStart(this);
		
	}

	@Override
	public void onStop() {
		super.onStop();
		
		//Registramos en analytics
		EasyTracker.getInstance(this).activityStop(this);
		
	}
	
	
	/**
	 * Metodos comunes Google GCM cliente
	 */

	/**
	 * Check device for Play Services APK. 
	 */
	public boolean isGooglePlayAvailable() {

		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {

		// An IOException during registration is ignored and leaves registrationId as it was, so
		// onPostExecute sends only if an id is already there.
		AsyncTask<Void,Void,Void> registerGcmTask = new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(LoginActivity.this);
					}
					registrationId = mGcm.register("YOUR_GCM_SENDER_ID");
					Log.w("Menu Activity este es mi registrationId", registrationId);

					int appVersion = Installation.getAppVersion(LoginActivity.this);
					// The id and app version code go into the same preferences file that holds the
					// login state.
					SharedPreferences.Editor editor = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE).edit();
					editor.putString("registrationId", registrationId);
					editor.putInt("appVersion", appVersion);
					editor.commit();

				} catch (IOException e) {

				}
				return null;
			}

			protected void onPostExecute(Void v){         
				// Runs on the UI thread after registration; a null or empty id skips the upload.
				if (!TextUtils.isEmpty(registrationId)) sendRegIdToServer();
			}
		};

		registerGcmTask.execute();
	}
	
	
	/**
	 * Send regId to AoP server
	 */
	public void sendRegIdToServer(){

		// Runs the network call on its own thread because it is started from onPostExecute on the
		// UI thread. The server's response is not read.
		Thread t = new Thread() {
			public void run() {
				HttpPost requestDataPost = new HttpPost(urlSendRegId);
				HttpClient client = new DefaultHttpClient();
				try {

					Log.d("Request", "Vamos a enviar el regId a la url " + urlSendRegId);
					List <NameValuePair> postValues = new ArrayList <NameValuePair>(2);
					postValues.add(new BasicNameValuePair("installation", Installation.getInstallation(LoginActivity.this)));
					postValues.add(new BasicNameValuePair("registrationId", registrationId));

					SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
					// Credentials are sent only when the preferences say logged=OK; otherwise
					// user_id and password are posted as empty strings.
					String username = "";
					String password = "";
					String logged = settings.getString("logged", "");		
					if(logged.equals("OK")){
						username = settings.getString("username", "");
						password = settings.getString("password", "");
					}
					
					postValues.add(new BasicNameValuePair("user_id", username));
					postValues.add(new BasicNameValuePair("password", password));
					
					requestDataPost.setEntity(new UrlEncodedFormEntity(postValues));
					
					client.execute(requestDataPost);

				} catch (ClientProtocolException e) {
					Log.e("HTTP", "There was a protocol based error", e);
				} catch (IOException e) {
					Log.e("HTTP", "There was an IO Stream related error", e);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		};
		t.start();
	}

	//LOGIN CLASE LOGPOST
	private class LoginPost extends AsyncTask<String, Void, String > {
		protected void onProgressUpdate (Void... values) { }            
		@Override
		protected String doInBackground(String... params) 
		{		
			String username=params[0];
			String password=params[1];

			// Username and password are each URI-encoded into their own path segment, so a slash
			// or space in either cannot split the path.
			String url = "http://www.paintvote.example/index.php/users/login_mobile/" + Uri.encode(username) + "/" + Uri.encode(password);
			HttpClient client = null; 
			// Stays NOK unless the server answers logged=OK, so any network or parsing failure
			// shows as a failed login.
			String responseLogin = "NOK";
			try 
			{
				HttpPost requestDataPost = new HttpPost(url);
				client = new DefaultHttpClient();
				HttpResponse httpResponseData = client.execute(requestDataPost);

				HttpEntity entityData = httpResponseData.getEntity();						
				if (entityData != null) 
				{
					Log.d("Request", "Recuperamos datos");
					InputStream instream = entityData.getContent();
					Log.d("Request", "Converitimos a JSON");
					String response = CommonData.convertStreamToString(instream);
					instream.close();										
					//Obtenemos el JSON
					JSONObject jObject;
					try {								
						jObject = new JSONObject(response);

						//Obtenemos datos json
						String logged = jObject.getString("logged");
						// On success it stores the password the server returns, not the typed one,
						// and sendRegIdToServer posts that stored value later.
						if(logged.equals("OK")){
							// We need an Editor object to make preference changes.
							SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							editor.putString("logged", "OK");
							editor.putString("username", username);
							String serverPassword = jObject.getString("password");
							editor.putString("password", serverPassword);							
							editor.commit();
							responseLogin = "OK";

							// Registration starts only after the commit, so sendRegIdToServer
							// reads the new logged state and credentials.
							if(isGooglePlayAvailable()) {
								registerInBackground();	
							}							
						}								 

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				Log.e("HTTP", "There was a protocol based error", e);
			} catch (IOException e) {
				Log.e("HTTP", "There was an IO Stream related error", e);
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}

			return responseLogin;
		}

		protected void onPostExecute(String result) {
			// Dismiss the ProgressDialog
			dialog.dismiss();
			// On success this activity is finished, so pressing Back does not return to the login
			// screen.
			if(result.equals("OK")){

				Toast.makeText(LoginActivity.this, "You are logged in", Toast.LENGTH_LONG).show();

				Intent i = new Intent(LoginActivity.this, MenuActivity.class);								
				startActivity(i);
				LoginActivity.this.finish();

			}else{

				Toast.makeText(LoginActivity.this, "Not logged in, check user/password", Toast.LENGTH_LONG).show();

			}

		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(LoginActivity.this, "", "Logging on AoP...", true);	            
		}
	}		

	private class RememberPost extends AsyncTask<String, Void, String > {
		protected void onProgressUpdate (Void... values) { }            
		@Override
		protected String doInBackground(String... params) 
		{		
			String username=params[0];

			// Only the user id is sent; the server's return field decides which toast appears.
			String url = "http://www.paintvote.example/index.php/users/remaind_password_android/" + Uri.encode(username);
			HttpClient client = null; 
			String responseLogin = "NOK";
			try 
			{
				HttpPost requestDataPost = new HttpPost(url);
				client = new DefaultHttpClient();
				HttpResponse httpResponseData = client.execute(requestDataPost);

				HttpEntity entityData = httpResponseData.getEntity();						
				if (entityData != null) 
				{
					Log.d("Request", "Recuperamos datos");
					InputStream instream = entityData.getContent();
					Log.d("Request", "Converitimos a JSON");
					String response = CommonData.convertStreamToString(instream);
					instream.close();										
					//Obtenemos el JSON
					JSONObject jObject;
					try {								
						Log.d("JSON", response);
						jObject = new JSONObject(response);

						//Obtenemos datos json
						responseLogin = jObject.getString("return");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				Log.e("HTTP", "There was a protocol based error", e);
			} catch (IOException e) {
				Log.e("HTTP", "There was an IO Stream related error", e);
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}

			return responseLogin;
		}

		protected void onPostExecute(String result) {
			// Dismiss the ProgressDialog
			dialog.dismiss();
			if(result.equals("OK")){

				Toast.makeText(LoginActivity.this, "Please, check your e-mail", Toast.LENGTH_LONG).show();								

			}else{

				Toast.makeText(LoginActivity.this, "Please, contact admin@paintvote.example", Toast.LENGTH_LONG).show();

			}

		}

		protected void onPreExecute() {
			dialog = ProgressDialog.show(LoginActivity.this, "", "Creating new password...", true);	            
		}
	}		

}
