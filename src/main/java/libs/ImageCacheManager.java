/*
 * Hands out one lazily created Volley ImageLoader built on the RequestManager queue and a
 * BitmapLruCache.
 */
package libs;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

public class ImageCacheManager {
	
	private ImageLoader mImageLoader;
    private static ImageCacheManager mInstance;
    
    public static ImageCacheManager getInstance(Context context) {
        // The first call's context builds the instance; later contexts are ignored.
        if (mInstance == null) {
            mInstance = new ImageCacheManager(context);
        }
        return mInstance;
     }
    
    /**
     * Being public, this constructor can also build a separate loader outside the shared instance.
     */
    public ImageCacheManager(Context context){
    	mImageLoader=new ImageLoader(RequestManager.getRequestQueue(context),new BitmapLruCache());
    }

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
    
    

}
