/*
 * Registers an artist account from a form. On confirm, the form's five text fields go to a
 * background task. The task posts them as a URL-encoded form, reads a JSON reply and, on success,
 * saves login state to shared preferences. The activity then returns to the menu; on failure it
 * shows the reply's error text in a dialog. The progress dialog field is set in onPreExecute and
 * dismissed in onPostExecute, and the analytics start and stop calls are paired across onStart and
 * onStop.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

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

public class RegisterArtistActivity extends Activity {
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread, so no
	 * extra synchronization is needed.
	 */
	private ProgressDialog dialog;
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.registeruser);
        Button registerButton=(Button) findViewById(R.id.confirmRegister);
        // Assigned before any click can start the task, because onPostExecute builds its error
        // dialog from this context.
        mContext=this;
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String name = ((EditText)RegisterArtistActivity.this.findViewById(R.id.name)).getText().toString();
            	String mail = ((EditText)RegisterArtistActivity.this.findViewById(R.id.mail)).getText().toString();
            	String artistId = ((EditText)RegisterArtistActivity.this.findViewById(R.id.artistId)).getText().toString();
            	String password1 = ((EditText)RegisterArtistActivity.this.findViewById(R.id.passwordRegister1)).getText().toString();
            	String password2 = ((EditText)RegisterArtistActivity.this.findViewById(R.id.passwordRegister2)).getText().toString();
            	// Argument order is a contract with doInBackground, which reads params by position
            	// 0 to 4. Nothing is checked here, including whether the two passwords match; both
            	// are sent exactly as typed.
            	new RegisterPost().execute(name,mail,artistId,password1,password2);
            }
         });
        
        Button cancelButton=(Button) findViewById(R.id.cancelRegister);

       cancelButton.setOnClickListener(new View.OnClickListener() {
    
            @Override
            public void onClick(View v) {
                // Cancelling opens the menu and finishes this activity, so Back does not return to
                // the form.
                Intent i = new Intent(RegisterArtistActivity.this, MenuActivity.class);
                RegisterArtistActivity.this.startActivity(i);
                RegisterArtistActivity.this.finish();
            }
         });
	}   
	  
	@Override
	public void onStart() {
	    // Starts the analytics session for this screen; onStop closes it.
	    super.onStart();
	    //Analytics
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    // Pairs with the activityStart call in onStart.
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	private class RegisterPost extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
    		String name = params[0];
    		String mail = params[1];
    		String artistId = params[2];
    		String password1 = params[3];
    		String password2 = params[4];
    		
    		// Stays "NOK" when the reply has no entity, the JSON cannot be parsed or lacks
    		// "logged", or the request throws. onPostExecute then shows "NOK" as the error
    		// message.
    		String responseLogin="NOK";
    		HttpClient httpclient=null;

            try { 
                    HttpPost requestDataPost = new HttpPost("https://www.app-host.example/index.php/users/register_android/");         
                     
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("name",name));
                    nameValuePairs.add(new BasicNameValuePair("mail",mail));
                    // The artist id is sent under the form key "user".
                    nameValuePairs.add(new BasicNameValuePair("user",artistId));
                    nameValuePairs.add(new BasicNameValuePair("password1",password1));
                    nameValuePairs.add(new BasicNameValuePair("password2",password2));
                    
                    requestDataPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpclient = new DefaultHttpClient();
                    HttpResponse responseData = httpclient.execute(requestDataPost);
                    HttpEntity entityData = responseData.getEntity();
                    if (entityData != null) {
                            Log.d("Request","Recuperamos datos");
                            InputStream instream = entityData.getContent();
                            Log.d("Request","Converitimos a JSON");
                            // The whole body is read into a string before the stream is closed on
                            // the next line.
                            String response = CommonData.convertStreamToString(instream);
                            instream.close();
       
                        try {
                            JSONObject logins= new JSONObject(response);
                            // getString throws JSONException when "logged" is missing; the catch
                            // below leaves responseLogin as "NOK".
                            if(logins.getString("logged").equals("OK")){
                            	// commit writes synchronously, which is acceptable because this
                            	// runs off the UI thread. The stored password is the one from the
                            	// server reply, not the one typed.
                            	SharedPreferences prefs = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
								SharedPreferences.Editor spe = prefs.edit();
		        				spe.putString("logged", "OK");
	        					spe.putString("username",artistId);
	        					spe.putString("password",logins.getString("password"));
		        				spe.commit();
                            	responseLogin = "OK";
                            }
                            else{
                            	// The server's "errors" text becomes the dialog message. For
                            	// example, logged "NO" with errors "Mail in use" shows "Mail in
                            	// use".
                            	responseLogin = logins.getString("errors");
                            }
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            } catch (ClientProtocolException e) {
                    Log.e("HTTP", "There was a protocol based error", e);
            } catch (IOException e) {
                    Log.e("HTTP", "There was an IO Stream related error", e);
            } finally{
            	// Runs after success and after a caught exception alike, releasing the client's
            	// connections.
            	httpclient.getConnectionManager().shutdown();
            }
            
            return responseLogin;
    		
		}
		
		@Override
        protected void onPostExecute(String result) {

			dialog.dismiss();
			// Only the exact string "OK" counts as success; any other value, including the default
			// "NOK", goes to the error dialog.
			if(result.equals("OK")){
				Toast.makeText(RegisterArtistActivity.this, "You are registered", Toast.LENGTH_LONG).show();
				// On success the user returns to the menu, and finish removes the form from the
				// back stack.
				Intent i = new Intent(RegisterArtistActivity.this, MenuActivity.class);
            	RegisterArtistActivity.this.startActivity(i);
            	RegisterArtistActivity.this.finish();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				// setCancelable(false) means Back cannot dismiss the dialog, so the user must
				// press OK.
				builder.setTitle("Register Errors")
				       .setMessage(result)
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           // Left empty because a positive button closes the dialog by itself,
				           // leaving the form filled in for another try.
				           public void onClick(DialogInterface dialog, int id) {
				               
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
				
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts; the true argument makes it
			// indeterminate, with no progress value.
			dialog = ProgressDialog.show(RegisterArtistActivity.this, "", 
	                   "Registering on AoP...", true);
		}

	    @Override
	    protected void onProgressUpdate(Void... values) {
	    }
	}
	
}
