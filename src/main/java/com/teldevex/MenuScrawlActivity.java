/*
 * Builds the drawing-game menu: it loads a banner ad and wires buttons to rate drawings in
 * AoPActivity, open ScrawlActivity to paint, show a rankings dialog and, when the stored "logged"
 * value is "OK", open the user's own drawings gallery. Every rating, gallery and list screen
 * started from here gets game true, so it shows the drawing listings rather than the ones
 * MenuActivity opens.
 */
package com.teldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.teldevex.common.CommonData;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MenuScrawlActivity extends Activity {
	Button paint, rate, profile, rankings;
	private Dialog rankingsDialog;
	
	/**
	 * Same three items as the main menu's rankings dialog, but indices 0 and 1 use the drawings
	 * rankings URLs, index 2 opens the artist drawings rankings list, and no username extra is
	 * passed to GalleryActivity.
	 */
	private AlertDialog createDialogRankings(){
		final CharSequence[] items = { "ARTISTS", "PRETENDERS", "PAINTERS" };

		// Building the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle("Rankings");
		builder.setItems(items,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int item) {
				String url = "";
				String title = "";
				if (item == 0 || item == 1) {
					if (item == 0) { // ARTISTS
						url = "http://www.paintshare.example/index.php/drawings/get_rankings_mobile/1";
						title = "RANKING - ARTISTS";
					} else if (item == 1) { // PRETENDERS
						url = "http://www.paintshare.example/index.php/drawings/get_rankings_mobile/0";
						title = "RANKING - PRETENDERS";						
					}
					Intent i = new Intent(MenuScrawlActivity.this, GalleryActivity.class);
					i.putExtra("url", url);
					i.putExtra("title", title);
					i.putExtra("game", true);
					startActivity(i);				
				} else if (item == 2) {
					Intent goList = new Intent(MenuScrawlActivity.this, MyListActivity.class);
					goList.putExtra("game", true);
					goList.putExtra("type", MyListActivity.LIST_ARTIST_DRAWINGS_RANKINGS);
					startActivity(goList);					
				}
			} 
        });
		return builder.create();
	}		
	
	/**
	 * Login state is read once here; when not logged in, the profile button gets no listener and
	 * keeps the visibility set by the layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrawl_home_menu);
        
        // AdMob
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // Dialogs
        rankingsDialog = createDialogRankings();
        
        // RATE
        rate = (Button)findViewById(R.id.menu_scrawl_rate);
        rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				// Unlike the main menu, no random extra is sent; AoPActivity receives only game
				// true.
				Intent i = new Intent(MenuScrawlActivity.this, AoPActivity.class);
				i.putExtra("game", true);
				startActivity(i);
			}
        });        	
    	
    	// PAINT
        paint = (Button)findViewById(R.id.menu_scrawl_paint);
        paint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				Intent i = new Intent(MenuScrawlActivity.this, ScrawlActivity.class);
				startActivity(i);
			}
        });        
        
		// RANKINGS
        rankings = (Button)findViewById(R.id.menu_scrawl_rankings);
    	rankings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				rankingsDialog.show();				
			}
    	});        
    	
        // MY GALLERY
        SharedPreferences settings = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE);
        profile = (Button)findViewById(R.id.profile);
        if (settings.getString("logged","").equals("OK")) {
        	profile.setVisibility(View.VISIBLE);
        	profile.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v){				
    				Intent i = new Intent(MenuScrawlActivity.this, GalleryActivity.class);
    				String userName = getSharedPreferences(CommonData.SP_ID, MODE_PRIVATE).getString("username","");
    				// Uri.encode escapes spaces and slashes in the username, so the name stays a
    				// single path segment of the gallery URL.
    				String url = "http://www.paintshare.example/index.php/value/artist_drawings_gallery_mobile/" + Uri.encode(userName);
    				i.putExtra("url", url);
    				i.putExtra("title", userName);
    				i.putExtra("username", userName);
    				i.putExtra("game", true);
    				startActivity(i);    				
    			}
        	});
        }        
	}
	
    /**
     * Analytics tracking follows the visible lifetime of this screen, as in the main menu.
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
    

}
