/*
 * Runs a screen that shows one publication at a time: its image, description, author and, once
 * voted on, the artist and pretender percentages. Background threads fetch a JSON record and then
 * its image into nextPublication, while loadData copies a finished record into currentPublication
 * and posts IMAGE_OK to the handler, which updates the views on the main thread. Right after a
 * record is shown, the following one is requested, so a left swipe can often be shown at once. The
 * loadingState and requestedNext fields, guarded by the activity's lock, decide whether a swipe
 * shows the prefetched record, waits for it or starts a new load. Voting, mail contact, sharing
 * and the critics screen all act on currentPublication.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldevex.common.CommonData;
import com.teldevex.models.Publication;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls the result details screen. It request for the next publication to the server, 
 * it shows the image and the info about the number of artists and pretenders chosen the publication
 *
 */
public class AoPActivity extends Activity {
	/**
	 * Message codes for the handler's switch; worker threads send them so that view changes run on
	 * the main thread.
	 */
	public static final int IMAGE_OK = 0;
	public static final int VOTE_OK = 1;
	public static final int MAIL_SENT = 2;
	public static final int VOTE_NOK = 3;
	
	/**
	 * Values of loadingState: no fetch running or the last one failed, a fetch running into
	 * nextPublication, or nextPublication complete and waiting to be shown.
	 */
	public static final int LOAD_NOT_STARTED = 1;
	public static final int LOAD_LOADING = 2;
	public static final int LOAD_FINISHED = 3;
	
	/* Indicates if the loading service is started, loading or it has loaded the next image */
	private int loadingState;
	
	/**
	 * Set anew by each vote thread and shut down in that thread's finally block.
	 */
	private HttpClient clientVote;
	/**
	 * Written by getPublicationData just before its thread starts, and read by that thread when it
	 * builds its request.
	 */
	private String nextUrl;
	/**
	 * The current publication
	 */
	private Publication currentPublication;
	/**
	 * The next publication in the sequence
	 */
	private Publication nextPublication;
	
	/**
	 * Reference to the artist vote button
	 */
	private Button artist;
	/**
	 * Reference to the pretender vote button
	 */
	private Button pretender;
	/**
	 * Reference to the show critics button
	 */
	private Button critics;
	
	/**
	 * Reference to author button
	 */
	private Button author;
	/**
	 * Reference to publication description text
	 */
	private TextView description;
	/**
	 * Reference to the Artist percentage
	 */
	private TextView artRating;
	/**
	 * Reference to the Pretender percentage
	 */
	private TextView pretRating;
	/**
	 * Handler for the UI updates after loading an image, voting or sending a mail
	 */
	private Handler handler;
	/**
	 * Reference to progress bar
	 */
	private ProgressBar bar;
	/**
	 * Reference to the image
	 */
	private ImageView aopImg;
	/**
	 * Envelope icon; canAllowContact shows it only for a logged-in user when the publication has
	 * an author name.
	 */
	private ImageView mailImage;
	
	/**
	 * Panel holding the image and the publication data; it carries the swipe listener and is the
	 * view that slides out on a swipe.
	 */
	private RelativeLayout aop_data;
	
	/**
	 * Indicates if the next painting was requested
	 */
	private boolean requestedNext;
	
	/**
	 * Id appended to the first publication request
	 */
	private Integer previousId;
	
	/**
	 * Indicates if the view is showing game or masterpiece info
	 */
	private boolean isGame;
	
	/**
	 * Endpoint prefix for the next record; getImageUrl appends an id to it. It is chosen in
	 * onCreate from the game and random extras.
	 */
	private String nextPublicationURL;
	private String artistURL;
	private String pretenderURL;
	private String shareUrl;
	/**
	 * Half the display height in pixels, set in initialize as both the maximum and the minimum
	 * height of the image view.
	 */
	private int imageMaxHeight;
	/**
	 * Text of the last contact response, shown by the MAIL_SENT case; it starts empty.
	 */
	private String mailResponse;
	
	private static final String ARTIST_TEXT = "";
	private static final String PRETENDER_TEXT = "";
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // The game extra chooses both the screen orientation and every endpoint below.
        isGame = this.getIntent().getBooleanExtra("game", false);
        
        mailResponse = "";
        
        if (isGame) {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	nextPublicationURL = "http://www.teldevex.com/index.php/value/get_next_drawing_mobile/";
        	shareUrl = "http://www.teldevex.com/index.php/drawings/vote/";
        	artistURL = "http://www.teldevex.com/index.php/drawings_artists/1";
        	pretenderURL = "http://www.teldevex.com/index.php/drawings_pretenders/1";
        } else {
        	// The random extra only matters outside game mode, where it picks the random or the
        	// sequential next-publication endpoint.
        	boolean isRandom = this.getIntent().getBooleanExtra("random", false);
        	
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	if (isRandom) nextPublicationURL = "http://www.teldevex.com/index.php/value/get_rand_publication_mobile/";
        	else nextPublicationURL = "http://www.teldevex.com/index.php/value/get_next_publication_mobile/";
        	shareUrl = "http://www.teldevex.com/index.php/publication/";
        	artistURL = "http://www.teldevex.com/index.php/artists";
        	pretenderURL = "http://www.teldevex.com/index.php/pretenders";
        }
        
        String previous = this.getIntent().getStringExtra("publicationId");
        // The id is stored plus one, so an extra of "41" makes getImageUrl append 42 to the first
        // request only.
        if (previous != null && !"".equals(previous)) previousId = Integer.parseInt(previous) + 1;
        
        initialize();
    }
    
    @Override
    public void onStart(){
     super.onStart();
       EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop(){
     super.onStop();
       EasyTracker.getInstance(this).activityStop(this);
    }
    
    private void loadDataThroughImage() {
		// Slides the panel 1000 pixels to the left over 700 ms, and then loads the next
		// publication.
		TranslateAnimation anim = new TranslateAnimation(0, -1000, 0, 0); 
        anim.setDuration(700); 
        anim.setAnimationListener(new Animation.AnimationListener() {
			// Clearing the touch listener at the start stops further swipes from starting a second
			// animation and a second load while this one runs.
			@Override
			public void onAnimationStart(Animation animation) {
				// Unregister touch before continue
				aop_data.setOnTouchListener(null);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel stays hidden until the IMAGE_OK case makes it visible again, so when
				// the next record is not ready yet only the progress bar shows.
				aop_data.setVisibility(View.GONE);
				mailImage.setVisibility(View.GONE);
				loadData("");
			}
		});
        aop_data.startAnimation(anim); 
	}
    
    private void canAllowContact() {
    	// Check if user is logged and the publication has an author name
    	SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, Context.MODE_PRIVATE);
		// Both conditions are needed: the "logged" preference must be exactly "OK" and the current
		// author name must be non-null and non-empty.
		if (settings.getString("logged", "").equals("OK") && (currentPublication.getName() != null && !"".equals(currentPublication.getName()))) {
			// Show envelope
			mailImage.setVisibility(View.VISIBLE);
		} else {
			mailImage.setVisibility(View.GONE);
		}
    }
    
    private void initialize() {
    	nextPublication = new Publication();
    	currentPublication = new Publication();
    
    	loadingState = LOAD_NOT_STARTED;
    	bar = (ProgressBar)findViewById(R.id.progressBar);
    	// Created on the main thread from onCreate, so handleMessage runs there; worker threads
    	// only send messages to it.
    	handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	switch(msg.what) {
            		case IMAGE_OK:
            			// On the main thread this runnable runs at once; it renders the record
            			// that loadData has just copied into currentPublication.
            			runOnUiThread(new Runnable() {
            			    @Override
            			    public void run() {
            			    	aopImg.setImageBitmap(currentPublication.getImage());
            			    				
        						aop_data.setVisibility(View.VISIBLE);
        						
        						
        						author.setText("Artist Gallery: " + currentPublication.getName());
        						description.setText(currentPublication.getDescription());
        						// An author name of null, empty or "0" counts as no author, so the
        						// gallery button is hidden; the author click handler uses the same
        						// test.
        						if (currentPublication.getName() != null && !"".equals(currentPublication.getName()) && !"0".equals(currentPublication.getName())) {
        							 author.setVisibility(View.VISIBLE);
        						} else {
        							 author.setVisibility(View.GONE);
        						}
        						
        						// A VOTED value of "1" means results are shown and the swipe to
        						// the next work is enabled; any other value shows the two vote
        						// buttons and no swipe, so the user must vote before moving on.
        						if (currentPublication.getVoted().equals("1")) {
			            			artRating.setVisibility(View.VISIBLE);
        							pretRating.setVisibility(View.VISIBLE);
			            			artRating.setText(currentPublication.getPcentArtist() + "%");
			            			pretRating.setText(currentPublication.getPcentPret() + "%");
			            			aop_data.setOnTouchListener(new OnSwipeTouchListener() {
				                		public void onSwipeLeft() {
				                			loadDataThroughImage();
				                		}

				                	});
			            			if (!isGame) {
			            				canAllowContact();
			            				critics.setVisibility(View.VISIBLE);
			            			} 
			            			artist.setVisibility(View.GONE);
			            			pretender.setVisibility(View.GONE);
			            			Toast.makeText(AoPActivity.this, "Swipe your finger from right to left to see the next art work", Toast.LENGTH_SHORT).show();
        						} else {
        							// Not voted yet: percentages and critics are hidden and the
        							// vote buttons shown, and no swipe listener is set on the
        							// panel here.
        							artRating.setVisibility(View.GONE);
        							pretRating.setVisibility(View.GONE);
        							if (!isGame) critics.setVisibility(View.GONE);
        							aopImg.setOnTouchListener(null);
        							artist.setVisibility(View.VISIBLE);
        							pretender.setVisibility(View.VISIBLE);
	                    		    Toast.makeText(AoPActivity.this, "What do you think? ARTIST OR PRETENDER?", Toast.LENGTH_SHORT).show();
        						}
            			    }
            			});
            			break;
            		case VOTE_OK:
            			// vote has already written the new percentages into currentPublication
            			// before sending this message, so they are read straight from it.
            			artRating.setText(currentPublication.getPcentArtist() + "%");
            			pretRating.setText(currentPublication.getPcentPret() + "%");
            			artRating.setVisibility(View.VISIBLE);
            			pretRating.setVisibility(View.VISIBLE);
            			bar.setVisibility(View.GONE);
            			// After a vote the swipe is enabled, the same as for a record that arrives
            			// already voted.
            			aop_data.setOnTouchListener(new OnSwipeTouchListener() {
	                		public void onSwipeLeft() {
	                			loadDataThroughImage();
	                		}
	                	});
            			if (!isGame) { 
            				canAllowContact();
            				critics.setVisibility(View.VISIBLE);
            			}
            			artist.setVisibility(View.GONE);
            			pretender.setVisibility(View.GONE);
            			Toast.makeText(AoPActivity.this, "Swipe your finger from right to left to see the next art work", Toast.LENGTH_SHORT).show();
            			break;
            		case MAIL_SENT:
            			// Shows whatever text the contact request returned, stored in mailResponse
            			// by sendMail.
            			Toast.makeText(AoPActivity.this, mailResponse, Toast.LENGTH_LONG).show();
            			break;
            		case VOTE_NOK:
            			// Only the progress bar is hidden; the vote buttons stay visible so the
            			// user can vote again.
            			bar.setVisibility(View.GONE);
            			Toast.makeText(AoPActivity.this, "Your vote could not be sent, please try again", Toast.LENGTH_SHORT).show();
            			break;
            		
            	}
            }
        };
        aop_data = (RelativeLayout)findViewById(R.id.aop_data);
        artist = (Button)findViewById(R.id.artist);
		pretender = (Button)findViewById(R.id.pretender);
		critics = (Button)findViewById(R.id.critics);
		artRating = (TextView)findViewById(R.id.rateArtist);
		pretRating = (TextView)findViewById(R.id.ratePretender);
		author = (Button)findViewById(R.id.author);
		description = (TextView)findViewById(R.id.description);
		aopImg = (ImageView)findViewById(R.id.aop);
		mailImage = (ImageView)findViewById(R.id.mail_image);
		Display display = getWindowManager().getDefaultDisplay(); 
		// Half the display height, so a 1280-pixel-high display gives the image view a fixed
		// 640-pixel height.
		imageMaxHeight = display.getHeight() / 2;
		aopImg.setMaxHeight(imageMaxHeight);
		aopImg.setMinimumHeight(imageMaxHeight);
		
		mailImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AoPActivity.this);
				builder.setTitle("Contact ARTIST")
				       .setMessage("In order to contact the ARTIST you have to buy the PRO version. All benefits will be used to support the ART.")
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pro.teldevex"));
				        	   startActivity(browserIntent);
				           }
				       })
				       .setNegativeButton("CANCEL", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		
		author.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the author's gallery only when a real author name is present; the name is
				// encoded into the gallery path and also passed as title and username.
				if (currentPublication.getName() != null && !"".equals(currentPublication.getName()) && !"0".equals(currentPublication.getName())) {
					Intent i = new Intent(AoPActivity.this, GalleryActivity.class);
					String url;
					if (isGame) {
						url = "http://www.teldevex.com/index.php/value/artist_drawings_gallery_mobile/" + Uri.encode(currentPublication.getName());
					} else {
						url = "http://www.teldevex.com/index.php/value/artist_art_gallery_mobile/" + Uri.encode(currentPublication.getName());
					}
					i.putExtra("url", url);
					i.putExtra("title", currentPublication.getName());
					i.putExtra("username", currentPublication.getName());
					i.putExtra("game", isGame);
					startActivity(i);
				}
			}
		});
		
		artist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trailing path segment 1 is the artist vote; the pretender button sends 0 for
				// the same publication id.
				vote("http://www.teldevex.com/index.php/value/valuate_mobile/" + currentPublication.getId() + "/1");
			}
		});
		
		pretender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vote("http://www.teldevex.com/index.php/value/valuate_mobile/"+ currentPublication.getId() + "/0");
			}
		});
		
		critics.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCritics();
			}
		});
		
		// Starts the first load; currentPublication has no id yet, so getImageUrl uses previousId
		// or the bare endpoint.
		loadData("");
    }
    
    public DefaultHttpClient getClient(){
    	 // Builds a new client on every call: HTTP/1.1, UTF-8 content charset, and the
    	 // expect-continue handshake turned off so POSTs are sent without first waiting for a 100
    	 // response.
    	 HttpParams params = new BasicHttpParams();
         HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
         HttpProtocolParams.setContentCharset(params, "utf-8");
         
         // Register standard protocols.
         params.setBooleanParameter("http.protocol.expect-continue", false);
         // Plain connections on port 80 and TLS on 443 are registered; the TLS factory uses the
         // browser-compatible hostname verifier.
         final SchemeRegistry schemeRegistry = new SchemeRegistry();
         schemeRegistry.register(
                 new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
         
         
         final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
         sslSocketFactory.setHostnameVerifier(
                 SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

         schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
         

         // A thread-safe connection manager backs the client; callers shut it down when their
         // request is done.
         final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

         return new DefaultHttpClient(ccm, params);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    /**
     * Gets the url for the next publication request
     */
    public String getImageUrl() {
    	String url = null;
    	// With no current id, this is the first load of the screen.
    	if (currentPublication.getId() == null) {
    		url = nextPublicationURL;
    		
			// previousId is used once and then set to 0, which the test treats as unset, so it is
			// never appended twice.
			if (previousId != null && !previousId.equals(0)) {
    			url += previousId;
    			previousId = 0;
    		}
    	} else {
    		// After the first record, each request asks for the publication after the displayed
    		// one, for example the endpoint followed by 42 when record 42 is shown.
    		url = nextPublicationURL + currentPublication.getId();
    	}
    	return url;
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    private synchronized void loadData(final String url) {
    	// Synchronized together with getPublicationData and the fetch thread's finally block, so
    	// the checks and updates of loadingState and requestedNext happen as one step.
    	switch (loadingState) {
    		case LOAD_NOT_STARTED:
    			// requestedNext marks that the user is waiting for a record to be shown; a second
    			// call while it is set does nothing.
    			if (requestedNext == false) {
    				requestedNext = true;
    				runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	bar.setVisibility(View.VISIBLE);
					    }
					});
    				getPublicationData(url);
    			}
    			break;
    		case LOAD_LOADING:
    			// A prefetch is already running: the request is only marked and the spinner shown,
    			// and the fetch thread's finally block shows the record when it completes.
    			if (requestedNext == false) {
    				requestedNext = true;
    				runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	bar.setVisibility(View.VISIBLE);
					    }
					});
    			}
    			break;
    		case LOAD_FINISHED:
    			// A finished prefetch is shown at once: each field is copied from nextPublication
    			// into the displayed record.
    			if (nextPublication != null) {
	    			requestedNext = false;
	    			currentPublication.setPcentArtist(nextPublication.getPcentArtist());
	    			currentPublication.setPcentPret(nextPublication.getPcentPret());
	    			currentPublication.setVoted(nextPublication.getVoted());
	    			currentPublication.setId(nextPublication.getId());
	    			currentPublication.setImage(nextPublication.getImage());
	    			currentPublication.setName(nextPublication.getName());
	    			// A JSON null comes back from getString as the text "null", so it and a Java
	    			// null both become an empty description.
	    			if (nextPublication.getDescription() != null && !nextPublication.getDescription().equals("null")) {
	    				currentPublication.setDescription(nextPublication.getDescription());
	    			} else {
	    				currentPublication.setDescription("");
	    			}
	    				// The state is reset before IMAGE_OK is sent and the next fetch starts,
	    				// and the copy comes first, so getImageUrl builds the following request
	    				// from the id just shown.
	    				loadingState = LOAD_NOT_STARTED;
	    				
	    				Message msg = handler.obtainMessage();
	                	msg.what = IMAGE_OK;
	                	msg.sendToTarget();
	                	
	                	// This prefetch runs with requestedNext already false, so its completion
	                	// does not change the screen; the next swipe shows it.
	                	getPublicationData(url);
	    		} else {
	    			getPublicationData(url);
	    		}
    			break;
		}
    }
    
    private synchronized void getPublicationData(final String url) {
    	// Build the url for the next publication
    	if ("".equals(url)) {
    		// An empty url means the next address is built from the current state; any other value
    		// is requested as given.
    		nextUrl = getImageUrl();
    	} else {
    		 nextUrl = url;
    	}
    	
    	// Request the new publication, with a client of this load's own
    	final HttpClient client = getClient();
    	// Set before the thread starts, so a loadData call made meanwhile takes the waiting branch
    	// instead of starting a second fetch.
    	loadingState = LOAD_LOADING;
    	// Two requests in sequence: the record as JSON, then its image from the URL field of that
    	// JSON, both written into nextPublication.
    	Thread t = new Thread() {
        	public void run() {
        		HttpPost requestData = new HttpPost(nextUrl);
        		
        		try {
        			Log.d("Request", "Vamos a pedir datos: " + nextUrl);
        			HttpResponse httpResponseData = client.execute(requestData);
        			Log.d("Request", "Tenemos datos:");
        				
        			HttpEntity entityData = httpResponseData.getEntity();
        			if (entityData != null) {
        				Log.d("Request", "Recuperamos datos");
        				InputStream instream = entityData.getContent();
        					
        				// convert content stream to a String
        				Log.d("Request", "Converitimos a JSON");
        				// The record is parsed only once the entity's whole content has been read
        				// into a string.
        				String response = CommonData.convertStreamToString(instream);
        				instream.close();
        					
        				try{
        				    Log.d("JSON", response);
        		            // getString throws a JSONException when any of these keys is missing,
        		            // which ends the load with LOAD_NOT_STARTED.
        		            JSONObject holder = new JSONObject(response);
        		                                        
        		            nextPublication.setPcentArtist(holder.getString("ARTISTPERCENT"));
        		            nextPublication.setPcentPret(holder.getString("PRETENDERPERCENT"));
        		            nextPublication.setVoted(holder.getString("VOTED"));
        		            nextPublication.setId(holder.getString("ID"));
        		            nextPublication.setDescription(holder.getString("DESCRIPTION"));
        		            nextPublication.setName(holder.getString("NAME"));
        		            // The image address comes from the server's record, not from this
        		            // activity's endpoints.
        		            String nextImageUrl = holder.getString("URL");
        		            
        		            Log.d("Request", "Pedimos la imagen");
    		            	HttpPost reqImg = new HttpPost(nextImageUrl);
        					HttpResponse httpResponseImage = client.execute(reqImg);
        					Log.d("Request", "Imagen recibida");
        					HttpEntity entityImage = httpResponseImage.getEntity();
        				            		
        					// With no image entity the load counts as failed and the record is not
        					// marked finished.
        					if (entityImage == null) {
        						// There's no image, mark the loading as not started
        						loadingState = LOAD_NOT_STARTED;	
        					} else {
        				    	InputStream instream1 = entityImage.getContent();
        				    	// inSampleSize 2 halves each side, so a 1000x800 image decodes to
        				    	// 500x400; at two bytes per pixel in RGB_565 that is 400,000
        				    	// bytes.
        				    	final BitmapFactory.Options option = new BitmapFactory.Options();
        				    			option.inInputShareable = true;
        				    			option.inPurgeable = true;
        				    			option.inSampleSize = 2;
        				    			option.inPreferredConfig = Bitmap.Config.RGB_565;
        				    			option.inTempStorage = new byte[16 * 1024];
        		            	nextPublication.setImage(BitmapFactory.decodeStream(instream1,null, option));
        		            	instream1.close();
        		            	
        		            	Log.d("Request", "Imagen creada");
        		            	// LOAD_FINISHED is set only after the image is stored, so loadData
        		            	// never copies a record without its bitmap.
        		            	loadingState = LOAD_FINISHED;
        		                
        					}
        				} catch (JSONException e) {
        					e.printStackTrace();
        					// Any failure resets the state so that the next loadData call starts a
        					// new fetch.
        					loadingState = LOAD_NOT_STARTED;
        				} catch (Exception e) {
        					e.printStackTrace();
        					loadingState = LOAD_NOT_STARTED;
        				}
        			} else loadingState = LOAD_FINISHED;
        		} catch (ClientProtocolException e) { 
        		    Log.e("HTTP", "There was a protocol based error", e);
        		    loadingState = LOAD_NOT_STARTED;
        		} catch (IOException e) {
        			Log.e("HTTP", "There was an IO Stream related error", e);
        			loadingState = LOAD_NOT_STARTED;
        		} finally {
        			// Each load owns its client, so its connections are closed here whether the
        			// load succeeded or not.
        			client.getConnectionManager().shutdown();
        			// Under the lock of loadData, so that a request made meanwhile is not missed
        			synchronized (AoPActivity.this) {
        				// A waiting user is served from here: a finished load goes through
        				// loadData to be shown, and the reentrant lock allows this nested
        				// synchronized call.
        				if (requestedNext) {
        					// A failed load is not retried here: the next request loads again
        					if (loadingState == LOAD_NOT_STARTED) requestedNext = false;
        					else loadData("");
        					// The spinner is hidden whether the record was shown or the load
        					// failed.
        					runOnUiThread(new Runnable() {
	        					    @Override
	        					    public void run() {
	        					    	bar.setVisibility(View.GONE);
	        					    }
	        					});
        				}
        			}
        		}
        	}
        };
        	
        t.start();
    }
    
    private void vote(final String url) {
		    	bar.setVisibility(View.VISIBLE);
    	Thread t = new Thread() {
        	public void run() {
        		// Runs on its own thread with a fresh client; the result reaches the screen only
        		// through VOTE_OK or VOTE_NOK.
        		HttpPost request = new HttpPost(url);
        	        try {
        	        	clientVote = getClient();
        	            HttpResponse httpResponse = clientVote.execute(request);
        	            HttpEntity entity = httpResponse.getEntity();
        	            // If the response does not enclose an entity, there is no need
        	            // to worry about connection release

        	            if (entity != null) {
        	                // A Simple JSON Response Read
        	                InputStream instream = entity.getContent();
        	                String response = CommonData.convertStreamToString(instream);
        	               
        	                // now you have the string representation of the response
        	                instream.close();
        	                try{
        	                    JSONObject holder = new JSONObject(response);
        	                    // The new percentages are written straight into currentPublication
        	                    // for the VOTE_OK case to read.
        	                    currentPublication.setPcentArtist(holder.getString("ARTISTPERCENT"));
        	                    currentPublication.setPcentPret(holder.getString("PRETENDERPERCENT"));
        					} catch(JSONException e){
        						e.printStackTrace();
        						// Returning here skips VOTE_OK; the finally block still shuts the
        						// client down.
        						handler.sendEmptyMessage(VOTE_NOK);
        						return;
        					}
        			    	// VOTE_OK is sent only when the response has an entity and parses.
        			    	Message msg = handler.obtainMessage();
        			    	msg.what = VOTE_OK;
        			    	msg.sendToTarget();
        	            }
        	        } catch (ClientProtocolException e) {
        	    		clientVote.getConnectionManager().shutdown();
        	            Log.e("HTTP", "There was a protocol based error", e);
        	            handler.sendEmptyMessage(VOTE_NOK);
        	        } catch (IOException e) {
        	    		clientVote.getConnectionManager().shutdown();
        	            Log.e("HTTP", "There was an IO Stream related error", e);
        	            handler.sendEmptyMessage(VOTE_NOK);
        	        } finally {
        	    		clientVote.getConnectionManager().shutdown();
        	        }
        	       
        	}
    	};
    	t.start();
    }
    
    private void sendMail() {
    	Thread t = new Thread() {
    		@Override
			public void run() {
    			// Posts a contact request for the current publication; the user id is the stored
    			// username, or empty when the user is not logged in.
    			String url = "http://www.teldevex.com/index.php/users/contact_mobile/";
        		HttpPost requestDataPost = new HttpPost(url);
        		try {
        			Log.d("Request", "Vamos a enviar un mail  " + url);
        			DefaultHttpClient client = new DefaultHttpClient();
        			
        			SharedPreferences settings = AoPActivity.this.getSharedPreferences(CommonData.SP_ID, Context.MODE_PRIVATE);
        			String username = "";
        			// The username is sent only when the "logged" preference is exactly "OK".
        			if (settings.getString("logged", "").equals("OK")) {
        				username = settings.getString("username", "");
        			}
        			
        			// Form fields are the publication id and the user id, sent URL-encoded in the
        			// POST body.
        			List<NameValuePair> postValues = new ArrayList<NameValuePair>(2);
        			postValues.add(new BasicNameValuePair("publication_id", currentPublication.getId()));
        			postValues.add(new BasicNameValuePair("user_id", username));
        			
        			requestDataPost.setEntity(new UrlEncodedFormEntity(postValues));
    				HttpResponse httpResponseData = client.execute(requestDataPost);
    				HttpEntity entityData = httpResponseData.getEntity();
    				if (entityData != null) {
    					Log.d("Request", "Recuperamos datos");
    					InputStream instream = entityData.getContent();
    					
    					// convert content stream to a String
    					Log.d("Request", "Converitimos a JSON");
    					String response = CommonData.convertStreamToString(instream);
    					// Stored before MAIL_SENT is sent, so the handler shows this response.
    					mailResponse = response;
    					
    					Message msg = handler.obtainMessage();
        				msg.what = MAIL_SENT;
        				msg.sendToTarget();
    				}
        			
        		} catch (ClientProtocolException e) { 
        		    Log.e("HTTP", "There was a protocol based error", e);
        		} catch (IOException e) {
        			Log.e("HTTP", "There was an IO Stream related error", e);
        		}
    		}
    	};
    	t.start();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.aop_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here; other items go to the default Activity
        // handling.
        boolean retval = true;
        switch (item.getItemId()) {
            case R.id.share:
            	// Share
        		Intent i = new Intent(Intent.ACTION_SEND);
    			i.setType("text/plain");
    			i.putExtra(Intent.EXTRA_SUBJECT, "Shared from Artist OR Pretender app");
    			// The shared text is the mode's share prefix followed by the current publication
    			// id.
    			i.putExtra(Intent.EXTRA_TEXT, shareUrl + currentPublication.getId());
    			startActivity(Intent.createChooser(i, "Share painting"));
            	break;
            case R.id.critics:
            	openCritics();
            	break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
	
	private void openCritics() {
		// Open the critics of the current publication
		Bundle basket = new Bundle();
		// The critics screen gets the current publication id and the game flag, so it shows
		// critics for the same item and mode.
		basket.putString("publicationId", currentPublication.getId());
		basket.putBoolean("game", isGame);
		Intent criticsIntent = new Intent(AoPActivity.this, ShowCriticsActivity.class);
		criticsIntent.putExtras(basket);
		startActivity(criticsIntent);
	}
}
