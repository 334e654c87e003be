/*
 * Builds the main menu screen: it loads a banner ad, registers the device for push messages when
 * Google Play services are present and no registration id is stored, and wires each button to a
 * dialog, another activity or an external web page. The rating and rankings buttons open list
 * dialogs built once in onCreate, and the tapped item index picks the extras passed to
 * AoPActivity, GalleryActivity or MyListActivity. Login state comes from the shared preferences
 * entry "logged" being exactly "OK", which decides whether the sign-in button logs out and whether
 * the profile button shows. Registration runs on an AsyncTask, stores the id and app version in
 * the same preferences, then posts the id with the installation id and any stored credentials from
 * a separate thread.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libs.Installation;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MenuActivity extends Activity {
	/**
	 * Shared by onCreate, the background registration task and the posting thread; it stays null
	 * when Play services are unavailable, and the task sets it only after a successful register
	 * call.
	 */
	private String registrationId;
	/**
	 * Endpoint that receives the form-encoded registration post built in sendRegIdToServer.
	 */
	private static final String urlSendRegId = "http://www.paintshare.example/index.php/push/set_registration_id";
	
	private Button rate, critics, rankings, profile, logout, rateRnd, game;
	private ImageView www;
	private ImageView twitter;
	private ImageView facebook;
	private ImageView paypal;
	private Dialog rateModeDialog;
	private Dialog rankingsDialog;
	/**
	 * Created on the first background registration and reused by any later one.
	 */
	private GoogleCloudMessaging mGcm;
	
	/**
	 * Both branches start AoPActivity with game false and differ only in the random extra; the
	 * rate-mode dialog passes true for its "Random" item and false for "Normal".
	 */
	private void rateArtOption(boolean random){
		if (random) {
			Intent i = new Intent(this, AoPActivity.class);
			i.putExtra("game", false);
			i.putExtra("random", true);
			startActivity(i);			
		} else {
			Intent i = new Intent(this, AoPActivity.class);
			i.putExtra("game", false);
			i.putExtra("random", false);
			startActivity(i);				
		}
	}
	
	/**
	 * Item index 0 ("Normal") calls rateArtOption(false); any other index, which with two items
	 * can only be 1, calls rateArtOption(true).
	 */
	private AlertDialog createDialogRateMode(){
		final CharSequence[] items = { "Normal", "Random" };

		// Building the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle("Choose order");
		builder.setItems(items,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				if(item==0)
					rateArtOption(false);
				else
					rateArtOption(true);
			}
		});
		return builder.create();
	}	
	
	/**
	 * Indices 0 and 1 open GalleryActivity with a rankings URL ending in 1 or 0, an empty username
	 * and game false; index 2 opens MyListActivity with the artist rankings list type instead of a
	 * gallery.
	 */
	private AlertDialog createDialogRankings(){
		final CharSequence[] items = { "ARTISTS", "PRETENDERS", "PAINTERS" };

		// Building the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle("Rankings");
		builder.setItems(items,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				// These defaults are always overwritten below, because the outer test already
				// limits item to 0 or 1 before any URL is used.
				String url = "";
				String title = "";
				if (item == 0 || item == 1) {
					if (item == 0) { // ARTISTS
						url = "http://www.paintshare.example/index.php/value/rankings_gallery_mobile/1";
						title = "RANKING - ARTISTS";
					} else if (item == 1) { // PRETENDERS
						url = "http://www.paintshare.example/index.php/value/rankings_gallery_mobile/0";
						title = "RANKING - PRETENDERS";						
					}
					Intent i = new Intent(MenuActivity.this, GalleryActivity.class);
					i.putExtra("url", url);
					i.putExtra("title", title);
					i.putExtra("game", false);
					i.putExtra("username", "");
					startActivity(i);				
				} else if (item == 2) {					
					Intent goList = new Intent(MenuActivity.this, MyListActivity.class);
					goList.putExtra("type", MyListActivity.LIST_ARTIST_RANKINGS);
					startActivity(goList);
				}
			} 
        });
		return builder.create();
	}	
	
	/**
	 * The login state is read only here, so the sign-in button and profile link reflect it as of
	 * creation; logging out later updates them in place through the listeners below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_menu);
        
        // AdMob
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // Google Cloud Messages
        if (isGooglePlayAvailable()) {
           // An empty stored id means registration is needed; a non-empty id is kept as is and is
           // not posted to the server again from here.
           registrationId = Installation.getRegistrationId(this);
           if (registrationId.equals("")) {
              registerInBackground(); // in your app start the registration
           }
        }
        
        // Dialogs
        rateModeDialog = createDialogRateMode();
        rankingsDialog = createDialogRankings();
        
		// RATE
        rate = (Button)findViewById(R.id.menu_rate);
    	rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				rateModeDialog.show();
			}
    	});        
    	
		// RANKINGS
        rankings = (Button)findViewById(R.id.rankings);
    	rankings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				rankingsDialog.show();
			}
    	});
        
        // MY CRITICS
		critics = (Button)findViewById(R.id.menu_critics);
    	critics.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent i = new Intent(MenuActivity.this, MyListActivity.class);
				i.putExtra("type", MyListActivity.LIST_CRITICS);
				startActivity(i);				
			}
    	});
		game = (Button)findViewById(R.id.menu_game);
		game.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent i = new Intent(MenuActivity.this, MenuScrawlActivity.class);
				startActivity(i);
			}
		});

        SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
        logout = (Button)findViewById(R.id.login);
        profile = (Button)findViewById(R.id.profile);
        // Only the exact string "OK" under "logged" counts as logged in; a missing entry defaults
        // to "" and takes the sign-in branch.
        if (settings.getString("logged","").equals("OK")) {
        	logout.setText("Log Out");
        	logout.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v){				
    				SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE); 
    				SharedPreferences.Editor editor = settings.edit();
    				// Removes the three entries that the login check and profile link read, so
    				// later reads fall back to their empty defaults.
    				editor.remove("logged");
    				editor.remove("username");
    				editor.remove("password");
    				// commit writes synchronously, so the entries are gone before the toast and
    				// the button changes below.
    				editor.commit();
    				Toast.makeText(MenuActivity.this, "You have been logged out", Toast.LENGTH_SHORT).show();
    				// The button switches to sign-in in place and replaces its own listener, so no
    				// reload is needed after logging out.
    				logout.setText("Sign In");
    				profile.setVisibility(View.GONE);
    				logout.setOnClickListener(new View.OnClickListener() {
    	    			public void onClick(View v){				
    	    				Intent i = new Intent(MenuActivity.this, LoginActivity.class);
    	    				startActivity(i);    				
    	    			}
    	        	});
    			}
        	});
        	profile.setVisibility(View.VISIBLE);
        	profile.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v){				
    				Intent i = new Intent(MenuActivity.this, GalleryActivity.class);
    				// The username is read on each tap, not captured at setup, and Uri.encode
    				// escapes it as one path segment; for example "a b" becomes "a%20b".
    				String userName = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE).getString("username","");
    				String url = "http://www.paintshare.example/index.php/value/artist_art_gallery_mobile/" + Uri.encode(userName);
    				i.putExtra("url", url);
    				i.putExtra("title", userName);
    				i.putExtra("username", userName);
    				i.putExtra("game", false);
    				startActivity(i);    				
    			}
        	});        	
        } else {
        	// When signed out the profile button gets no listener and keeps the visibility the
        	// layout gives it.
        	logout.setText("Sign In");
        	logout.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v){				
    				Intent i = new Intent(MenuActivity.this, LoginActivity.class);
    				startActivity(i);    				
    			}
        	});
        }
          
        
		// WWW
        www = (ImageView)findViewById(R.id.web);
		www.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.paintshare.example"));
				startActivity(browserIntent);
			}
		});
		
		// TWITTER
        twitter = (ImageView)findViewById(R.id.twitter);
		twitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/paintshare_app"));
				startActivity(browserIntent);
			}
		});
		
		// PAYPAL
        paypal = (ImageView)findViewById(R.id.paypal);
		paypal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40paintshare%2eexample&lc=ES&item_name=PaintShare%2eexample&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donate_LG%2egif%3aNonHosted"));
				startActivity(browserIntent);
			}
		});	
		
		// FACEBOOK
	    facebook = (ImageView)findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/paintshare"));
				startActivity(browserIntent);
			}
		});
	}
	
	/**
	 * Only an exact SUCCESS status counts as available; any other code, recoverable or not, skips
	 * push registration entirely.
	 */
	public boolean isGooglePlayAvailable(){
	      int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	      if (resultCode == ConnectionResult.SUCCESS)
	    	  return true;
	      else return false;
	}
	
    /**
     * Analytics tracking starts and stops with the visible lifetime of the screen.
     */
    @Override
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}
	
    @Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
    
    protected void loginDialog(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Title");
        alert.setMessage("Message");

        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          String value = input.getText().toString();
          }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();    	
    }
    
    /**
     * The register call does network I/O, so it runs in doInBackground; onPostExecute then calls
     * sendRegIdToServer on the UI thread, which itself starts another thread for the post.
     */
    private void registerInBackground() {
        AsyncTask<Void, Void, Void> registerGcmTask = new AsyncTask<Void, Void, Void>() {
           @Override
           protected Void doInBackground(Void... params) {
              try {
              	// We need to get an instance of GCM using getInstance and pass in the context of the currently running application.
	              if (mGcm == null) {
	                 mGcm = GoogleCloudMessaging.getInstance(MenuActivity.this);
	              }
	              // In order to register with GCM we need the Sender ID we created when setting up the project on the Google Cloud Console.
	              registrationId = mGcm.register("YOUR_GCM_SENDER_ID");
	              Log.w("Menu Activity este es mi registrationId", "registration id received");
	              int appVersion =Installation.getAppVersion(MenuActivity.this);
	              // The id and app version are written together with a synchronous commit, so both
	              // are saved before onPostExecute runs.
	              SharedPreferences.Editor editor = MenuActivity.this.getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE).edit();
	              editor.putString("registrationId", registrationId);
	              editor.putInt("appVersion", appVersion);
	    		  editor.commit();
	              // The registration ID is posted to the server in onPostExecute, once there is one.
	              // It is also stored in shared preferences to avoid needing to re-register.
              } catch( IOException e ) {
                 // registration failed; ignored
              }
           return null;
           }
           
           protected void onPostExecute(Void v) {
           	// TextUtils.isEmpty covers both null and an empty string, so a failed registration
           	// never reaches the server call.
           	if (!TextUtils.isEmpty(registrationId)) sendRegIdToServer();
           }
        };            
        registerGcmTask.execute();        
     }    
    
	// In order for the server for Android  push notifcations with GCM to send messages to our specific device we 
	// need to store the registration ID in a database or associate it with a user record. To link this device with a user account 
	// we need to provide our server the Registration ID string that was assigned to us. To do this we need to send an HttpPost 
	// to our server.
    public void sendRegIdToServer(){
		// network communications
		Thread t = new Thread() {
		    public void run() {
				HttpPost requestDataPost = new HttpPost(MenuActivity.urlSendRegId);
				HttpClient client = new DefaultHttpClient();
				try {
					Log.d("Request", "Vamos a enviar el regId a la url " + MenuActivity.urlSendRegId);
					// Add info to send

					String installation = Installation.getInstallation(MenuActivity.this);
					// The capacity of 2 is only an initial size; the list grows to hold all four
					// pairs.
					List<NameValuePair> postValues = new ArrayList<NameValuePair>( 2 );
					
					postValues.add(new BasicNameValuePair("installation", 	 installation));
					postValues.add(new BasicNameValuePair("registrationId", registrationId));
					
					SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
					String userID   = "";
					String password = "";
					if (settings.getString("logged","").equals("OK")) {
						userID   = settings.getString("username","");
						password = settings.getString("password","");
					}
					
					// Setting username
					postValues.add(new BasicNameValuePair("user_id",   userID));
					postValues.add(new BasicNameValuePair("password",  password));					
										
					// attach the post values
					requestDataPost.setEntity(new UrlEncodedFormEntity(postValues));
					// The response is ignored; only protocol and I/O failures are logged by the
					// handlers below.
					client.execute(requestDataPost);
				} catch(ClientProtocolException e) {
				    Log.e("HTTP", "There was a protocol based error", e);
				} catch (IOException e) {
				    Log.e("HTTP", "There was an IO Stream related error", e);
				} finally {
				    // Each call creates its own client, so its connection manager is shut down on
				    // success and failure alike.
				    client.getConnectionManager().shutdown();
				}
			} // END RUN
		}; // END THREAD
		t.start();    	
    }
    
	
}
