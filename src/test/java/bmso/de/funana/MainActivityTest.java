package bmso.de.funana;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Spinner topicSpinner = (Spinner) activity.findViewById(R.id.topicSpinner);

    @Test
    public void mainScreenShowsTitleAndBuiltInTopics() {
        assertEquals("Funana - photos on fun topics", activity.getSupportActionBar().getTitle().toString());
        assertEquals(51, topicSpinner.getCount());
    }

    @Test
    public void ownTopicBoxSwitchesInputAndGalleryNeedsATopic() {
        ((CheckBox) activity.findViewById(R.id.ownTopicCheckbox)).setChecked(true);
        assertTrue(activity.findViewById(R.id.ownTopicEditText).isEnabled());
        assertFalse(topicSpinner.isEnabled());

        activity.findViewById(R.id.showGalleryButton).performClick();
        assertEquals(activity.getString(R.string.missing_topic_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryShowsTheTopicsPhotosAndOpensOne() throws Exception {
        assertEquals(0, grid(openGallery()).getCount());

        File topicDir = new File(MainActivity.FUNANA_DIR + MainActivity.generateValidFolderName(topicSpinner.getSelectedItem().toString()));
        topicDir.mkdirs();
        savePhoto(new File(topicDir, "40.png"), 40);
        savePhoto(new File(topicDir, "20.png"), 20);
        GalleryActivity gallery = openGallery();
        assertEquals(2, grid(gallery).getCount());

        grid(gallery).performItemClick(null, 1, 0);
        Intent imageIntent = shadowOf(gallery).getNextStartedActivity();
        File photo = new File(imageIntent.getStringExtra("imgSrc"));
        assertEquals(topicDir, photo.getParentFile());
        ImageView image = (ImageView) Robolectric.buildActivity(ImageViewActivity.class, imageIntent).setup().get().findViewById(R.id.lastImage);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(photo.getName(), shown.getWidth() + ".png");
        assertEquals(10, shown.getHeight());
    }

    private GalleryActivity openGallery() {
        activity.findViewById(R.id.showGalleryButton).performClick();
        Intent galleryIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
    }

    private static GridView grid(GalleryActivity gallery) {
        return (GridView) gallery.findViewById(R.id.galleryGrid);
    }

    private static void savePhoto(File file, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
