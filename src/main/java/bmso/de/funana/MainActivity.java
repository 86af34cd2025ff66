/*
 * Lets the user pick a photo topic, either a built-in one from the spinner or a typed custom one,
 * take a camera photo for it, and keep the photos sorted into one folder per topic under external
 * storage. A click on the photo button creates a MediaStore entry whose Uri the camera writes
 * into. onActivityResult resolves that entry to a file path, re-encodes the bitmap into the
 * topic's folder under a timestamp name and deletes the camera's file. Custom topics live in
 * individualTopics together with the built-in topicDefaults, but only the custom ones are
 * persisted to shared preferences, and each change rebuilds the spinner adapter. Deleting a custom
 * topic removes it from preferences and deletes its photo folder recursively.
 */
package bmso.de.funana;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class MainActivity extends AppCompatActivity {

    public static final String TOPIC_SET = "topicSet";
    public static final String TOPIC_NAME = "topicName";
    public static final String BMSO_DE_FUNANA = "bmso.de.funana";
    /**
     * Built once when the class loads. The trailing slash lets callers append a topic folder name
     * directly, so FUNANA_DIR + "Cat" names the Cat folder.
     */
    public static final String FUNANA_DIR = Environment.getExternalStorageDirectory() + "/funana_pictures/";
    /**
     * Passed to startActivityForResult for the camera and checked again in onActivityResult to
     * recognise that result.
     */
    private final int CAMERA_REQUEST_CODE = 2222;

    private Spinner topicSpinner;
    /**
     * Holds the custom topics and, after initTopicList, all defaults as well. It is the spinner's
     * data source and, with the defaults taken out, what saveTopics persists.
     */
    private Set<String> individualTopics = new HashSet<String>();
    /**
     * Refilled from string resources on every onCreate. It is used to keep defaults out of
     * preferences and to refuse deleting them.
     */
    private Set<String> topicDefaults = new HashSet<String>();
    private Button photoButton;
    private Button showGalleryButton;
    private Button lastPhotoButton;
    private Button deleteTopicButton;
    /**
     * The MediaStore entry the camera writes into. It is kept in the instance state so it survives
     * the activity being recreated while the camera app is in front.
     */
    private Uri imageUri;
    /**
     * Path of the last re-encoded photo. It stays null until a capture succeeds and decides
     * whether lastPhotoButton is enabled after a result.
     */
    private String lastImagePath;
    private CheckBox ownTopicCheckbox;
    private EditText ownTopicEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture Uri saved by onSaveInstanceState, so onActivityResult can
        // still find the photo after recreation.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        topicDefaults.add(getString(R.string.topic_crazy));
        topicDefaults.add(getString(R.string.topic_cat));
        topicDefaults.add(getString(R.string.topic_lazy));
        topicDefaults.add(getString(R.string.topic_sad));
        topicDefaults.add(getString(R.string.topic_erotic));
        topicDefaults.add(getString(R.string.topic_bugged));
        topicDefaults.add(getString(R.string.topic_monkey));
        topicDefaults.add(getString(R.string.topic_nervous));
        topicDefaults.add(getString(R.string.topic_stand_on_one_leg));
        topicDefaults.add(getString(R.string.topic_inlove));
        topicDefaults.add(getString(R.string.topic_angry));
        topicDefaults.add(getString(R.string.topic_elephant));
        topicDefaults.add(getString(R.string.topic_fight));
        topicDefaults.add(getString(R.string.topic_cuddle));
        topicDefaults.add(getString(R.string.topic_ignore));
        topicDefaults.add(getString(R.string.topic_stink));
        topicDefaults.add(getString(R.string.topic_dead));
        topicDefaults.add(getString(R.string.topic_breakdance));
        topicDefaults.add(getString(R.string.topic_duck));
        topicDefaults.add(getString(R.string.topic_hero));
        topicDefaults.add(getString(R.string.topic_looser));
        topicDefaults.add(getString(R.string.topic_famous_singer));
        topicDefaults.add(getString(R.string.topic_cold));
        topicDefaults.add(getString(R.string.topic_fart));
        topicDefaults.add(getString(R.string.topic_strong));
        topicDefaults.add(getString(R.string.topic_party));
        topicDefaults.add(getString(R.string.topic_tongue));
        topicDefaults.add(getString(R.string.topic_grimace));
        topicDefaults.add(getString(R.string.topic_kiss));
        topicDefaults.add(getString(R.string.topic_eat));
        topicDefaults.add(getString(R.string.topic_drink));
        topicDefaults.add(getString(R.string.topic_drunken));
        topicDefaults.add(getString(R.string.topic_poud));
        topicDefaults.add(getString(R.string.topic_mystery));
        topicDefaults.add(getString(R.string.topic_pregnant));
        topicDefaults.add(getString(R.string.topic_chefandstaff));
        topicDefaults.add(getString(R.string.topic_teacherandpupil));
        topicDefaults.add(getString(R.string.topic_fly));
        topicDefaults.add(getString(R.string.topic_ondope));
        topicDefaults.add(getString(R.string.topic_sexy));
        topicDefaults.add(getString(R.string.topic_tired));
        topicDefaults.add(getString(R.string.topic_pickonesnose));
        topicDefaults.add(getString(R.string.topic_jumpingjack));
        topicDefaults.add(getString(R.string.topic_wildwest));
        topicDefaults.add(getString(R.string.topic_christmas));
        topicDefaults.add(getString(R.string.topic_easter));
        topicDefaults.add(getString(R.string.topic_newyear));
        topicDefaults.add(getString(R.string.topic_family));
        topicDefaults.add(getString(R.string.topic_bestfriend));
        topicDefaults.add(getString(R.string.topic_spock));
        topicDefaults.add(getString(R.string.topic_circle));

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(Html.fromHtml("<font color='#000000'>Funana - " + getString(R.string.app_subtitle)
                + "</font>"));

        topicSpinner = (Spinner) findViewById(R.id.topicSpinner);
        lastPhotoButton = (Button) findViewById(R.id.lastPhotoButton);
        deleteTopicButton = (Button) findViewById(R.id.deleteTopic);
        ownTopicCheckbox = (CheckBox) findViewById(R.id.ownTopicCheckbox);
        ownTopicEditText = (EditText) findViewById(R.id.ownTopicEditText);

        // Must run after topicSpinner is looked up, because it sets the spinner's adapter.
        initTopicList();

        photoButton = (Button) findViewById(R.id.takePhotoButtpn);
        showGalleryButton = (Button) findViewById(R.id.showGalleryButton);

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a newly typed custom topic first, so it appears in the spinner and in
                // preferences before the photo exists.
                saveIndividualTopicIfNeccessary();
                if (getCurrentSelectedTopicName() != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "Funana Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, getCurrentSelectedTopicName());
                    // Inserting an image row yields a content Uri that the camera app fills
                    // through EXTRA_OUTPUT. The topic name is stored as the row's description.
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, CAMERA_REQUEST_CODE);
                }
            }
        });

        showGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCurrentSelectedTopicName() != null) {
                    Intent galleryIntent = new Intent(MainActivity.this, GalleryActivity.class);
                    galleryIntent.putExtra(MainActivity.TOPIC_NAME, getCurrentSelectedTopicName());
                    startActivity(galleryIntent);
                }
            }
        });

        deleteTopicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.really_delete_title))
                        .setMessage(getString(R.string.really_delete_are_you_sure))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Built-in topics are rejected here. deleteTopic itself only acts
                                // on topics found in individualTopics.
                                if (topicDefaults.contains(getCurrentSelectedTopicName())) {
                                    Toast.makeText(MainActivity.this, getString(R.string.only_own_topics_can_be_deleted), Toast
                                            .LENGTH_SHORT).show();
                                } else {
                                    deleteTopic();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        lastPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);
                // Opens the last saved JPEG in whichever app handles image views. lastImagePath is
                // set only by a successful capture in onActivityResult.
                Uri imgUri = Uri.fromFile(new File(lastImagePath));
                viewIntent.setDataAndType(imgUri, "image/*");
                startActivity(viewIntent);
            }
        });

        ownTopicCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Exactly one input is active at a time. getCurrentSelectedTopicName reads the
                // checkbox itself, not the enabled state, to decide which input counts.
                if (isChecked) {
                    topicSpinner.setEnabled(false);
                    ownTopicEditText.setEnabled(true);
                } else {
                    topicSpinner.setEnabled(true);
                    ownTopicEditText.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending capture Uri so that onCreate can restore it.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, including a cancelled capture. Because add returns false for a
        // known topic, preferences are written only when the topic is new.
        saveIndividualTopicIfNeccessary();
        String realPathFromURI = getRealPathFromURI(imageUri);

        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // Decodes the camera's full-size image from its MediaStore file so it can be written
            // again into the topic folder.
            Bitmap photo = BitmapFactory.decodeFile(realPathFromURI);
            File imageFile = createDirectoryAndSaveFile(photo);
            // A failed save leaves the camera's file in place and keeps the previous
            // lastImagePath. Returning here also skips the lastPhotoButton update below.
            if (imageFile == null) {
                return;
            }
            lastImagePath = imageFile.getPath();
            File originalPhotoFile = new File(realPathFromURI);

            // The copy in the topic folder takes the place of the camera's file. Only the file is
            // removed here, not the MediaStore row.
            if (originalPhotoFile.exists()) {
                originalPhotoFile.delete();
            }
        }

        lastPhotoButton.setEnabled(lastImagePath != null);
    }

    /**
     * Maps a MediaStore content Uri to its filesystem path by querying the DATA column and reading
     * the first row. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getRealPathFromURI(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        return cursor.getString(column_index);
    }

    private File createDirectoryAndSaveFile(Bitmap imageToSave) {
        String topicName = getCurrentSelectedTopicName();
        // Strips non-word characters so the topic can serve as a folder name. For example, "Stand
        // on one leg!" becomes "Standononeleg".
        topicName = generateValidFolderName(topicName);
        File funanaTopicDir = new File(FUNANA_DIR + topicName);
        // A topic made only of symbols, such as "!!!", sanitizes to an empty string and shows the
        // missing-topic toast. The method still continues, so the file is then written directly
        // into FUNANA_DIR.
        if (topicName == null || topicName.length() == 0) {
            Toast.makeText(this, getString(R.string.missing_topic_text), Toast.LENGTH_LONG).show();
        }

        if (!funanaTopicDir.exists()) {
            // On the first photo, mkdirs also creates FUNANA_DIR itself.
            funanaTopicDir.mkdirs();
        }

        // Names the file day-month-year-hour_minute_second_millisecond, so two photos in one topic
        // collide only within the same millisecond. An existing file with that name is replaced.
        String filename = new SimpleDateFormat("dd-MM-yyyy-HH_mm_ss_SSS").format(new Date()) + ".jpg";
        File file = new File(new File(FUNANA_DIR + topicName + "/"), filename);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the re-encoded JPEG as close as possible to the camera image. A
            // false return is turned into an exception so both failure paths share the cleanup
            // below.
            if (!imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("photo not written");
            }
            out.flush();
        } catch (Exception e) {
            // Removes any partly written file. The null return tells onActivityResult not to
            // record the photo.
            file.delete();
            Toast.makeText(this, getString(R.string.photo_not_saved), Toast.LENGTH_LONG).show();
            return null;
        }

        return file;
    }

    /**
     * Returns the typed text when the checkbox is ticked and the spinner item otherwise. An empty
     * text field yields null plus a toast, and callers treat null as no topic chosen.
     */
    private String getCurrentSelectedTopicName() {
        String currentSelectedTopicName;
        if (ownTopicCheckbox.isChecked()) {
            if (ownTopicEditText.getText().length() == 0) {
                Toast.makeText(this, getString(R.string.missing_topic_text), Toast.LENGTH_LONG).show();
                currentSelectedTopicName = null;
            } else {
                currentSelectedTopicName = ownTopicEditText.getText().toString();
            }
        } else {
            currentSelectedTopicName = topicSpinner.getSelectedItem().toString();
        }
        return currentSelectedTopicName;
    }

    public static String generateValidFolderName(String fileName) {
        // \W matches anything except ASCII letters, digits and underscore, so spaces, punctuation
        // and accented letters are dropped. Saving and deleting both use this mapping, so they
        // find the same folder.
        return fileName.replaceAll("\\W+", "");
    }

    private void saveIndividualTopicIfNeccessary() {
        String currentSelectedTopicName = getCurrentSelectedTopicName();
        // HashSet.add returns false for a topic that is already present. Since the defaults are
        // kept in the set, preferences are written only for a new custom topic.
        if (currentSelectedTopicName != null && individualTopics.add(currentSelectedTopicName)) {
            saveTopics();
        }
    }

    private void initTopicList() {
        SharedPreferences settings = getSharedPreferences(BMSO_DE_FUNANA, MODE_PRIVATE);
        // Reads through getAll so the value's type can be checked before casting. saveTopics
        // stores a string set, but a plain string in bracketed list form is also accepted.
        Object storedTopics = settings.getAll().get(TOPIC_SET);
        if (storedTopics instanceof Set) {
            individualTopics.addAll((Set<String>) storedTopics);
        } else if (storedTopics != null) {
            // Parses a bracketed, comma-separated list. For example, "[Cat, Dog]" becomes "Cat,
            // Dog" and then the topics "Cat" and "Dog". A topic containing a comma is split by
            // this form.
            String topicSetString = (String) storedTopics;
            topicSetString = topicSetString.substring(1, topicSetString.length() - 1);
            StringTokenizer st = new StringTokenizer(topicSetString, ",");
            while (st.hasMoreTokens()) {
                individualTopics.add(st.nextToken().trim());
            }
        }

        // Defaults are merged after loading, so the spinner lists every built-in and custom topic
        // once, in the HashSet's unspecified order.
        individualTopics.addAll(topicDefaults);
        String[] individualTopicsArray = individualTopics.toArray(new String[individualTopics.size()]);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout
                .simple_gallery_item, individualTopicsArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        topicSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Uses the same adapter setup as initTopicList but does not reload preferences. It is called
     * after every change to individualTopics.
     */
    private void refreshTopicList() {
        String[] individualTopicsArray = individualTopics.toArray(new String[individualTopics.size()]);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout
                .simple_gallery_item, individualTopicsArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        topicSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void deleteTopic() {
        String currentSelectedTopicName = getCurrentSelectedTopicName();
        if (currentSelectedTopicName != null) {
            // Only a topic present in individualTopics is removed and persisted, and its photo
            // folder is deleted with it.
            if (individualTopics.remove(currentSelectedTopicName)) {
                saveTopics();
                // photos are stored under the sanitized folder name
                String folderName = generateValidFolderName(currentSelectedTopicName);
                File file = new File(FUNANA_DIR + folderName + "/");
                // The length check keeps an empty sanitized name from pointing at FUNANA_DIR,
                // which would delete every topic's photos.
                if (folderName.length() > 0 && file.exists()) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Deletes the children first, because File.delete removes a directory only when it is empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    private void saveTopics() {
        // Defaults are taken out only for the write, so preferences hold custom topics alone, and
        // they are put back before the spinner is rebuilt. The new HashSet passed to putStringSet
        // keeps later changes to individualTopics out of the stored set.
        individualTopics.removeAll(topicDefaults);
        SharedPreferences settings = getSharedPreferences(BMSO_DE_FUNANA, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putStringSet(TOPIC_SET, new HashSet<String>(individualTopics));
        // commit writes synchronously, so the topic list is on disk before the method returns.
        editor.commit();

        individualTopics.addAll(topicDefaults);
        refreshTopicList();
    }
}
