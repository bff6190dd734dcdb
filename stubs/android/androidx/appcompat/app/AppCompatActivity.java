// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the
// framework Activity already holds every member that MainActivity calls.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {}
