package bmso.de.funana;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phone.CameraApp;
import phone.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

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

    @Before
    public void clearPhotosOfEarlierTests() throws Exception {
        Path photos = Paths.get(MainActivity.FUNANA_DIR);
        if (Files.exists(photos)) {
            try (Stream<Path> paths = Files.walk(photos)) {
                // Reverse order puts every path before its parent, for example
                // FUNANA_DIR/topic/1.png before FUNANA_DIR/topic. Each folder is therefore already
                // empty when it is deleted; File.delete leaves a non-empty folder in place.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    public void mainScreenShowsTitleAndBuiltInTopics() {
        assertEquals("Funana - photos on fun topics", activity.getSupportActionBar().getTitle().toString());
        // 51 is the count of built-in topics, with no own topics stored yet; later tests expect 52
        // and 54 once one or three own topics are added.
        assertEquals(51, topicSpinner.getCount());
    }

    @Test
    public void ownTopicBoxSwitchesInputAndGalleryNeedsATopic() {
        ((CheckBox) activity.findViewById(R.id.ownTopicCheckbox)).setChecked(true);
        assertTrue(activity.findViewById(R.id.ownTopicEditText).isEnabled());
        assertFalse(topicSpinner.isEnabled());

        activity.findViewById(R.id.showGalleryButton).performClick();
        // With the own-topic box checked and nothing typed, the gallery button only shows a toast
        // and starts nothing.
        assertEquals(activity.getString(R.string.missing_topic_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryShowsTheTopicsPhotosAndOpensOne() throws Exception {
        // No folder exists yet for the selected topic, so this exercises the empty-array path of
        // GalleryActivity.
        assertEquals(0, grid(openGallery()).getCount());

        File topicDir = new File(MainActivity.FUNANA_DIR + MainActivity.generateValidFolderName(topicSpinner.getSelectedItem().toString()));
        topicDir.mkdirs();
        // The widths 40 and 20 are written into the file names, so the check below can tell which
        // of the two files was really shown.
        savePhoto(new File(topicDir, "40.png"), 40);
        savePhoto(new File(topicDir, "20.png"), 20);
        GalleryActivity gallery = openGallery();
        assertEquals(2, grid(gallery).getCount());

        // Which file sits at position 1 depends on the order of listFiles. The test therefore
        // checks only the folder and that the shown bitmap's width matches the file name, for
        // example 20 wide for 20.png.
        grid(gallery).performItemClick(null, 1, 0);
        Intent imageIntent = shadowOf(gallery).getNextStartedActivity();
        File photo = new File(imageIntent.getStringExtra("imgSrc"));
        assertEquals(topicDir, photo.getParentFile());
        ImageView image = (ImageView) Robolectric.buildActivity(ImageViewActivity.class, imageIntent).setup().get().findViewById(R.id.lastImage);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(photo.getName(), shown.getWidth() + ".png");
    }

    @Test
    public void photosAreSavedInTheirTopicsFolders() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        takePhotoAndCheck(topicSpinner.getSelectedItem().toString(), 90, 60);

        typeOwnTopic(activity, "Our dog!");
        File newest = takePhotoAndCheck("Our dog!", 40, 70);

        assertTrue(activity.findViewById(R.id.lastPhotoButton).isEnabled());
        activity.findViewById(R.id.lastPhotoButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newest), view.getData());
        // Only the typed topic is stored in the preferences; built-in topics are never written
        // there.
        assertEquals(Collections.singleton("Our dog!"), activity.getSharedPreferences(MainActivity.BMSO_DE_FUNANA, Context.MODE_PRIVATE).getStringSet(MainActivity.TOPIC_SET, null));
        // 51 built-in topics plus the single own topic "Our dog!".
        assertEquals(52, topicSpinner.getCount());
    }

    @Test
    public void cancelledUnsavableAndRecreatedPhotosKeepTheAppRunning() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        activity.findViewById(R.id.takePhotoButtpn).performClick();
        // A cancelled camera result must stay silent and leave the last-photo button disabled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.lastPhotoButton).isEnabled());

        typeOwnTopic(activity, "Our dog");
        new File(MainActivity.FUNANA_DIR).mkdirs();
        // A plain file named Ourdog, the folder name that "Our dog" gets, blocks creating the
        // topic folder. Saving therefore fails with the photo_not_saved toast, and the camera file
        // is left in place, unlike the success case in takePhotoAndCheck.
        new File(MainActivity.FUNANA_DIR + "Ourdog").createNewFile();
        activity.findViewById(R.id.takePhotoButtpn).performClick();
        // peek leaves the intent queued so that CameraApp.takePhoto can still take it.
        Uri cameraUri = shadowOf(activity).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        CameraApp.takePhoto(activity, 10, 10, Color.RED);
        assertEquals(activity.getString(R.string.photo_not_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(activity.getRealPathFromURI(cameraUri)).exists());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.takePhotoButtpn).performClick();
        // The photo was requested before recreation, and the result goes to the new instance. The
        // test expects that instance still to know where the pending photo is, so that it enables
        // the last-photo button.
        MainActivity recreated = controller.recreate().get();
        CameraApp.takePhoto(recreated, 10, 10, Color.RED);
        assertTrue(recreated.findViewById(R.id.lastPhotoButton).isEnabled());
    }

    @Test
    public void ownTopicsComeBackAfterARestartWithoutDuplicates() {
        // Stores the topics as one plain string instead of a string set; the next MainActivity is
        // expected to read "Old cat" and "Our dog" out of it.
        activity.getSharedPreferences(MainActivity.BMSO_DE_FUNANA, Context.MODE_PRIVATE).edit().putString(MainActivity.TOPIC_SET, "[Old cat, Our dog]").commit();
        // Each round uses a new activity, so topics travel only through the preferences. Adding
        // the same two topics twice must not duplicate them: 51 built-in topics plus Old cat, Our
        // dog and "Tom, Anna" give 54. The comma does not split "Tom, Anna".
        saveOwnTopics(Robolectric.buildActivity(MainActivity.class).setup().get(), "Our dog", "Tom, Anna");
        saveOwnTopics(Robolectric.buildActivity(MainActivity.class).setup().get(), "Our dog", "Tom, Anna");
        List<String> topics = topics(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(54, topics.size());
        assertTrue(topics.containsAll(Arrays.asList("Old cat", "Our dog", "Tom, Anna")));
    }

    @Test
    public void deleteTakesAnOwnTopicWithItsPhotosButRefusesABuiltInOne() throws Exception {
        // Relies on the take-photo click alone storing the typed topic; no provider is registered
        // and no camera result comes back here.
        saveOwnTopics(activity, "Our dog");
        File topicDir = new File(MainActivity.FUNANA_DIR + "Ourdog");
        topicDir.mkdirs();
        savePhoto(new File(topicDir, "1.png"), 10);

        ((CheckBox) activity.findViewById(R.id.ownTopicCheckbox)).setChecked(false);
        String builtIn = topicSpinner.getSelectedItem().toString();
        deleteSelectedTopic(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.only_own_topics_can_be_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(topics(activity).contains(builtIn));

        // topics() lists the spinner's items in position order, so its index is a valid spinner
        // position.
        topicSpinner.setSelection(topics(activity).indexOf("Our dog"));
        // A negative answer must leave the topic and its folder untouched.
        deleteSelectedTopic(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(topicDir.exists());
        deleteSelectedTopic(DialogInterface.BUTTON_POSITIVE);
        assertEquals(51, topicSpinner.getCount());
        // After deleting the last own topic, the stored set is empty rather than absent.
        assertEquals(Collections.emptySet(), activity.getSharedPreferences(MainActivity.BMSO_DE_FUNANA, Context.MODE_PRIVATE).getStringSet(MainActivity.TOPIC_SET, null));
        assertFalse(topicDir.exists());
    }

    private void deleteSelectedTopic(int answer) {
        activity.findViewById(R.id.deleteTopic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        // The dialog passes a button click to its listener as a message on the main looper, so
        // idling runs the deletion before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeOwnTopic(MainActivity activity, String topic) {
        ((CheckBox) activity.findViewById(R.id.ownTopicCheckbox)).setChecked(true);
        ((EditText) activity.findViewById(R.id.ownTopicEditText)).setText(topic);
    }

    private static void saveOwnTopics(MainActivity activity, String... topics) {
        for (String topic : topics) {
            typeOwnTopic(activity, topic);
            activity.findViewById(R.id.takePhotoButtpn).performClick();
        }
    }

    private static List<String> topics(MainActivity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.topicSpinner);
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            topics.add(spinner.getItemAtPosition(i).toString());
        }
        return topics;
    }

    private File takePhotoAndCheck(String topic, int width, int height) throws Exception {
        activity.findViewById(R.id.takePhotoButtpn).performClick();
        Uri cameraUri = shadowOf(activity).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String cameraPath = activity.getRealPathFromURI(cameraUri);
        CameraApp.takePhoto(activity, width, height, Color.BLUE);
        // After a successful save, the camera's file is no longer there: the photo has moved into
        // the topic folder.
        assertFalse(new File(cameraPath).exists());

        File[] saved = new File(MainActivity.FUNANA_DIR + MainActivity.generateValidFolderName(topic)).listFiles();
        // Exactly one file is expected, because @Before empties FUNANA_DIR and each test takes
        // only one photo per topic.
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The size proves that the saved file is this call's picture, for example 90 by 60 for the
        // first photo.
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
        return saved[0];
    }

    private GalleryActivity openGallery() {
        activity.findViewById(R.id.showGalleryButton).performClick();
        Intent galleryIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        // Robolectric does not launch the started intent, so the gallery is built from it here.
        return Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
    }

    private static GridView grid(GalleryActivity gallery) {
        return (GridView) gallery.findViewById(R.id.galleryGrid);
    }

    private static void savePhoto(File file, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the width varies, with the height fixed at 10; PNG is lossless, so the quality
            // of 100 has no effect.
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
