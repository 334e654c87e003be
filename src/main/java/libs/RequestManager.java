/*
 * Lazily creates one request queue for the whole process. The method is synchronized so two first
 * calls cannot build two queues. Passing the application context means the static field never
 * holds on to the activity that asked first.
 */
package libs;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

	private static RequestQueue mRequestQueue;

	/**
	 * The app's one request queue, made with the application context on the first call.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return mRequestQueue;
	}
}
