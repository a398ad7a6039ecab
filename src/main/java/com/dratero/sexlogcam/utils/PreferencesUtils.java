/*
 * Reads and writes string settings in the same private preferences file that LoginUtils uses.
 */
package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratero.sexlogcam.R;

/**
 * Objetive: Utilitários para salvar e recuperar configurações
 * Projeto: sexlogcam
 */
public class PreferencesUtils {

    /**
     * Uses key as given and returns the result of commit, which is true once the value is written.
     */
    public static boolean saveProperty(Context context, String key, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key,value);
        return editor.commit();
    }

    /**
     * Unlike saveProperty, key here is a string resource id that is resolved to the actual key
     * first. A value read this way must have been saved under context.getString(key), and "" is
     * returned when it is absent.
     */
    public static String getProperty(Context context, int key){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPreferences.getString(context.getString(key),"");
    }

}
