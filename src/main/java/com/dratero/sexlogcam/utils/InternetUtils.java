package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Objetive: Verificar a conexão com a internet
 * Projeto: sexlogcam
 */
public class InternetUtils {

    /**
     * true quando há uma rede ativa e conectada.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = connectivityManager.getActiveNetworkInfo();
        return rede != null && rede.isConnected();
    }

    /**
     * Bit rate do video, em KBytes/s, para o tipo da rede ativa: Wi-Fi e cabo aguentam mais que a rede movel.
     */
    public static int getActualBitRateConnection(Context context) {
        return isRedeRapida(context) ? 250 : 100;
    }

    /**
     * Frames por segundo do video para o tipo da rede ativa.
     */
    public static int getActualFrameRateConnection(Context context) {
        return isRedeRapida(context) ? 30 : 15;
    }

    private static boolean isRedeRapida(Context context) {
        NetworkInfo rede = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return rede != null && (rede.getType() == ConnectivityManager.TYPE_WIFI || rede.getType() == ConnectivityManager.TYPE_ETHERNET);
    }
}
