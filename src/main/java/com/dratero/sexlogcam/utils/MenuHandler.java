/*
 * Base activity that gives each screen one options menu with camera, live video and log-out
 * actions. The log-out item is shown only while a refresh token is stored. verificaBotaoLogoff
 * sets this each time the menu is built or prepared, and it keeps the item in itemLogoff. onResume
 * compares the stored state against the item's current visibility and invalidates the menu on a
 * mismatch, so a login or logout done on another screen shows up on return. Confirming log-out
 * clears every credential through LoginUtils.
 */
package com.dratero.sexlogcam.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.controls.AccountPopup;
import com.dratero.sexlogcam.opencamera.CameraActivity;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

/**
 * Objetive: Centralizar o comportamento do menu em todas as telas do aplicativo
 * Projeto: sexlogcam
 */
public class MenuHandler extends Activity {

    /**
     * Null until the menu is first created, which onResume checks before using it.
     */
    private MenuItem itemLogoff;

    @Override
    protected void onResume() {
        super.onResume();
        LoginUtils loginUtils = new LoginUtils(this);
        // True only when token state and visibility disagree, such as a refresh token now existing
        // while the item is hidden. Invalidating then reruns onPrepareOptionsMenu.
        if(itemLogoff!=null && ((loginUtils.containsToken(TypeToken.REFRESH_TOKEN) && !itemLogoff.isVisible() )
        || (!loginUtils.containsToken(TypeToken.REFRESH_TOKEN) && itemLogoff.isVisible()))){
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_global, menu);
        verificaBotaoLogoff(menu);
        return true;
    }

    public void verificaBotaoLogoff(Menu menu) {

        itemLogoff = menu.findItem(R.id.action_exitaccount);

        LoginUtils loginUtils = new LoginUtils(this);
        itemLogoff.setVisible(loginUtils.containsToken(TypeToken.REFRESH_TOKEN));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so visibility follows the current stored state.
        verificaBotaoLogoff(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For screens that drop one global action; the id must exist in the inflated menu.
     */
    public void escondeActionButton(Menu menu, int actionId) {
        MenuItem item = menu.findItem(actionId);
        item.setVisible(false);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final LoginUtils loginUtils = new LoginUtils(this);

        int id = item.getItemId();

        switch (id){
            case R.id.action_camera:
                startActivity(new Intent(this, CameraActivity.class));
                return true;
            case R.id.action_video:
                // Live video needs API level 18, so older devices get a message and stay on this
                // screen.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                    Toast.makeText(this, getText(R.string.livecam_versao_android_nao_suportada), Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(this, CameraStreamerActivity.class));
                }
                return true;
            case R.id.action_exitaccount: {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.dratero_share)
                        .setMessage(R.string.logoff)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Hides the item directly rather than rebuilding the menu,
                                // matching what verificaBotaoLogoff would now compute.
                                loginUtils.removeAllCredentials();
                                Toast.makeText(MenuHandler.this, R.string.user_logoff, Toast.LENGTH_SHORT).show();
                                itemLogoff.setVisible(false);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void openAccountPopup(MenuItem item) {
        AccountPopup menuPopup = new AccountPopup(this);
        // Anchors the popup at the view with the log-out item's id.
        menuPopup.show(findViewById(R.id.action_exitaccount), false);
    }
}
