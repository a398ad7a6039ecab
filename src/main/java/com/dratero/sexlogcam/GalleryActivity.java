/*
 * Shows the image files of the app's image folder as a grid, newest first, leaving out any file
 * whose name contains "avatar". Tapping a thumbnail opens PhotoActivity with the whole path list
 * and the tapped position. The adapter and the loader are rebuilt on every onResume, so the folder
 * is read again each time the screen comes back.
 */
package com.dratero.sexlogcam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dratero.sexlogcam.utils.FileUtils;
import com.dratero.sexlogcam.utils.GoogleUtils;
import com.dratero.sexlogcam.utils.ImageLoader;
import com.dratero.sexlogcam.utils.MenuHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends MenuHandler {

	private ImageLoader imageLoader;
	public ImageAdapter imageAdapter;
	private MenuItem itemLogoff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_gallery);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh adapter on each resume re-reads the folder, so photos taken or deleted in
		// another screen show up here.
		this.imageAdapter = new ImageAdapter();
		this.imageLoader = new ImageLoader();

		GridView imagegrid = (GridView) this.findViewById(R.id.PhoneImageGrid);
		imagegrid.setAdapter(this.imageAdapter);

		this.imageAdapter.initialize();

		GoogleUtils.analyticsHit(this, "Galeria", "Fotos", "Acesso a tela", "");
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	public class ImageAdapter extends BaseAdapter {

		public ArrayList<String> images = new ArrayList<String>();

		private LayoutInflater mInflater;

		public ImageAdapter() {

			this.mInflater = (LayoutInflater) GalleryActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void initialize() {
			try {

				File path = FileUtils.getImageFolder(GalleryActivity.this);
				// Cleared before refilling so that repeated calls do not add the same paths twice.
				this.images.clear();
				File imagens[] = path.listFiles();
				// listFiles devolve null quando a pasta não pode ser lida
				if (imagens == null)
					imagens = new File[0];

				// Ordenando por data de (última) modificação.
				// Imagens mais antigas no final.
				Arrays.sort(imagens, new Comparator<File>() {
					// Comparing b to a gives descending order: a file modified at 2000 ms sorts
					// before one modified at 1000 ms.
					public int compare(File a, File b) {
						return Long.valueOf(b.lastModified()).compareTo(
								a.lastModified());
					}
				});

				for (File f : imagens) {
					// This is a substring match on the name, so "old_avatar_2.jpg" is hidden as
					// well. Paths are kept in the sorted order, so a grid position is also a list
					// index.
					if (!f.getName().contains("avatar"))
						this.images.add(f.toString());
				}
				this.notifyDataSetChanged();
			} catch (FileNotFoundException e1) {
				// getImageFolder is the only call that can throw here; the list keeps whatever it
				// held and the error text is shown.
				Toast.makeText(GalleryActivity.this, e1.toString(),
						Toast.LENGTH_LONG).show();
			}
		}

		public int getCount() {
			return this.images.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the path; the path is read from images instead.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Reaproveita a view e o holder quando possível
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = this.mInflater
						.inflate(R.layout.galleryitem, null);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.thumbImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String imagePath = this.images.get(position);

			GalleryActivity.this.imageLoader.displayImage(imagePath,
					holder.imageview, GalleryActivity.this);

			// A new listener is set on each bind, replacing the one left by the recycled view's
			// previous position, so the captured position always matches the thumbnail.
			holder.imageview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {

					Intent intent = new Intent(GalleryActivity.this,
							PhotoActivity.class);
					intent.putExtra("index", position);
					// Sends the full list in grid order, so "index" in PhotoActivity points at the
					// tapped photo.
					intent.putExtra("images", ImageAdapter.this.images);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		ImageView imageview;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

}
