/*
 * Full-screen pager over the image paths passed in the intent extras: the "images" list and the
 * starting "index". Each page is a zoomable TouchImageView holding a bitmap scaled to the screen
 * size. finishUpdate keeps currentImgIndex on the visible page, and share, edit, delete and the
 * menu's share intent all read that field. Deleting removes the file, rescans its path, drops it
 * from the list and closes the screen. The floating action menu is closed on pause, on resume, on
 * page change and before any menu action runs.
 */
package com.dratero.sexlogcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionMenu;
import com.dratero.sexlogcam.controls.AccountPopup;
import com.dratero.sexlogcam.photo.PhotoEditActivity;
import com.dratero.sexlogcam.utils.ImageUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class PhotoActivity extends Activity {

	private static final int ACTION_REQUEST_FEATHER = 100;
	private static final int EXTERNAL_STORAGE_UNAVAILABLE = 1;
	// Controle interno para identificar a imagem deslizada/clicada
	private int instanceControl;
	@SuppressWarnings("unused")
	private boolean firstImage = true;
	private boolean firstLoading;
	private int currentImgIndex;
	private ViewPager viewPager;
	private ImagePagerAdapter imagePagerAdapter;
	/**
	 * Screen size in pixels, used as the target bounds for every bitmap load.
	 */
	Point size;
	ArrayList<String> imagesArray;
	public FloatingActionMenu floatingActionsMenu;
	private MenuItem itemLogoff;
	Boolean showBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_photo);

		Bundle extras = this.getIntent().getExtras();
		// Index into imagesArray of the photo to show first.
		this.currentImgIndex = extras.getInt("index");
		// Cria o array com todos os caminhos das imagens
		this.imagesArray = extras.getStringArrayList("images");

		// Descobre o tamanho da tela do celular
		this.size = new Point();
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getSize(this.size);

		// Configura o viewPager
		this.instanceControl = this.currentImgIndex;
		this.viewPager = (ViewPager) this.findViewById(R.id.pager);
		this.imagePagerAdapter = new ImagePagerAdapter();
		// The adapter is set before setCurrentItem so that the starting index refers to its pages.
		this.viewPager.setAdapter(this.imagePagerAdapter);
		this.viewPager.setCurrentItem(this.currentImgIndex);
		// Up to five pages on each side stay instantiated, so up to 11 screen-sized bitmaps can be
		// held at once. Swiping within that range does not reload them.
		this.viewPager.setOffscreenPageLimit(5);

		this.floatingActionsMenu = (FloatingActionMenu) this
				.findViewById(R.id.photo_floating_button);
		WindowManager.LayoutParams layoutParams = this.getWindow()
				.getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		this.getWindow().setAttributes(layoutParams);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page and reloads its
		// bitmap on each resume.
		this.imagePagerAdapter.notifyDataSetChanged();
		LoginUtils loginUtils = new LoginUtils(this);

		// itemLogoff stays null until onCreateOptionsMenu has run; after that, each resume updates
		// its visibility from the stored refresh token.
		if (this.itemLogoff != null) {
			this.itemLogoff.setVisible(loginUtils.containsToken(LoginUtils.TypeToken.REFRESH_TOKEN));

		}

		if (this.floatingActionsMenu.isOpened()) {
			this.floatingActionsMenu.close(false);
		}
	}

	public void abreCompartilhamento(View view) {

		// The explicit target is DrateroLoginActivity, so ACTION_SEND and the type only describe
		// the payload; "chamada_interna" marks the call as internal.
		Intent shareIntent = new Intent(this, DrateroLoginActivity.class);
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra("chamada_interna", true);
		shareIntent.putExtra(
				Intent.EXTRA_STREAM,
				Uri.parse("file://"
						+ this.imagesArray.get(this.currentImgIndex)));
		this.floatingActionsMenu.close(false);
		this.startActivity(shareIntent);
	}

	public void abreEdicaoImg(View view) {

		// Same payload and internal marker as sharing, but the explicit target is
		// PhotoEditActivity.
		Intent editaImgIntent = new Intent(this, PhotoEditActivity.class);
		editaImgIntent.setAction(Intent.ACTION_SEND);
		editaImgIntent.setType("image/jpeg");
		editaImgIntent.putExtra("chamada_interna", true);
		editaImgIntent.putExtra(
				Intent.EXTRA_STREAM,
				Uri.parse("file://"
						+ this.imagesArray.get(this.currentImgIndex)));
		this.floatingActionsMenu.close(false);
		this.startActivity(editaImgIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.floatingActionsMenu.isOpened()) {
			this.floatingActionsMenu.close(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.photo, menu);

		// This share intent is fixed when the menu is built; the page-change check in finishUpdate
		// makes this run again for the new photo.
		ShareActionProvider shareProvider = (ShareActionProvider) menu
				.findItem(R.id.action_photo_share).getActionProvider();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra("chamada_interna", true);
		intent.putExtra(
				Intent.EXTRA_STREAM,
				Uri.parse("file://"
						+ this.imagesArray.get(this.currentImgIndex)));
		shareProvider.setShareIntent(intent);

		// The logoff item is visible only while a refresh token is stored.
		this.itemLogoff = menu.findItem(R.id.action_exitaccount);
		LoginUtils loginUtils = new LoginUtils(this);
		this.itemLogoff.setVisible(loginUtils.containsToken(LoginUtils.TypeToken.REFRESH_TOKEN));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (this.floatingActionsMenu.isOpened()) {
			this.floatingActionsMenu.close(false);
		}
		int itemId = item.getItemId();
		if (itemId == R.id.action_photo_delete) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

					case DialogInterface.BUTTON_POSITIVE:

						// The photo deleted is the one visible when the user confirms.
						File f = new File(
								PhotoActivity.this.imagesArray
										.get(PhotoActivity.this.currentImgIndex));
						if (f.exists()) {
							boolean deleteSuccess = f.delete();
							if (deleteSuccess) {
								// The deleted path is scanned so that the media store can update
								// its entry for it.
								MediaScannerConnection.scanFile(
										PhotoActivity.this,
										new String[] { f.toString() }, null,
										null);
								// Removal by index keeps the list in line with the pager before
								// the screen closes; the gallery reads the folder again on its
								// next resume.
								PhotoActivity.this.imagesArray
										.remove(PhotoActivity.this.currentImgIndex);
								PhotoActivity.this.imagePagerAdapter
										.notifyDataSetChanged();
								Toast.makeText(PhotoActivity.this,
										R.string.delete_photo_sucess,
										Toast.LENGTH_SHORT).show();
								PhotoActivity.this.finish();
							} else {
								Toast.makeText(PhotoActivity.this,
										R.string.delete_photo_erro,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(PhotoActivity.this,
									R.string.delete_photo_erro,
									Toast.LENGTH_SHORT).show();
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:

						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.confirm_delecao_foto))
					.setPositiveButton(this.getString(R.string.sim), listener)
					.setNegativeButton(this.getString(R.string.nao), listener)
					.show();
			return true;
		} else if (itemId == R.id.action_exitaccount) {
			AccountPopup accountPopup = new AccountPopup(this);
			// The account popup is anchored on the view of the menu item.
			accountPopup.show(this.findViewById(R.id.action_exitaccount), false);
			return true;
		} else {

			return super.onOptionsItemSelected(item);
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PhotoActivity.this.imagesArray.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the TouchImageView returned by instantiateItem, so an identity
			// check is enough.
			return view == (ImageView) object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			TouchImageView touchView = new TouchImageView(PhotoActivity.this);
			touchView.setFloatingActionsMenu(PhotoActivity.this.floatingActionsMenu);
			touchView.setActionBar(PhotoActivity.this.getActionBar());

			// Na primeira carga usa a imagem indicada por instanceControl
			if (PhotoActivity.this.firstLoading) {
				Bitmap bitmapImage = ImageUtils.loadImage(
						PhotoActivity.this.imagesArray
								.get(PhotoActivity.this.instanceControl),
						PhotoActivity.this.size.x, PhotoActivity.this.size.y,
						true);
				touchView.setImageBitmap(bitmapImage);
				PhotoActivity.this.firstLoading = false;
			} else {
				touchView
						.setImageBitmap(ImageUtils.loadImage(
								PhotoActivity.this.imagesArray.get(position),
								PhotoActivity.this.size.x,
								PhotoActivity.this.size.y, true));
			}

			// Adiciona a visualizacao ao container (viewPager)
			((ViewPager) container).addView(touchView, 0);
			// Records the last position instantiated, the one used when firstLoading is set.
			PhotoActivity.this.instanceControl = position;
			return touchView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Runs after each page change, so currentImgIndex follows the visible page. Share,
			// edit and delete all read it; a new page rebuilds the menu, whose share intent holds
			// the photo shown.
			if (PhotoActivity.this.currentImgIndex != ((ViewPager) container).getCurrentItem())
				PhotoActivity.this.invalidateOptionsMenu();
			// Runs after each pager update, so this index always names the page on screen.
			PhotoActivity.this.currentImgIndex = ((ViewPager) container)
					.getCurrentItem();
			if (PhotoActivity.this.floatingActionsMenu.isOpened()) {
				// Closes the floating menu on page change, so it does not stay open over another
				// photo.
				PhotoActivity.this.floatingActionsMenu.close(true);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so notifyDataSetChanged rebuilds them all and no page
			// keeps showing a path that was removed.
			return POSITION_NONE;
		}

	}

}
