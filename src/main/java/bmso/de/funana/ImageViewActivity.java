/*
 * Shows one image file enlarged in portrait orientation. The caller passes a file path in the
 * "imgSrc" extra, which is decoded with BitmapFactory and placed on the layout's lastImage view.
 */
package bmso.de.funana;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

public class ImageViewActivity extends Activity {

    private ImageView imageView;

	/**
	 * This entity provide the functionality to view a photo enlarged.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.image_view);
		
		String imageSrc = getIntent().getExtras().getString("imgSrc");
		
		imageView = (ImageView) this.findViewById(R.id.lastImage);
        File imgFile = new  File(imageSrc);
        // If no file exists at that path, the view is left empty and no message is shown.
        if(imgFile.exists()){
        	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imageView.setImageBitmap(bitmap);
        }
	}

}
