/*
 * Turns the gallery item list into rows that each hold one lazily loaded image, fetched through a
 * shared Volley ImageLoader from ImageCacheManager. The adapter keeps the caller's list by
 * reference, so the owner changes that list and calls notifyDataSetChanged to refresh the rows.
 */
package com.teldevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import libs.ImageCacheManager;
import libs.LazyLoadImageView;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ImageLoader loader;
	private LayoutInflater inflater;
	private List<GalleryActivity.GalleryItem> paintings;

	public ImageAdapter(Context c,
			List<GalleryActivity.GalleryItem> paintings) {
		mContext = c;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loader = ImageCacheManager.getInstance(mContext).getImageLoader();
		this.paintings = paintings;
	}

	public int getCount() {
		return paintings.size();
	}

	public GalleryActivity.GalleryItem getItem(int position) {
		return paintings.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class GalleryHolder {
		LazyLoadImageView imageView;
	}

	/**
	 * Recycled rows get their image view back from the GalleryHolder tag instead of calling
	 * findViewById again. The URL is set on every call, so a reused row shows the current item's
	 * image and not the one it showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_item, null);
			holder = new GalleryHolder();
			holder.imageView = (LazyLoadImageView) convertView
					.findViewById(R.id.galleryImage);
			convertView.setTag(holder);
		} else {
			holder = (GalleryHolder) convertView.getTag();
		}
		holder.imageView.setImageUrl(getItem(position).urlImage, loader);

		return convertView;
	}

}
