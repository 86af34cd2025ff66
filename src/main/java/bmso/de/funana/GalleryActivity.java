/*
 * Shows every file in the folder of the topic named by the TOPIC_NAME extra as a portrait grid of
 * images, and a tap opens ImageViewActivity with that file's path. The folder is
 * MainActivity.FUNANA_DIR plus the name that MainActivity.generateValidFolderName makes from the
 * topic. One file array backs both the adapter and the click handler, so a grid position always
 * names the same file in both.
 */
package bmso.de.funana;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

public class GalleryActivity extends Activity {

    private GridView gridView;

	/**
	 * This entity shows the photos of one topic as a grid.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.gallery);

		String topicName = getIntent().getExtras().getString(MainActivity.TOPIC_NAME);
		File[] topicFiles = new File(MainActivity.FUNANA_DIR + MainActivity.generateValidFolderName(topicName)).listFiles();
		// listFiles gives null when the topic's folder does not exist yet, for example before the
		// first photo of that topic; the empty array then gives an empty grid instead of a crash.
		final File[] imageFiles = topicFiles == null ? new File[0] : topicFiles;

		gridView = (GridView) this.findViewById(R.id.galleryGrid);
		// Layout resource 0 is never inflated, because getView below builds each ImageView itself.
		gridView.setAdapter(new ArrayAdapter<File>(this, 0, imageFiles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView imageView = convertView == null ? new ImageView(GalleryActivity.this) : (ImageView) convertView;
				imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
				imageView.setAdjustViewBounds(true);
				imageView.setImageBitmap(BitmapFactory.decodeFile(getItem(position).getAbsolutePath()));
				return imageView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent imageIntent = new Intent(GalleryActivity.this, ImageViewActivity.class);
				imageIntent.putExtra("imgSrc", imageFiles[position].getPath());
				startActivity(imageIntent);
			}
		});
	}

}
