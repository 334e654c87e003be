/*
 * Shows the critics posted for one publication and lets the user post a new critic. onCreate sets
 * the orientation from the "game" extra, reads publicationId, shows a progress dialog and fetches
 * the list as a JSON array on a worker thread. The send button posts the typed text on another
 * worker thread. Both threads report only by posting one of the five message codes to the Handler
 * from initializeHandler. The handler dismisses the shared progress dialog and either updates the
 * text view or shows a toast or an alert. initializeHandler must therefore run before either
 * thread can start.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.teldevex.models.Critic;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowCriticsActivity extends Activity {
	
	/**
	 * Values of Message.what that the worker threads send to the handler; each one selects one
	 * branch in handleMessage.
	 */
	public static final int LOAD_OK = 0;
	public static final int SEND_OK = 1;
	public static final int SEND_NOK = 2;
	public static final int LOAD_ERROR = 3;
	public static final int SEND_ERROR = 4;
	
	/**
	 * Built once in onCreate and reused each time the server refuses a critic (SEND_NOK).
	 */
	AlertDialog.Builder builder;
    
    private static final String urlGetCritics = "http://www.sketchgame.example/index.php/critics/show_critics/";
    /**
     * The publication id is not part of this URL; it travels in the form field "id" instead.
     */
    private static final String urlNewCritic = "http://www.sketchgame.example/index.php/critics/critic_publication/1";
	 
    /**
     * Shared by the load and the send: every handler branch dismisses whichever dialog was shown
     * last.
     */
    private ProgressDialog dialog;
    private String publicationId;
    
    /**
     * Written by the load thread before it posts LOAD_OK, and read by the handler only after that
     * message arrives.
     */
    private List<Critic> critics;
    
    private Handler handler;
    
    private EditText newCriticText;
    
    private Button send;
    
    /**
     * Tied to publicationId at creation; only its text is replaced on each send.
     */
    private Critic newCritic;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        //for the game, we fix the orientation to landscape
        boolean isGame = getIntent().getBooleanExtra("game",false);
        // The "game" extra defaults to false, so without it the screen is held in portrait.
        if (isGame){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
        }
        setContentView(R.layout.show_critics);
       
        builder = new AlertDialog.Builder(this);
    	builder.setMessage("Sorry..only one comment per user")
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	           }
    	       });
        
    	//Read parameters
    	Bundle bundle = getIntent().getExtras();
    	
    	//Get the publication whose critics are shown
    	if (bundle!=null){	
    		// When the intent has no extras this stays null, and string concatenation then puts
    		// the text "null" into the request URL.
    		publicationId = bundle.getString("publicationId");
    	}
    	
    	 dialog = ProgressDialog.show(this, "", 
                 "Loading critics...", true);
    	 
    	// The handler must exist before the thread starts, since the thread posts to it.
    	initializeHandler();
    	
        Thread t = new Thread(){
			public void run(){
	   	 		 		
			   	 //Call server to get the critics of the publication
			   	 HttpPost requestDataPost = new HttpPost(urlGetCritics+publicationId);
			   	 HttpClient client = new DefaultHttpClient();	
			               	        
			        try{
			               Log.d("Request", "Vamos a pedir las críticas a "+urlGetCritics+publicationId);
			               
			               
			               HttpResponse httpResponseData = client.execute(requestDataPost);
			               Log.d("Request", "Tenemos datos:");
			               HttpEntity entityData = httpResponseData.getEntity(); 
			               
			               if (entityData != null) {
			            	   Log.d("Request", "Recuperamos datos");
				               InputStream instream = entityData.getContent();	 
				               Log.d("Request", "Converitimos a JSON");
				               String resultData = CommonData.convertStreamToString(instream);
				               instream.close();	 								               
				        	   
				               try {
				            	   Log.d("JSON", resultData);
								   // The body must be a JSON array. Any other content throws
								   // JSONException and becomes LOAD_ERROR.
								   JSONArray arrayCritics = new JSONArray(resultData);
								   // readCritics drops malformed entries instead of failing, so a
								   // partly bad reply still reaches LOAD_OK.
								   critics = readCritics(arrayCritics);
									
								   Message msg = handler.obtainMessage();
								   msg.what = LOAD_OK;
								   msg.sendToTarget();									
								} catch (JSONException e1) {
									e1.printStackTrace();
									handler.sendEmptyMessage(LOAD_ERROR);
								}     			    
			               }
			             }catch(ClientProtocolException e) {
			                  Log.e("HTTP", "There was a protocol based error", e);
			                  handler.sendEmptyMessage(LOAD_ERROR);
			               }catch(IOException e) {	
			                  Log.e("HTTP", "There was an IO Stream related error", e);
			                  handler.sendEmptyMessage(LOAD_ERROR);
			            }finally{
			                  // Runs on every path, success or error, so the client's connections
			                  // are always released.
			                  client.getConnectionManager().shutdown();
			            }
			           
   	 	};
   	 };
   	 t.start();
   	 
   	 newCriticText = (EditText) findViewById(R.id.EditCritic);
   	 // Created once with the publication id, so every send in this activity targets the same
   	 // publication.
   	 newCritic = new Critic(publicationId);
        
   	 send = (Button) findViewById(R.id.send_critic);
   	 send.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Replaces the shared dialog reference; the send result's handler branch dismisses
			// this one.
			dialog = ProgressDialog.show(ShowCriticsActivity.this, "", 
		            "Sending critic...", true);
			
			// The text is read here on the UI thread, before the worker starts, so the worker
			// never touches the EditText.
			newCritic.setCriticText(newCriticText.getText().toString());
			
			Thread t = new Thread(){
	        	public void run(){               	   	 	               	        	   	 		 
				   	 //Send the new critic to the server
				   	 HttpPost requestDataPost = new HttpPost(urlNewCritic);
				   	 HttpClient client = new DefaultHttpClient();	
				               	        
				        try{
				               Log.d("Request", "Vamos a enviar una crítica a "+urlNewCritic);
				               
				               // Four fields are added; the capacity of 2 is only an initial size
				               // and the list grows as needed.
				               List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);
				               postValues.add(new BasicNameValuePair("id", newCritic.getPublicationId()));
				               postValues.add(new BasicNameValuePair("critic", newCritic.getCriticText()));
				         
				               // Stored login of the user
				               SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
				         			
				               String username = "";
				               String password = "";
				               // When the user is not logged in, user_id and password are still
				               // sent, as empty strings.
				               if (settings.getString("logged", "").equals("OK")){
									//Get username and password
				            	    username = settings.getString("username", "");
									password = settings.getString("password", "");							
			 				   }
				               postValues.add(new BasicNameValuePair("user_id", username));
				               postValues.add(new BasicNameValuePair("password", password));
				               
				               requestDataPost.setEntity(new UrlEncodedFormEntity(postValues));
				               
				               
				               HttpResponse httpResponseData = client.execute(requestDataPost);
				               HttpEntity entityData = httpResponseData.getEntity(); 
				               
				               if (entityData != null) {
				            	   Log.d("Request", "Recuperamos datos");
					               InputStream instream = entityData.getContent();	 
					               Log.d("Request", "Converitimos a JSON");
					               String resultData = CommonData.convertStreamToString(instream);
					               instream.close();	
					        	   
					               // The reply is judged only by its first character. For example,
					               // "1\n" gives SEND_OK, "0" gives SEND_NOK (the
					               // one-comment-per-user alert), and anything else, including an
					               // empty body, gives SEND_ERROR.
					               if (resultData.startsWith("1")){
					            	  
					            	   Message msg = handler.obtainMessage();
									   msg.what = SEND_OK;
									   msg.sendToTarget();
								   
					               }else if (resultData.startsWith("0")){
					            	   
					            	   Message msg = handler.obtainMessage();
					            	   msg.what = SEND_NOK;
					            	   msg.sendToTarget();
					            	   
					               }else{
					            	   handler.sendEmptyMessage(SEND_ERROR);
					               }
					        	   					               
				               }
				             }catch(ClientProtocolException e) {
				                  Log.e("HTTP", "There was a protocol based error", e);
				                  handler.sendEmptyMessage(SEND_ERROR);
				            }catch(IOException e) {	
				                  Log.e("HTTP", "There was an IO Stream related error", e);
				                  handler.sendEmptyMessage(SEND_ERROR);
				            }finally{
				                  client.getConnectionManager().shutdown();
				            }			   
	   	        }
	   	 	};
	   	 	t.start();			 
	   	 }
	});
    }
    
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
    
    
    private void initializeHandler(){
    	// Created in onCreate on the main thread with no looper argument, so handleMessage runs on
    	// the UI thread and the runOnUiThread calls inside run at once.
    	handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		
        		switch (msg.what) {
				case LOAD_OK:
					//Load critics view
					runOnUiThread(new Runnable(){
						public void run(){
							// An empty list leaves the text view as the layout defines it; the
							// dialog is still dismissed below.
							if (critics.size()>0){
								TextView tv = (TextView) findViewById(R.id.critics_list);
								// Each critic's toString output is appended directly, with no
								// separator added here.
								StringBuffer criticsText = new StringBuffer();
								for (int i=0;i<critics.size();i++){
									Critic c = critics.get(i);
									criticsText.append(c.toString());
								}
								tv.setText(criticsText.toString());
							}
						}
					});					 
					 dialog.dismiss();
					break;
				case SEND_OK:
					//Add Post to list
					 runOnUiThread(new Runnable(){
							public void run(){
								TextView tv = (TextView) findViewById(R.id.critics_list);
								// Puts the new text in front of the shown list, followed by a
								// blank line, without reloading from the server. Only the critic
								// text is shown, with no author or date.
								tv.setText(newCritic.getCriticText()+"\n\n"+tv.getText());
								newCriticText.setText("");
							}
					});	 
					 dialog.dismiss();
					 break;
				case SEND_NOK:
					dialog.dismiss();
	    			AlertDialog alert = builder.create();
	    			alert.show();
					break;
				case LOAD_ERROR:
					dialog.dismiss();
					Toast.makeText(ShowCriticsActivity.this, "The critics could not be loaded", Toast.LENGTH_LONG).show();
					break;
				case SEND_ERROR:
					dialog.dismiss();
					Toast.makeText(ShowCriticsActivity.this, "Your critic could not be sent", Toast.LENGTH_LONG).show();
					break;
				}				
        	}
    	};
    }
    
    /**
     * Each array element must be an object with the string fields PUBLICATION_ID, CRITIC,
     * ARTIST_NAME and DATE. The try/catch sits inside the loop, so a bad element is skipped and
     * the loop goes on. For example, three elements where the second lacks DATE give a list of
     * two, and an empty array gives an empty list.
     */
    private List<Critic> readCritics(JSONArray jsonCritics){
    	List<Critic> critics = new ArrayList<Critic>();    	    	
    	
    	for (int i=0; i < jsonCritics.length();i++){
    		try {
    			//Read critic values				
				JSONObject jsonCritic = jsonCritics.getJSONObject(i);
				
				//Create critic object
				Critic critic = new Critic(jsonCritic.getString("PUBLICATION_ID"),jsonCritic.getString("CRITIC"),jsonCritic.getString("ARTIST_NAME"),jsonCritic.getString("DATE"));
				
				critics.add(critic);
				
	    	} catch (JSONException e) {
				e.printStackTrace();
			}		
    	}
    		
    	return critics;
    }
	
			
}
