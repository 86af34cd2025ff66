/*
 * Stand-in for the phone's camera app. It takes the ACTION_IMAGE_CAPTURE intent that an activity
 * started, draws a picture of the given size and colour, writes it as JPEG where the intent's
 * EXTRA_OUTPUT points and returns RESULT_OK to the activity.
 */
package phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

public class CameraApp {

    public static void takePhoto(Activity activity, int width, int height, int color) throws IOException {
        ShadowActivity caller = shadowOf(activity);
        // Takes whatever intent comes next without checking its action, while a camera app only
        // receives ACTION_IMAGE_CAPTURE.
        Intent capture = caller.getNextStartedActivity();
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        caller.receiveResult(capture, Activity.RESULT_OK, new Intent());
    }
}
