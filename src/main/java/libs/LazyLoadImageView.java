/*
 * Adds nothing to NetworkImageView except the constructor that layout inflation calls with the XML
 * attributes. Loading from the URL and caching come from the parent class.
 */
package libs;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The gallery's image view: it loads its image from a URL through Volley.
 */
public class LazyLoadImageView extends NetworkImageView {

	public LazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
