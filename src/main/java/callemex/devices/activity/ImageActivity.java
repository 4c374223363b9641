/*
 * Shows one image file full screen, with pinch zoom and pan from PhotoViewAttacher. The file path
 * comes in the "image" extra. Without that extra, the view gets no bitmap from the intent.
 */
package callemex.devices.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import callemex.devices.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity extends BaseActivity {
    private ImageView imageView;
    private PhotoViewAttacher photoViewAttacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        imageView = (ImageView) findViewById(R.id.imageView);

        if(getIntent().hasExtra("image")) {
            Bitmap bm = BitmapFactory.decodeFile(getIntent().getStringExtra("image"));
            imageView.setImageBitmap(bm);
        }

        photoViewAttacher = new PhotoViewAttacher(imageView);
        // Makes the attacher pick up the drawable set above, so zoom works on the decoded bitmap.
        photoViewAttacher.update();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
