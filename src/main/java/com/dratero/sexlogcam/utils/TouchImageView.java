/*
 * Pinch zoom and drag for one image, driven by two detectors that share the matrix and the zoom
 * factor. A pinch switches the view from FIT_CENTER to MATRIX, starting from the current fitted
 * matrix, scales around the fingers and returns to FIT_CENTER at 1x. A drag pans only while
 * zoomed. A single tap toggles the ActionBar and the floating menu, so setActionBar and
 * setFloatingActionsMenu must be called before the first tap.
 */
package com.dratero.sexlogcam.utils;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.github.clans.fab.FloatingActionMenu;

/**
 * Objetive: ImageView com zoom por pinça (e arrasto com zoom); um toque mostra ou esconde a
 * ActionBar e o menu flutuante
 * Projeto: sexlogcam
 */
public class TouchImageView extends ImageView {

    private static final float ZOOM_MAXIMO = 4f;

    private final Matrix matriz = new Matrix();
    private float zoom = 1f;
    private ActionBar actionBar;
    private FloatingActionMenu floatingActionsMenu;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is clamped to 1..4: at 2x a factor of 3 gives 4, and at 1.2x a factor of
                // 0.5 gives 1.
                float novoZoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), ZOOM_MAXIMO));
                // Parte da matriz do ajuste à tela (FIT_CENTER) no início do zoom
                if (getScaleType() != ScaleType.MATRIX) {
                    matriz.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // The matrix already holds the old zoom, so only the ratio is applied: going from
                // 2x to 3x scales by 1.5 around the focus point.
                matriz.postScale(novoZoom / zoom, novoZoom / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = novoZoom;
                // Back at 1x, FIT_CENTER discards the matrix, and the next pinch copies the fitted
                // one again.
                if (zoom > 1f)
                    setImageMatrix(matriz);
                else
                    setScaleType(ScaleType.FIT_CENTER);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (actionBar.isShowing()) {
                    actionBar.hide();
                    floatingActionsMenu.hideMenu(true);
                } else {
                    actionBar.show();
                    floatingActionsMenu.showMenu(true);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // Scroll distances are previous minus current position, so they are negated to
                    // move the image with the finger.
                    matriz.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(matriz);
                }
                return true;
            }
        });
    }

    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setFloatingActionsMenu(FloatingActionMenu floatingActionsMenu) {
        this.floatingActionsMenu = floatingActionsMenu;
    }

    /**
     * Com zoom a ViewPager não troca de página: o arrasto move a foto.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return zoom > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of each gesture.
        return true;
    }
}
