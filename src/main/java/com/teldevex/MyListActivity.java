/*
 * Shows one of four server lists chosen by the "type" extra: the latest critiques, the critiques
 * written to a user, or one of two artist rankings. onCreate sets the orientation and title, then
 * starts a worker thread. That thread picks the endpoint into `url` and calls requestCritics or
 * requestArtistRankings. Each of those POSTs the request, parses a JSON array and fills a model
 * list plus the parallel `values` rows. Back on the UI thread the progress bar is hidden and the
 * adapter is built from `values`. onListItemClick depends on row position matching the model list
 * index.
 */
package com.teldevex;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldevex.common.CommonData;
import com.teldevex.models.Artist;
import com.teldevex.models.Critic;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListActivity extends ListActivity {

	/*
	 * Los critics ya creados
	 */
	public static final int LIST_CRITICS = 1;
	
	/*
	 * El ranking de artistas que recupero con tipo = 2
	 */
	public static final int LIST_ARTIST_RANKINGS = 2;
	
	/*
	 * El ranking de artistas que recupero con tipo = 3
	 */
	public static final int LIST_ARTIST_DRAWINGS_RANKINGS = 3;
	
	/*
	 * LISTA DE CRITICAS ESCRITAS A UN USUARIO
	 */
	public static final int LIST_MY_CRITICS = 4;
	
	/**
	 * Kept so the Runnable posted to the UI thread can build the adapter with this activity as its
	 * context.
	 */
	private Context context;
	
	/**
	 * Row texts shown in the list; null until a request parses its whole response, and replaced in
	 * a single assignment.
	 */
	private String[] values;
	/**
	 * One of the LIST_* constants; it selects the title, the endpoint and what a row click opens.
	 */
	private int type;
	private String username;
	private boolean game;
	
	/**
	 * Created anew by each request method and shut down in its finally block.
	 */
	private HttpClient client;
	
	/**
	 * Parallel to values: index i here is row i of the list, so a click position maps straight to
	 * a Critic.
	 */
	private ArrayList<Critic> lastCritics;
	/**
	 * Parallel to values for the ranking types: index i is the artist shown on row i.
	 */
	private ArrayList<Artist> listArtists;
	
	/**
	 * Written by the worker thread just before it calls a request method, which reads it to build
	 * the POST.
	 */
	private String url;
	private TextView textView;
	private ProgressBar bar;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.list);
		
		// Game content is shown in landscape and everything else in portrait.
		game = getIntent().getBooleanExtra("game", false);
		if(game){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		bar = (ProgressBar) findViewById(R.id.progressBarList);
		
		// A missing extra falls back to LIST_CRITICS.
		type = getIntent().getIntExtra("type", LIST_CRITICS);
		
		textView = (TextView) findViewById(R.id.titleList);
		String title = "";
		if(type == LIST_CRITICS){
			title = "LAST ART CRITICS";
		
		}else if(type == LIST_MY_CRITICS){
			// The same username is used for the title and, URI-encoded, as the last path segment
			// of the request.
			username = getIntent().getStringExtra("username");
			title = "ART CRITICS WRITTEN TO " + username.toUpperCase();
			
		}else if(type == LIST_ARTIST_RANKINGS || type == LIST_ARTIST_DRAWINGS_RANKINGS){
			title = "PAINTERS RANKING";
			
		}
		
		textView.setText(title);
		context = this;
		
		// The HTTP work runs off the main thread because Android rejects network calls made on it.
		new Thread(){
			public void run(){
				if(type == LIST_CRITICS){
					url = "http://www.paintshare.example/index.php/critics/show_last_critics_mobile";
					requestCritics();
				}
				
				if(type == LIST_MY_CRITICS){
					url = "http://www.paintshare.example/index.php/critics/show_my_critics_mobile/"+Uri.encode(username);
					requestCritics();
					
				}else if(type == LIST_ARTIST_RANKINGS){
					url = "http://www.paintshare.example/index.php/value/art_gallery_mobile";
					requestArtistRankings();
					
				}else if(type == LIST_ARTIST_DRAWINGS_RANKINGS){
					url = "http://www.paintshare.example/index.php/value/art_gallery_drawings_mobile";
					requestArtistRankings();
				
				}
				
				//Pongo el adapter cuando se ha utilizado ya la variable values para no mstrarla vacía
				runOnUiThread(new Runnable() {
					public void run() {
						bar.setVisibility(View.GONE);
						// Si la petición falló, values sigue sin asignar
						String[] items = values != null ? values : new String[0];
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
								android.R.layout.simple_list_item_1, items);
						setListAdapter(adapter);
					}
				});
			}
		}.start();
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
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Rows were built in the same order as lastCritics, so the third row opens
		// lastCritics.get(2).
		if(type == LIST_CRITICS || type == LIST_MY_CRITICS){
			Critic c = lastCritics.get(position);
			
			boolean game = true;
			
			// PUBLICATION_TYPE_ID "1" opens the piece as non-game and "3" as game; any other value
			// keeps the default of true.
			if(c.getPublicationTypeId().equals("1")){
				game = false;
			}else if(c.getPublicationTypeId().equals("3")){
				game = true;
			}
			
			Intent i = new Intent(this, AoPActivity.class);
			i.putExtra("random", false);
			i.putExtra("publicationId", c.getPublicationId());
			i.putExtra("game", game);
		
			this.startActivity(i);
		}else if(type == LIST_ARTIST_RANKINGS){
			// The title passed on is the rank-prefixed real name built in requestArtistRankings,
			// for example "1. " plus real_name. The raw name goes into the gallery URL.
			Artist a = listArtists.get(position);
			
			Intent i = new Intent(this, GalleryActivity.class);
			i.putExtra("url", "http://www.paintshare.example/index.php/value/artist_art_gallery_mobile/"+Uri.encode(a.getName()));
			i.putExtra("title",a.getRealName());
			i.putExtra("username", a.getName());
			i.putExtra("game", false);
		
			this.startActivity(i);
		}else if(type == LIST_ARTIST_DRAWINGS_RANKINGS){
			Artist a = listArtists.get(position);
			
			Intent i = new Intent(this, GalleryActivity.class);
			i.putExtra("url", "http://www.paintshare.example/index.php/value/artist_drawings_gallery_mobile/"+Uri.encode(a.getName()));
			i.putExtra("title",a.getRealName());
			i.putExtra("username", a.getName());
			// The drawings ranking opens its gallery in game mode, while the painters ranking at
			// 181 passes false.
			i.putExtra("game", true);
		
			this.startActivity(i);
		}
	}

	/**
	 * Expects a JSON array of objects with "real_name" and "name". A missing key, a non-array body
	 * or any HTTP error is caught and logged, and values then keeps its previous content.
	 */
	private void requestArtistRankings(){
		// Reset on every call, so the click handler never sees artists from an earlier request.
		listArtists = new ArrayList<Artist>();
		HttpPost requestData = new HttpPost(url);
		try{
			Log.d("Request", "Vamos a pedir datos: "+url);
			client = new DefaultHttpClient();
			HttpResponse httpResponseData = client.execute(requestData);
			Log.d("Request", "Tenemos datos:");
			HttpEntity entityData = httpResponseData.getEntity();


			// A response with no body publishes nothing, so the list is shown empty.
			if(entityData != null){
				Log.d("Request", "Recuperamos datos");
				InputStream instream = entityData.getContent();
				//Conversión a JSON
				Log.d("Request", "Converitimos a JSON");
				String response = CommonData.convertStreamToString(instream);
				instream.close();
				Log.d("JSON", response);

				JSONArray jsonArtists = new JSONArray(response);
				
				// The rows are kept only once every artist is read
				String[] rows = new String[jsonArtists.length()];
				for(int i=0; i<jsonArtists.length(); i++){
					JSONObject currentArtist = (JSONObject)jsonArtists.get(i);
					// The rank is 1-based. Element 0 with real_name "X" becomes the row "1. X".
					Artist a = new Artist( (i+1) + ". " + currentArtist.getString("real_name"), currentArtist.getString("name"));
					listArtists.add(a);
					rows[i] = a.getRealName();
				}
				values = rows;
				
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch (ClientProtocolException e) {
		    Log.e("HTTP", "There was a protocol based error", e);
		}catch (IOException e) {
		    Log.e("HTTP", "There was an IO Stream related error", e);
		}catch (Exception e) {
			Log.e("HTTP", "There was an IO Stream related error", e);
		}finally{
			// Runs on success and on every caught failure, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Each object must carry ID, CRITIC, ARTIST_NAME, DATE and PUBLICATION_TYPE_ID; the first
	 * missing key throws a JSONException and nothing is published. The row text is whatever
	 * Critic.toString returns.
	 */
	private void requestCritics(){
		lastCritics = new ArrayList<Critic>();
		HttpPost requestData = new HttpPost(url);
		try{
			Log.d("Request", "Vamos a pedir datos: "+url);
			client = new DefaultHttpClient();
			HttpResponse httpResponseData = client.execute(requestData);
			Log.d("Request", "Tenemos datos:");
			HttpEntity entityData = httpResponseData.getEntity();


			if(entityData != null){
				Log.d("Request", "Recuperamos datos");
				InputStream instream = entityData.getContent();
				//Conversión a JSON
				Log.d("Request", "Converitimos a JSON");
				String response = CommonData.convertStreamToString(instream);
				instream.close();
				Log.d("JSON", response);

				JSONArray jsonCritics = new JSONArray(response);
				
				// The rows are kept only once every critic is read
				String[] rows = new String[jsonCritics.length()];

				for(int i=0; i<jsonCritics.length(); i++){
					JSONObject currentCritic = (JSONObject)jsonCritics.get(i);

					Critic c = new Critic(currentCritic.getString("ID"));
					c.setCriticText(currentCritic.getString("CRITIC"));
					c.setArtistName(currentCritic.getString("ARTIST_NAME"));
					c.setDate(currentCritic.getString("DATE"));
					c.setPublicationTypeId(currentCritic.getString("PUBLICATION_TYPE_ID"));
					
					lastCritics.add(c);
					rows[i] = c.toString();
				}
				values = rows;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch (ClientProtocolException e) {
		    Log.e("HTTP", "There was a protocol based error", e);
		}catch (IOException e) {
		    Log.e("HTTP", "There was an IO Stream related error", e);
		}catch (Exception e) {
			Log.e("HTTP", "There was an IO Stream related error", e);
		}finally{
			client.getConnectionManager().shutdown();
		}
	}
	
}
