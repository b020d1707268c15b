package nl.torvira.sscict.serviceinfo.view.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The AppCompatActivity that the app's screens with a support action bar extend.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
