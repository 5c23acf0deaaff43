/*
 * Full-screen viewer for one image URL that arrives as an intent extra put there by showActivity;
 * onCreate throws when the extra is absent. The image is loaded into a pinch-zoom view through the
 * shared ImageLoader, whose listener is given the progress view and a fallback drawable, and the
 * back button finishes the screen.
 */
package ru.calririo.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.views.PinchImageView;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String KEY_URL = "url";

    private String mImageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_message_image);

        // Throws both when the intent has no extras at all and when the extras lack the URL key.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey(KEY_URL)) {
            throw new IllegalArgumentException("image url not passed");
        }
        mImageUrl = getIntent().getExtras().getString(KEY_URL);
        findViewById(R.id.btn_back).setOnClickListener(this);

        PinchImageView image = (PinchImageView) findViewById(R.id.photo);
        ImageLoader.getInstance().displayImage(mImageUrl, image, new ProgressImageLoadingListener(findViewById(R.id.progress), R.drawable.no_pic_big, ImageView.ScaleType.MATRIX));
    }

    /**
     * Puts the URL under KEY_URL, the only key onCreate checks for.
     */
    public static void showActivity(Context ctx, String imageUrl) {
        Intent image = new Intent(ctx, ImageViewActivity.class);
        image.putExtra(KEY_URL, imageUrl);
        ctx.startActivity(image);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

}
