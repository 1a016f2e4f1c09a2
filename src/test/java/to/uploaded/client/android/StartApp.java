/*
 * Runs the app's launch path under Robolectric and prints the screen it ends on. launch resolves
 * the launcher activity and starts it; start builds and runs each activity and drains the main
 * looper; the loop follows every activity that the front one starts. print then walks the final
 * screen's view tree.
 */
package to.uploaded.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as Android's launcher does: the manifest's
 * launcher activity, then each activity it starts, and prints what the front screen shows. Run it
 * with the stand-in server started (see README); it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is taken; the query is limited to this app's package.
        final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity front = start(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // Each started activity becomes the new front, and the loop asks the newest front, so a
        // chain of starts is followed until one activity starts no other.
        for (Intent next = shadowOf(front).getNextStartedActivity(); next != null; next = shadowOf(front).getNextStartedActivity()) {
            front = start(next);
        }
        System.out.println("Screen: " + front.getClass().getSimpleName() + " \"" + front.getTitle() + "\"");
        print(front.getWindow().getDecorView(), "  ");
    }

    private static Activity start(final Intent intent) throws Exception {
        // setup drives the activity through create, start, resume and becoming visible.
        final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Idling the main looper runs work posted during startup, e.g. callbacks that start the
        // next activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(final View view, final String indent) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            // An EditText is also a TextView, so it prints its text and, when one is set, its hint
            // in parentheses.
            final String hint = view instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
