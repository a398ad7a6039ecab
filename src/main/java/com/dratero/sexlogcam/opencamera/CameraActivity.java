/*
 * Shows a live preview from camera 0 and saves each captured photo. onCreate registers the surface
 * callback, onResume opens the camera and sets its orientation, and surfaceCreated stores the
 * holder. Both of the last two call iniciarPreview, which only starts once camera and surface both
 * exist, so whichever arrives last starts the preview. onPause releases the camera. tirarFoto
 * disables the button until onPictureTaken saves the JPEG, re-enables it and restarts the preview.
 */
package com.dratero.sexlogcam.opencamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.utils.FileUtils;
import com.dratero.sexlogcam.utils.ImageUtils;

import java.io.IOException;

/**
 * Câmera do aplicativo: preview da câmera traseira e botão que tira a foto e a salva na pasta de
 * fotos.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private Camera camera;
	private SurfaceHolder superficie;
	private View btnFoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opencamera_activity);
		btnFoto = findViewById(R.id.camera_btn_foto);
		((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Camera.getNumberOfCameras() == 0) {
			Toast.makeText(this, R.string.camera_nao_encontrada, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		camera = Camera.open(0);
		ajustarOrientacao();
		iniciarPreview();
		btnFoto.setEnabled(true);
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	/**
	 * Preview e foto giram conforme a câmera e a rotação da tela.
	 */
	private void ajustarOrientacao() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// Display rotation constants 0..3 become degrees, and adding 360 keeps the value
		// non-negative before the modulo. Example: sensor 90 with the screen at rotation 1 (90
		// degrees) gives 0, at rotation 0 gives 90, and at rotation 3 gives (90 - 270 + 360) % 360
		// = 180.
		int rotacao = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
		camera.setDisplayOrientation(rotacao);
		Camera.Parameters parametros = camera.getParameters();
		parametros.setRotation(rotacao);
		camera.setParameters(parametros);
	}

	private void iniciarPreview() {
		if (camera == null || superficie == null)
			return;
		try {
			camera.setPreviewDisplay(superficie);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CameraActivity", "Erro ao iniciar o preview", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		superficie = holder;
		iniciarPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		superficie = null;
	}

	public void tirarFoto(View view) {
		// Blocks a second capture until onPictureTaken runs.
		btnFoto.setEnabled(false);
		camera.takePicture(null, null, this);
	}

	/**
	 * O JPEG é girado conforme o EXIF e salvo como uma nova foto da pasta; sem bytes, erro.
	 */
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap foto = data == null || data.length == 0 ? null : ImageUtils.rotateBitmap(data);
		int mensagem = R.string.camera_foto_erro;
		if (foto != null) {
			try {
				FileUtils.saveNewPhoto(this, foto);
				mensagem = R.string.camera_foto_salva;
			} catch (IOException e) {
				Log.e("CameraActivity", "Erro ao salvar a foto", e);
			}
		}
		Toast.makeText(this, mensagem, Toast.LENGTH_SHORT).show();
		btnFoto.setEnabled(true);
		// The field, not the parameter, is checked: it is null if onPause released the camera
		// meanwhile. A capture stops the preview, so it must be restarted.
		if (this.camera != null)
			this.camera.startPreview();
	}
}
