/*
 * Loads the shared image once at screen size for display, rotates that copy a quarter turn per
 * girarFoto call and counts the turns in giros. salvarFoto reloads the file from its path without
 * the screen limit and applies all counted turns in one rotation before saving, so the saved photo
 * keeps the original resolution.
 */
package com.dratero.sexlogcam.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.utils.AppUtils;
import com.dratero.sexlogcam.utils.FileUtils;
import com.dratero.sexlogcam.utils.ImageUtils;

import java.io.IOException;

/**
 * Edição da foto recebida em EXTRA_STREAM: girar 90 graus e salvar, no tamanho original, como
 * nova foto da pasta.
 */
public class PhotoEditActivity extends Activity {

	private ImageView imgFoto;
	private Bitmap foto;
	private String caminho;
	private int giros;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit_activity);
		imgFoto = (ImageView) findViewById(R.id.foto_edicao_imagem);

		Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		Point tamanho = new Point();
		getWindowManager().getDefaultDisplay().getSize(tamanho);
		// The path is kept because salvarFoto reads the file again.
		caminho = AppUtils.getRealPathFromURI(this, imageUri);
		foto = ImageUtils.loadImage(caminho, tamanho.x, tamanho.y);
		imgFoto.setImageBitmap(foto);
	}

	public void girarFoto(View view) {
		// Orientação EXIF 6: 90 graus no sentido horário
		Bitmap girada = ImageUtils.rotateBitmap(foto, ExifInterface.ORIENTATION_ROTATE_90);
		// A failed rotation leaves giros unchanged, keeping the count equal to what is shown.
		if (girada != null) {
			foto = girada;
			giros++;
			imgFoto.setImageBitmap(foto);
		}
	}

	public void salvarFoto(View view) {
		try {
			// A foto da tela é reduzida; salva a original, girada de uma vez (EXIF: 90, 180, 270 graus)
			Bitmap original = ImageUtils.loadImage(caminho, Integer.MAX_VALUE, Integer.MAX_VALUE);
			// Four turns return to the start, so giros % 4 picks the orientation: 5 taps give 1,
			// ROTATE_90, and 4 taps give 0, NORMAL.
			FileUtils.saveNewPhoto(this, ImageUtils.rotateBitmap(original, new int[] { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 }[giros % 4]));
			Toast.makeText(this, R.string.foto_edicao_salva, Toast.LENGTH_SHORT).show();
			finish();
		} catch (IOException e) {
			Log.e("PhotoEditActivity", "Erro ao salvar a foto", e);
			Toast.makeText(this, R.string.foto_edicao_erro, Toast.LENGTH_LONG).show();
		}
	}
}
