package to.uploaded.client.android.view.activity.base;

/**
 * Base of the app's screens: a RoboGuice-injected FragmentActivity with the Sherlock action bar.
 */
public class RoboSherlockFragmentActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {
}
