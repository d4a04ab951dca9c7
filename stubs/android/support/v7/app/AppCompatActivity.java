package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity. That library is served only as an AAR whose
 * classes and themes a Maven build cannot load, and the screens use nothing of it beyond the
 * plain Activity, so this extends android.app.Activity with no members of its own.
 */
public class AppCompatActivity extends Activity {
}
