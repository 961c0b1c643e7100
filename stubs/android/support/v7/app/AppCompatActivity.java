// Replacement of the Android Support Library's AppCompatActivity (the library is served by no
// reachable registry): the framework Activity does the work.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Gives the framework ActionBar, not the library's own ActionBar class.
        return getActionBar();
    }
}
