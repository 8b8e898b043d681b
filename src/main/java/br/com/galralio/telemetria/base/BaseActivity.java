package br.com.galralio.telemetria.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds no behavior of its own to AppCompatActivity.
 */
public class BaseActivity extends AppCompatActivity {
}
