/*
 * Shows one image full screen, loaded either from a local file path or from a remote URL given as
 * intent string extras, and can open an action link when the image is tapped. onCreate builds the
 * interface from the extras (title bar, image source, close button). onResume records the tracked
 * views and builds the action link, so the link is in place before any tap reaches the image's
 * click handler. A tap on the image or on the close icon finishes the activity.
 */
package fr.velrolin.tanlib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import fr.velrolin.tanlib.config.TLApplication;
import fr.velrolin.tanlib.models.SLActionLink;

public class ImageViewActivity extends AppCompatActivity {

    private ImageView closeView = null;
    private ImageView imageView = null;
    /**
     * Built in onResume from the "link" extra. It stays null when that extra is missing or empty,
     * and then a tap on the image only closes the screen.
     */
    private SLActionLink mActionLink = null;

    /**
     * --------------------------------------------------------------------------------
     * Controller lifecycle
     * --------------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_view);

        setupInterface();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLApplication application = (TLApplication) getApplication();
        application.trackView("V2-Image View");
        // Each non-empty source extra adds a second tracked view name with the path or URL
        // appended after "V2-Image View-". If both "local" and "url" are set, three views are
        // tracked on this resume.
        if (getIntent().getStringExtra("local") != null && getIntent().getStringExtra("local").length() > 0) {
            application.trackView(String.format("V2-Image View-%s", getIntent().getStringExtra("local")));
        }

        if (getIntent().getStringExtra("url") != null && getIntent().getStringExtra("url").length() > 0) {
            application.trackView(String.format("V2-Image View-%s", getIntent().getStringExtra("url")));
        }

        if (getIntent().getStringExtra("link") != null && getIntent().getStringExtra("link").length() > 0) {
            // Rebuilt on every resume, so the image click listener set in setupInterface reads the
            // newest instance. It is marked as coming from root before being handed to the
            // application's link handler at tap time.
            mActionLink = new SLActionLink(getIntent().getStringExtra("link"), false, false);
            mActionLink.setFromRoot(true);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes this screen instead of navigating to a parent activity.
        finish();
        return true;
    }

    private void setupInterface() {

        // ActionBar
        if (getIntent().getStringExtra("hide_title_bar") != null) {
            this.getSupportActionBar().hide();
        } else {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }

        // ImageView
        imageView = findViewById(R.id.activity_image_view_image_view);
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The application may return no intent for the link, and then nothing is
                    // started. The activity finishes in every case, so a tap always closes the
                    // image.
                    if (mActionLink != null) {
                        TLApplication application = (TLApplication) getApplication();
                        Intent intent = application.handleApplicationActionLink(ImageViewActivity.this, mActionLink);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    ImageViewActivity.this.finish();
                }
            });

            if (getIntent().getStringExtra("local") != null && getIntent().getStringExtra("local").length() > 0) {
                // The file is decoded at its full size. If "url" is also set, the remote load
                // below targets the same view, so its result replaces this bitmap once it arrives.
                Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("local"));
                imageView.setImageBitmap(bitmap);
            }

            if (getIntent().getStringExtra("url") != null && getIntent().getStringExtra("url").length() > 0) {
                Picasso.with(this).load(getIntent().getStringExtra("url")).into(imageView);
            }
        }

        closeView = findViewById(R.id.activity_image_popup_close_icon);
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewActivity.this.finish();
                }
            });

            // Visibility is only switched on here, and only for the exact value "YES". Otherwise
            // the icon keeps whatever visibility the layout gives it.
            if (getIntent().getStringExtra("show_close_button") != null && getIntent().getStringExtra("show_close_button").equals("YES")) {
                closeView.setVisibility(View.VISIBLE);
            }

        }

        this.updateInterface();
    }

    /**
     * --------------------------------------------------------------------------------
     * Update interface
     * --------------------------------------------------------------------------------
     */

    private void updateInterface() {

    }

}
