/*
 * Shows a shared image with a description field and uploads it to the API using the stored access
 * token. onCreate takes the image URI from the intent or, when absent, from this activity's
 * private preferences, where the real path of each received image is saved; onResume draws the
 * image scaled to the screen. Pressing the button runs a task that downscales the image to at most
 * 705 px wide, re-encodes it as JPEG, zips it and posts it with the description and the file's
 * last-modified time. A null response clears credentials and sends the user to the login screen
 * with the image, while code "0" finishes this screen.
 */
package com.dratero.sexlogcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dratero.sexlogcam.rest.response.JsonResponse;
import com.dratero.sexlogcam.utils.ApiUtils;
import com.dratero.sexlogcam.utils.AppUtils;
import com.dratero.sexlogcam.utils.GoogleUtils;
import com.dratero.sexlogcam.utils.ImageLoader;
import com.dratero.sexlogcam.utils.ImageUtils;
import com.dratero.sexlogcam.utils.InternetUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.utils.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class DrateroShareActivity extends AbstractAsyncActivity {

	private Context ctx;
	private Button btnShare;
	private EditText txtDescription;
	
	private Uri imageUri;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dratero_share);
		ctx = this;
		
		imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		
		// Restores the path saved by an earlier launch, e.g. when the login screen reopens this
		// one without an image; with neither source the share button stays disabled.
		if(imageUri == null){
			String imagemSalva = getPreferences(MODE_PRIVATE).getString("imageUri", null);
			if(imagemSalva != null)
				imageUri = Uri.parse(imagemSalva);
		}else{
			// Stores the resolved file path, not the content URI; commit() writes it
			// synchronously.
			getPreferences(Context.MODE_PRIVATE).edit().putString("imageUri", AppUtils.getRealPathFromURI(ctx, imageUri)).commit();
		}
		
		btnShare = (Button) findViewById(R.id.sexlogshare_btnShare);
		txtDescription = (EditText) findViewById(R.id.sexlogshare_txtDescription);
		// Sem imagem não há o que enviar
		btnShare.setEnabled(imageUri != null);
		
		// chamada_interna only changes the button label; the upload itself is the same.
		boolean chamadaInterna = getIntent().getBooleanExtra("chamada_interna", false);
		if(chamadaInterna){
			btnShare.setText(R.string.enviar);
		}else{
			btnShare.setText(R.string.shared);
		}
		
		btnShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (InternetUtils.isOnline(DrateroShareActivity.this)) {
					new FetchSecuredResourceTask().execute();
				} else {
					Toast.makeText(DrateroShareActivity.this, getResources().getText(R.string.internet_error),
							Toast.LENGTH_LONG).show();
				}				
			}
		});
		
		LinearLayout txtAcceptTerms = (LinearLayout) findViewById(R.id.sexlogshare_txtAcceptTerms);
		txtAcceptTerms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DrateroShareActivity.this, DrateroTermsActivity.class);
				startActivity(intent);
			}
		});
		
		// Shows the avatar file whose path the login screen saved after loading the account.
		ImageView ivAvatar = (ImageView) findViewById(R.id.home_avatar);
		ImageLoader imgLoader = new ImageLoader();
		String avatarURI = PreferencesUtils.getProperty(this, R.string.preference_avatar);
		imgLoader.displayImage(avatarURI, ivAvatar, this, true);
	}
	
	
	/**
	 * True from onStart to onStop, i.e. while this screen is visible; as a static it is shared by
	 * every instance.
	 */
	static boolean active = false;

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The preview is decoded again on every resume at the display's pixel size, so returning
		// from the terms or login screen redraws it.
		if(imageUri!= null){
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			ImageView iv = (ImageView) findViewById(R.id.sexshared_image);
			iv.setImageBitmap(ImageUtils.loadImage(AppUtils.getRealPathFromURI(ctx, imageUri), size.x, size.y, true));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dratero_share, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}
	
	private class FetchSecuredResourceTask extends AsyncTask<Void, Void, JsonResponse> {

		/**
		 * Captured in onPreExecute on the main thread so doInBackground never reads the view.
		 */
		private String description;

		@Override
		protected void onPreExecute() {
			
			
			GoogleUtils.analyticsHit(DrateroShareActivity.this, "Compartilhamento de foto", "Foto", "Compartilhar", "");
			
			showLoadingProgressDialog();
			description = txtDescription.getText().toString();

		}

		@Override
		protected JsonResponse doInBackground(Void... voids) {

			final LoginUtils loginUtils = new LoginUtils(DrateroShareActivity.this);
			// The token goes in the query string, as in the login screen's account request.
			String url = getString(R.string.api_base_url) + "/upload" + "?access_token=" + loginUtils.getToken(TypeToken.ACCESS_TOKEN);

			MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
			params.add("description", description);
			FileSystemResource resource = new FileSystemResource(AppUtils.getRealPathFromURI(ctx, imageUri));
			File img = resource.getFile();
			String path = img.getAbsolutePath();
			Bitmap bit = BitmapFactory.decodeFile(path);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Only wider images are scaled, keeping the aspect ratio with integer math: 1410x1000
			// becomes 705 x (1000*705/1410) = 705x500; narrower images keep their size.
			if(bit.getWidth() > 705){
				bit = Bitmap.createScaledBitmap(bit, 705, bit.getHeight() * 705  / bit.getWidth(), false);

			}
			byte[] byteArray = stream.toByteArray();
			
			// The extension is taken from the last dot, so /dir/a.jpg gives .jpg and path becomes
			// /dir/a.sx.
			String ext = path.substring(path.lastIndexOf("."), path.length());
			if(!ext.equals(".sx"))
				path = path.replace(ext, ".sx");
			try{
				// Accents are stripped before writing, and the JPEG at quality 85 goes to path
				// plus .cmp, e.g. /dir/a.sx.cmp; a failed write removes the partial file.
				path = nfdNormalizedString(path);
				FileOutputStream fout = new FileOutputStream (path+".cmp");
				bit.compress(CompressFormat.JPEG, 85, fout);
				fout.close();
			}
			catch(IOException iox)
			{ 
				delFile(path+".cmp");
				System.out.println("IOException :" + iox); 
			}
			
			// The archive name gets the same rule, so a.jpg yields a.sx and the zip is written
			// beside the image as a.sx.zip.
			String name = img.getName();
			name = nfdNormalizedString(name);
	        
			if(!path.substring(name.lastIndexOf("."), name.length()).equals(".sx"))
				name = name.replace(ext, ".sx");
			
			String zipFile = img.getParent()+"/"+name+".zip";
			try
			{
				FileOutputStream fileOutputStream = new FileOutputStream(zipFile);                
				
				ZipOutputStream zos = new ZipOutputStream(fileOutputStream);              
				
				// The zip holds one entry named after the temporary file, e.g. a.sx.cmp, copied in
				// 1 KB chunks until read reports no more bytes.
				File srcFile = new File(path+".cmp");
				FileInputStream fis = new FileInputStream(srcFile);
				// begin writing a new ZIP entry, positions the stream to the start of the entry data
				byte[] buffer = new byte[1024];
				zos.putNextEntry(new ZipEntry(srcFile.getName()));
				int length;

				while((length = fis.read(buffer)) > 0)
				{
				    zos.write(buffer, 0, length);
				}
				zos.closeEntry();

				fis.close();
				
				zos.close(); 

			// The temporary JPEG is removed once zipped, and the zip becomes the file part only
			// when every step succeeded; on failure both files are deleted and the request goes
			// out without a file part.
			FileSystemResource resourceZip = new FileSystemResource(zipFile);
			
			delFile(path+".cmp");
            params.add("file", resourceZip);
			System.out.println("Zip file has been created!");
			      
			} catch(IOException ioe)
			{	delFile(path+".cmp");
				delFile(zipFile);
			    System.out.println("IOException :" + ioe);
			}
			// lastModified and the size check below both use the original image, not the zip.
			params.add("lastModified", String.valueOf(resource.getFile().lastModified()));

			JsonResponse response;
			// 3145728 bytes is 3 x 1024 x 1024, so an original of 3 MiB or more passes false as
			// the last argument to ApiUtils.execute.
			if (resource.getFile().length() >= 3145728)
				response = new ApiUtils().execute(DrateroShareActivity.this, url, params, JsonResponse.class, false);
			else
				response = new ApiUtils().execute(DrateroShareActivity.this, url, params, JsonResponse.class, true);
			
			// The zip is deleted once the request returns, whatever the response.
			delFile(zipFile);
			
			return response;
		}

		@Override
		protected void onPostExecute(final JsonResponse response) {
			dismissProgressDialog();

			// A null response clears all credentials and reopens login with the image and
			// active=true, so after signing in the login screen finishes without starting another
			// share screen.
			if (response == null) {
				new LoginUtils(DrateroShareActivity.this).removeAllCredentials();
				final Intent i = new Intent(DrateroShareActivity.this, DrateroLoginActivity.class);
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_STREAM, imageUri);
				i.putExtra("active", true);
				startActivity(i);
			} else if (response.getError() != null) {
				Toast.makeText(DrateroShareActivity.this, response.getErrorDescription(), Toast.LENGTH_LONG).show();
			} else {
				final String codigo = response.getCode();

				// Code "0" is success and finishes this screen; any other code shows the server
				// message, and a null code shows nothing.
				if (codigo != null) {
					if (!codigo.equals("0")) {
						Toast.makeText(DrateroShareActivity.this, response.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						GoogleUtils.analyticsHit(DrateroShareActivity.this, "Compartilhamento de foto", "Fotos", "Compartilhamento", "Enviar");
						Toast.makeText(DrateroShareActivity.this, R.string.dratero_share_sucess, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}

	}
	
	/**
	 * Decomposes accented letters and removes the combining marks, so "ação.jpg" becomes
	 * "acao.jpg"; other characters are kept.
	 */
	private static String nfdNormalizedString(String str) {
	    // Normalizar o texto para retirar os acentos
	    // o algoritmo abaixo é o responsável por fazer isso:
	    // NFD -> Normalization Form Decomposed -> é uma forma de decompor os acentos petenca á unicode, tipo 2 codepoints para cada acentuação
	    String nfdNormalizedString = Normalizer.normalize(str, Form.NFD); 
	    Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
	    return pattern.matcher(nfdNormalizedString).replaceAll("");
	}
	
	/**
	 * Exclui o arquivo informado
	 * @param path caminho do arquivo
	 */
	protected void delFile(final String path) {
		// A missing file is ignored, and the result of delete() is not checked.
		File f = new File(path);
		if (f.exists())
			f.delete();
	}
	
}
