/*
 * Shows a list of painting images that it loads as a JSON array from the URL in the launching
 * intent. When a username extra is present, it also loads that artist's vote statistics and shows
 * a button to their critics list. onCreate reads the intent extras, creates the shared items list,
 * gives it to ImageAdapter and starts two independent AsyncTasks. The gallery task fills items on
 * the UI thread, and the artist task fills a progress bar and a text line. The game flag sets the
 * screen orientation and is passed to every activity started from here, and tapping a row opens
 * AoPActivity with that item's id.
 */
package com.teldevex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teldevex.common.CommonData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing a gallery of paintings
 */
public class GalleryActivity extends Activity {

	/**
	 * Backing list shared by reference with the adapter. It changes only in onPostExecute on the
	 * UI thread, and the adapter sees the change after notifyDataSetChanged.
	 */
	private ArrayList<GalleryItem> items;
	/**
	 * Read once from the intent, defaulting to false. It picks landscape or portrait, is forwarded
	 * to child activities and adds a /game suffix to the artist info URL.
	 */
	private boolean game;

	/**
	 * Used only by the gallery request; the artist request builds its own client.
	 */
	private HttpClient client;

	private ProgressBar artistPercentage;

	private TextView artistInfoText;

	/**
	 * Spinner shown when the gallery request starts and hidden when it ends, whatever the outcome.
	 */
	private ProgressBar bar;

	private ImageAdapter adapter;

	private Button critics;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.galleries);

		game = getIntent().getBooleanExtra("game", false);
		if (game) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		items = new ArrayList<GalleryItem>();
		adapter = new ImageAdapter(GalleryActivity.this, items);

		client = new DefaultHttpClient();

		TextView textView = (TextView) findViewById(R.id.titleGalleries);
		bar = (ProgressBar) findViewById(R.id.progressBarGallery);
		artistPercentage = (ProgressBar) findViewById(R.id.percentageArtist);

		String urlPaintings = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		final String userName = getIntent().getStringExtra("username");
		// Expects a title extra, since it is uppercased with no null check.
		textView.setText(title.toUpperCase());

		// The critics button and artist statistics appear only for a non-empty username; otherwise
		// they keep their layout state.
		if (userName != null && !"".equals(userName)) {
			critics = (Button) findViewById(R.id.critics);
			critics.setVisibility(View.VISIBLE);
			critics.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(GalleryActivity.this,
							MyListActivity.class);
					i.putExtra("type", MyListActivity.LIST_MY_CRITICS);
					i.putExtra("game", game);
					i.putExtra("username", userName);
					startActivity(i);
				}

			});
			// The username is URI-encoded so spaces or slashes stay inside one path segment; for
			// example, a name with a space becomes name%20part.
			String urlArtistInfo = "http://www.paintvote.example/index.php/value/artist_info_mobile/" + Uri.encode(userName);
			if (game) {
				urlArtistInfo += "/game";
			}
			requestArtistInfo(urlArtistInfo);
		}
		// Runs alongside the artist request; neither waits for the other.
		requestGalleryElements(urlPaintings);

		ListView listview = (ListView) findViewById(R.id.galleriesview);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				Intent i = new Intent(GalleryActivity.this, AoPActivity.class);
				i.putExtra("random", false);
				// Position indexes items directly, because the adapter wraps this same list and
				// its getItemId returns the position.
				String idPublication = items.get(position).id;
				i.putExtra("publicationId", idPublication);
				i.putExtra("game", game);
				startActivity(i);

			}

		});

	}

	public void onPause() {
		System.gc();
		System.runFinalization();

		super.onPause();
	}

	private void requestGalleryElements(String urlToReq) {

		// doInBackground returns the parsed list, or null on any failure. onPostExecute then
		// either puts the list into items or shows a toast.
		AsyncTask<String, Void, List<GalleryItem>> requestGalleryTask = new AsyncTask<String, Void, List<GalleryItem>>() {

			@Override
			public void onPreExecute() {
				bar.setVisibility(View.VISIBLE);
			};

			@Override
			protected List<GalleryItem> doInBackground(String... params) {

				String url = params[0];
				HttpPost requestData = new HttpPost(url);
				try {
					Log.d("Request", "Vamos a pedir datos: " + url);
					HttpResponse httpResponseData = client.execute(requestData);
					Log.d("Request", "Tenemos datos:");

					HttpEntity entityData = httpResponseData.getEntity();
					if (entityData != null) {

						Log.d("Request", "Recuperamos datos");
						InputStream instream = entityData.getContent();
						Log.d("Request", "Converitimos a JSON");

						String response = CommonData
								.convertStreamToString(instream);
						instream.close();

						Log.d("JSON", response);

						// Expects an array of objects, each with string ID and URL fields. One
						// missing field throws JSONException and drops the whole list, not just
						// that entry.
						JSONArray jsonPaintings = new JSONArray(response);
						int paintingsSize = jsonPaintings.length();

						List<GalleryItem> list = new ArrayList<GalleryItem>();
						for (int i = 0; i < paintingsSize; i++) {

							JSONObject currentPainting = jsonPaintings
									.getJSONObject(i);

							list.add(new GalleryItem(currentPainting
									.getString("ID"), currentPainting
									.getString("URL")));

						}

						// An empty array gives an empty list, which clears the gallery without the
						// failure toast.
						return list;

					}

				} catch (JSONException e) {
					e.printStackTrace();

				} catch (ClientProtocolException e) {
					Log.e("HTTP", "There was a protocol based error", e);
				} catch (IOException e) {
					Log.e("HTTP", "There was an IO Stream related error", e);
				} catch (Exception e) {
					Log.e("HTTP", "There was an IO Stream related error", e);
				} finally {
					// Releases the shared client's connections once this request ends, whether it
					// succeeded or not.
					client.getConnectionManager().shutdown();
				}

				// Reached on any caught exception or when the response has no entity;
				// onPostExecute treats null as failure.
				return null;
			}

			public void onPostExecute(List<GalleryItem> gItems) {

				bar.setVisibility(View.GONE);
				if (gItems != null) {
					// Clears first so that a result replaces the current rows instead of adding to
					// them.
					items.clear();
					items.addAll(gItems);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(GalleryActivity.this, "The gallery could not be loaded", Toast.LENGTH_LONG).show();
				}
			}
		};
		requestGalleryTask.execute(urlToReq);
	}

	private void requestArtistInfo(String urlToReq) {

		// Loads one JSON object whose PERCERTAGE, TOTAL_ARTIST_VOTES and TOTAL_PRETENDER_VOTES
		// strings are parsed as integers. Any failure returns null and leaves the bar and text
		// hidden, with no message.
		AsyncTask<String, Void, ArtistInfo> requestArtistInfoTask = new AsyncTask<String, Void, ArtistInfo>() {

			@Override
			protected ArtistInfo doInBackground(String... params) {

				String url = params[0];
				HttpPost requestData = new HttpPost(url);
				// A separate client, so shutting it down does not touch the gallery request's
				// client.
				HttpClient myClient = new DefaultHttpClient();

				try {
					Log.d("Request", "Vamos a pedir datos del artista: " + url);
					HttpResponse httpResponseData = myClient.execute(requestData);
					Log.d("Request", "Tenemos datos:");

					HttpEntity entityData = httpResponseData.getEntity();
					if (entityData != null) {

						Log.d("Request", "Recuperamos datos");
						InputStream instream = entityData.getContent();
						Log.d("Request", "Converitimos a JSON");

						String response = CommonData
								.convertStreamToString(instream);
						instream.close();

						Log.d("JSON", response);
						JSONObject artistData = new JSONObject(response);
						String percentage = artistData.getString("PERCERTAGE");
						String totalArtistVotes = artistData
								.getString("TOTAL_ARTIST_VOTES");
						String totalPretenderVotes = artistData
								.getString("TOTAL_PRETENDER_VOTES");

						// Integer.valueOf throws NumberFormatException on non-numeric text, and
						// the generic Exception handler turns that into null. A PERCERTAGE of "42"
						// sets the bar's progress to 42.
						return new ArtistInfo(Integer.valueOf(percentage),
								Integer.valueOf(totalArtistVotes),
								Integer.valueOf(totalPretenderVotes));

					}

				} catch (JSONException e) {
					e.printStackTrace();

				} catch (ClientProtocolException e) {
					Log.e("HTTP", "There was a protocol based error", e);
				} catch (IOException e) {
					Log.e("HTTP", "There was an IO Stream related error", e);
				} catch (Exception e) {
					Log.e("HTTP", "There was an IO Stream related error", e);
				} finally {
					myClient.getConnectionManager().shutdown();
				}
				return null;
			}

			@Override
			public void onPostExecute(ArtistInfo artistInfo) {
				if (artistInfo != null) {
					artistPercentage.setProgress(artistInfo.percentage);
					artistPercentage.setVisibility(View.VISIBLE);
					// Looked up only once data has arrived.
					artistInfoText = (TextView) findViewById(R.id.artistInfoText);
					artistInfoText.setText("ARTIST VOTES: "
							+ artistInfo.totalArtistVotes + ", PRETENDER VOTES: "
							+ artistInfo.totalPretenderVotes);
					artistInfoText.setVisibility(View.VISIBLE);

				}
			}
		};
		requestArtistInfoTask.execute(urlToReq);
	}

	/**
	 * Row model holding the publication id sent on tap and the image URL the adapter loads.
	 */
	public class GalleryItem {

		String id;
		String urlImage;

		public GalleryItem(String _id, String _url) {
			super();
			this.id = _id;
			this.urlImage = _url;
		}

	}

	/**
	 * Vote statistics; percentage goes straight into the progress bar.
	 */
	public class ArtistInfo {

		int percentage, totalArtistVotes, totalPretenderVotes;

		public ArtistInfo(int _percentage, int _totalArtistVotes,
				int _totalPretenderVotes) {
			this.percentage = _percentage;
			this.totalArtistVotes = _totalArtistVotes;
			this.totalPretenderVotes = _totalPretenderVotes;
		}

	}

}
