package com.dratero.sexlogcam.utils;

import android.content.Context;

import com.dratero.sexlogcam.SplashActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Objetive: Enviar eventos e tempos ao tracker criado na SplashActivity
 * Projeto: sexlogcam
 */
public class GoogleUtils {

    /**
     * Evento da tela informada; nada é enviado antes da SplashActivity criar o tracker.
     */
    public static void analyticsHit(Context context, String tela, String categoria, String acao, String rotulo) {
        Tracker tracker = SplashActivity.tracker;
        if (tracker == null)
            return;
        tracker.setScreenName(tela);
        tracker.send(new HitBuilders.EventBuilder().setCategory(categoria).setAction(acao).setLabel(rotulo).build());
    }

    public static void analyticsTimer(Context context, String categoria, long tempo, String nome, String rotulo) {
        Tracker tracker = SplashActivity.tracker;
        if (tracker == null)
            return;
        tracker.send(new HitBuilders.TimingBuilder().setCategory(categoria).setValue(tempo).setVariable(nome).setLabel(rotulo).build());
    }
}
