/*
 * Initializes Firebase once at application startup, after the platform's own onCreate and before
 * any activity runs.
 */
package br.com.galralio.telemetria;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Configurações gerais da aplicação.
 *
 */
public class TelemetriaApplication extends Application {

	@Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

}
