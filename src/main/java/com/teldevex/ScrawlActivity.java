/*
 * Lets the user draw freehand strokes over one of fifteen bundled background images and upload the
 * result. Each onResume inflates the layout again, builds the stroke paint and hooks the touch
 * listener. A random background is chosen only when none is held yet, so coming back to the
 * activity keeps the same image. onTouch builds one Path per finger gesture and hands it to the
 * surface, and the menu clears the strokes, cycles the background or sends. sendToServer renders
 * the surface into a screen-sized bitmap and posts it as a Base64 PNG on a worker thread, then on
 * success clears the strokes and picks a new random background.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.teldevex.views.ScrawlSurface;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import libs.Base64;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ScrawlActivity extends Activity implements View.OnTouchListener{
		
	/**
	 * Backgrounds are drawable resources named scrawl_1 through scrawl_15, so originId must always
	 * stay within 1..NUM_SCRAWLS.
	 */
	private static final int NUM_SCRAWLS = 15;
	private ScrawlSurface scrawlSurface;  
	/**
	 * Number of the background being drawn on; it is also put into the upload URL so the drawing
	 * is stored against that background.
	 */
	private int originId;
	private Paint currentPaint;
	
	private Bitmap scrawl;
    
    private ProgressDialog dialog;   
    private Bitmap currentBitmap;    
    
	public Paint paint;

	public Path currentPath;
	
	/**
	 * Time of the last intermediate path push during a move gesture; reset on every resume.
	 */
	private long lastTime;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);	        
        showHowTo();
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
    
    @Override
    public void onResume(){
    	super.onResume();
    	// The layout is inflated again on every resume, so scrawlSurface points to a fresh view
    	// each time and must get its listener, paint and background again below.
    	setContentView(R.layout.paint_scrawl);
    	setCurrentPaint();
    	scrawlSurface = (ScrawlSurface)findViewById(R.id.scrawlSurface);
    	scrawlSurface.setOnTouchListener(this); 
    	scrawlSurface.setPaint(currentPaint);
    	// scrawl is null only before the first background has been built, so later resumes reuse
    	// the same image.
    	if (scrawl==null){
        	generateScrawl();
    	}
    	scrawlSurface.setScrawl(scrawl);
    	lastTime = System.currentTimeMillis();
    	  	
    }
    
    private void generateScrawl(){  
    	//Randomly get one of the scrawls
    	Random rand = new Random(); 
    	// nextInt(15) yields 0..14, and adding 1 gives 1..15, matching the resource names.
    	originId = rand.nextInt(NUM_SCRAWLS)+1;
    	createScrawl();
	}
    
    private void changeScrawl(){
    	// Cycles through the backgrounds with wrap-around: 7 becomes 8, and 15 goes back to 1.
    	if (originId == NUM_SCRAWLS){
    		originId = 1;
    	}else{
    		originId = originId+1;
    	}
    	createScrawl();
    	
    	scrawlSurface.setScrawl(scrawl);

    }
    
    /**
     * Looks the resource up by its built name, decodes it and stretches it to the display width
     * and height without keeping the aspect ratio. The result then has the same size as the bitmap
     * sendToServer renders into.
     */
    private void createScrawl(){
    	int imageWidth = getWindowManager().getDefaultDisplay().getWidth();
    	int imageHeight = getWindowManager().getDefaultDisplay().getHeight();
    	
    	//Get resource identifier from the drawable name
    	String drawableName = "scrawl_"+originId;
    	int resID = getResources().getIdentifier(drawableName , "drawable", getPackageName());
    	
    	//Get image
    	scrawl = BitmapFactory.decodeResource(getResources(),resID);
    	scrawl = Bitmap.createScaledBitmap(scrawl,imageWidth,imageHeight,true);
    	
    	
    }
    
    private void setCurrentPaint(){    	
    	currentPaint = new Paint();
    	currentPaint.setDither(true);
    	currentPaint.setColor(Color.BLACK);
    	currentPaint.setStyle(Paint.Style.STROKE);
    	currentPaint.setStrokeJoin(Paint.Join.ROUND);
    	currentPaint.setStrokeCap(Paint.Cap.ROUND);
    	currentPaint.setStrokeWidth(3);
    }    
    
    /**
     * Returning true consumes the event, which keeps the MOVE and UP events of the same gesture
     * coming to this listener.
     */
    @Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
        
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {	

			paint = currentPaint;
			
			// A new Path per gesture keeps earlier strokes untouched. The lineTo to the starting
			// point makes the path non-empty even for a tap with no movement.
			currentPath = new Path();
			currentPath.moveTo(motionEvent.getX(), motionEvent.getY());
			currentPath.lineTo(motionEvent.getX(), motionEvent.getY());
		
		} 
		else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			currentPath.lineTo(motionEvent.getX(), motionEvent.getY());
			long now = System.currentTimeMillis();
			// Intermediate pushes are throttled to one per 500 ms: with the last push at 1000 ms,
			// a move at 1300 ms only extends the path and one at 1600 ms pushes it. The same Path
			// object is handed over again each time.
			if ((now-lastTime)>500){
				lastTime=now;
				scrawlSurface.addDrawingPath(currentPath);
			}
		} 
		else if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
			currentPath.lineTo(motionEvent.getX(), motionEvent.getY());
			// The final point is always pushed on release, whatever the throttle state.
			scrawlSurface.addDrawingPath(currentPath);
			
		}

		return true;
	}
    
    @Override
    public void onDestroy(){
    	 super.onDestroy();
    }
    
    
    @Override
    public void onPause() {
            super.onPause();
            scrawlSurface.surfacePaused();
    }
	
	//Menu part
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scrawl_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result=true;
		switch (item.getItemId()) {
		case R.id.howto:
			showHowTo();
			break;
		case R.id.clear:  
			scrawlSurface.clearDrawingPath(); 
			break; 
		case R.id.change:  
			// Strokes are cleared before the background changes, so the old drawing never appears
			// over the new image.
			scrawlSurface.clearDrawingPath(); 
			changeScrawl();
			break;	
		case R.id.send:
			sendToServer();
			break;
		default:
			result=super.onOptionsItemSelected(item);
		} 	 
		return result;
	}
	
	private void showHowTo(){
		Toast.makeText(this, "How to play: You will see a scrawl painted in blue color and you will have to use your imagination in order to" +
				" paint something while you respect the scrawl. Once you are done, sent your drawing through the menu!", Toast.LENGTH_LONG).show();
	}
	
	private void showAlert(String title, String text){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(text).setCancelable(false).setPositiveButton("OK",
	                new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
	       });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	//WS Part
	
	public void sendToServer(){
		//paint the surface onto a new bitmap
		currentBitmap = Bitmap.createBitmap(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(currentBitmap);	         	
		// The boolean result decides whether anything is uploaded; when it is false the user only
		// gets a toast.
		boolean painted = scrawlSurface.paintCanvas(canvas);	 
		
		if (painted){
	        
			dialog = ProgressDialog.show(this, "", 
	                "Sending drawing...", true);
	         
			
			//Upload on a background thread
			Thread t = new Thread(){
				// Runs off the UI thread. The bitmap is encoded as PNG, where the quality value
				// has no effect, and then as Base64 into the single form field "image".
				public void run(){
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					currentBitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
					byte [] ba = bao.toByteArray();
					String image=Base64.encodeBytes(ba);
					 
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("image",image));
			          	       
					HttpClient httpclient = new DefaultHttpClient();
					try{
						
						String urlSaveDrawing = "";
						SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
						// The URL depends on the stored login. When the "logged" flag equals "OK",
						// the URL-encoded user name and password are appended as extra path
						// segments after originId; otherwise only originId is used.
						if (settings.getString("logged", "").equals("OK")){
							//Get username and password
							String username = settings.getString("username", "");
							String password = settings.getString("password", "");							
							urlSaveDrawing = "http://www.sketchgame.example/index.php/drawings/save_android/"+originId+"/"+Uri.encode(username)+"/"+Uri.encode(password);
							// The logged URL leaves out the password segment.
							Log.d("Upload Drawing URL","http://www.sketchgame.example/index.php/drawings/save_android/"+originId+"/"+Uri.encode(username));

						}else{
							urlSaveDrawing = "http://www.sketchgame.example/index.php/drawings/save_android/"+originId;
							Log.d("Upload Drawing URL",urlSaveDrawing);

						}						
						
						HttpPost httppost = new HttpPost(urlSaveDrawing);
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));	
					    // Any status other than 200 is turned into an IOException so it takes the
					    // same error path as a network failure.
					    if (httpclient.execute(httppost).getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					    	throw new IOException("The server did not take the drawing");
					    }
					    
					    // Only after a successful upload are the strokes cleared and a new random
					    // background chosen and set.
					    dialog.dismiss();
					    scrawlSurface.clearDrawingPath();
					    generateScrawl();
					    scrawlSurface.setScrawl(scrawl);

					    
			           }catch(Exception e){
			               // On failure the strokes are kept so the user can send again.
			               Log.e("log_tag", "Error in http connection "+e.toString());
			               // The drawing stays on the surface, to be sent again
			               dialog.dismiss();
			               // The alert is posted to the UI thread because this code runs on the
			               // worker thread.
			               runOnUiThread(new Runnable() {
			            	   public void run() {
			            		   showAlert("Error", "Your drawing could not be sent, please try again");
			            	   }
			               });
			            }finally{
			               //Shut off the HttpClient
			               httpclient.getConnectionManager().shutdown();
			            }     	
					};
		
			};			
			t.start();				
		}else{
			Toast.makeText(this, "You have to paint something...", Toast.LENGTH_SHORT).show();
		}
	}
  
}
