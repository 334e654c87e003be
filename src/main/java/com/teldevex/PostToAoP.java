/*
 * Receives an image shared through ACTION_SEND and reads it through the ContentResolver.
 * getBytesFromFile scales it to 450 px high and re-encodes it as PNG, and the bytes are stored
 * Base64-encoded in `image`. sendToServer then POSTs that string as the form field "image" on a
 * worker thread. When the stored preferences mark the user as logged in, the URL carries their
 * username and password. A toast reports the outcome, and on success the activity finishes. Shared
 * text is ignored, and the menu button opens MenuActivity.
 */
package com.teldevex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import libs.Base64;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PostToAoP extends Activity {
	
	/**
	 * Base64 PNG data; set in onCreate before sendToServer starts, then read by the upload thread.
	 */
	private String image;
	private Button menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sent);
		
		menu = (Button) findViewById(R.id.menu_rate);
	
		/*
		 * Tratamiento del botón Menú
		 */
		menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(PostToAoP.this, MenuActivity.class);
				PostToAoP.this.startActivity(i);
			}
		});
		
		// Get intent and action
	    Intent intent = getIntent();
	    // extras is only dereferenced inside the ACTION_SEND branch.
	    Bundle   extras = intent.getExtras();
	    String action = intent.getAction();
	    
	    // Any other action leaves the screen showing only the menu button.
	    if (Intent.ACTION_SEND.equals(action)) {
	    	if (extras.containsKey(Intent.EXTRA_STREAM)) {
	    			// Get resource path from intent callee
	    			try {
	    				// The shared content URI is opened through the ContentResolver rather than
	    				// as a file path.
	    				Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
	    			    ContentResolver cr = getContentResolver();
	    			    InputStream is = cr.openInputStream(uri);
	    			    
	    			    byte[] data;
	    			    try {
	    			    	data = getBytesFromFile(is);
	    			    } finally {
	    			    	// The stream is closed even when decoding throws; that exception then
	    			    	// reaches the catch below, which shows a toast.
	    			    	is.close();
	    			    }
	    			    
	    			    //Pasamos el array de byte datos a String con base 64 codificados.
	    			    this.image = Base64.encodeBytes(data);
	    			    	    			    
	    			    //Subimos la imagen al servidor.
	    			    this.sendToServer();
	    			    // The upload finishes asynchronously; the worker thread closes the
	    			    // activity on success.
	    			    return;
	    			    
	    			} catch(Exception e) {
	    			    Log.e(this.getClass().getName(), e.toString());
	    			    Toast.makeText(this, "This image could not be read", Toast.LENGTH_LONG).show();
	    			}
	    		}else if (extras.containsKey(Intent.EXTRA_TEXT)){
	    			// El texto compartido no se procesa
	    			return;
	    		}
	    }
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
	
	/*
	 * Creamos un hilo para enviar la imagen al servidor.
	 */
	public void sendToServer(){
		new Thread(){
			public void run(){
				ArrayList<BasicNameValuePair> nameValuePairs = 
					new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("image", image));
				
				String urlSavePainting;
				
				HttpClient httpclient = new DefaultHttpClient();
				try{
					SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
			
					// A missing "logged" entry reads as "", so the request goes to the
					// credential-free URL.
					if(settings.getString("logged", "").equals("OK")){
						String username = settings.getString("username", "");
						String password = settings.getString("password", "");
						urlSavePainting = "http://www.paintshare.example/index.php/users/save_android/" + Uri.encode(username) + "/" + Uri.encode(password);
						// La contraseña no se escribe en el log
						Log.d("Upload Painting URL", "http://www.paintshare.example/index.php/users/save_android/" + Uri.encode(username) + "/***");
					}else{
						urlSavePainting = "http://www.paintshare.example/index.php/users/save_android/";
						Log.d("Upload Painting URL", urlSavePainting);
					}
					
					HttpPost httppost = new HttpPost(urlSavePainting);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// Any status other than 200 is turned into an exception so that it reaches the
					// failure toast.
					if (httpclient.execute(httppost).getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("The server did not take the image");
					}
					
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PostToAoP.this, R.string.sent, Toast.LENGTH_LONG).show();
						}
					});
					// Called after the success toast has been posted to the UI thread.
					finish();
				}catch(Exception e){
					Log.e("log_tag", "Error in http connection "+e.toString());
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(PostToAoP.this, "Your image could not be sent", Toast.LENGTH_LONG).show();
						}
					});
				}finally{
					// Shuts down the client's connections whether the upload succeeded or not.
					httpclient.getConnectionManager().shutdown();
				}
			};
		}.start();
	}
	
	/**
	 * Decodes the stream as a BitmapDrawable and scales it to 450 px high, keeping the aspect
	 * ratio. For example, 900x1200 gives a factor of 0.375 and a 337x450 result, the width
	 * truncated from 337.5. PNG is lossless, so the quality argument of 90 has no effect.
	 */
	public static byte[] getBytesFromFile(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Drawable d = Drawable.createFromStream(is, "image");
        Bitmap b =((BitmapDrawable)d).getBitmap(); 
        // Escalamos la imagen a 450 px de alto
        float scaleFactor = 450f / b.getHeight();
        Bitmap aux = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scaleFactor), (int) (b.getHeight() * scaleFactor), true);
        // The same bitmap comes back when it is 450 px high already
        if (aux != b) b.recycle();
        aux.compress(Bitmap.CompressFormat.PNG, 90, buffer);    
        return buffer.toByteArray();
       }

}
