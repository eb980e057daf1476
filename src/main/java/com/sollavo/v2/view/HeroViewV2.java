/*
 * Shows a show's or song's artwork with its title, subtitle and rating buttons, and can alternate
 * the artwork on a timer. setShow and setSong store the image addresses and texts, and
 * configureHeroImage picks which address to load through Fresco. The switch timer runs on the main
 * looper only while allowAdRequest is true and both addresses are known. It flips showingSong
 * every SWITCH_MS.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.utils.ImageUtils;

/**
 * The big artwork of the player with what plays over it and a like view. While allowed, a switch
 * timer alternates between the show's and the song's artwork.
 */
public class HeroViewV2 extends FrameLayout {
    private static final long SWITCH_MS = 10_000;

    private final SimpleDraweeView image;
    private final View info;
    private final TextView title, subtitle;
    private final LikeView likeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable switcher = this::switchImage;
    /**
     * Read only when an image is loaded, so setBlurBackground changes the look at the next
     * configureHeroImage call.
     */
    private boolean blur;
    private boolean allowAdRequest;
    private String showImage, songImage;
    private boolean showingSong;

    public HeroViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.hero_view, this, true);
        image = findViewById(R.id.hero_image);
        info = findViewById(R.id.hero_info);
        title = findViewById(R.id.hero_title);
        subtitle = findViewById(R.id.hero_subtitle);
        likeView = findViewById(R.id.hero_like);
    }

    public void setBlurBackground(boolean blur) {
        this.blur = blur;
    }

    public void setShowInfoVisibility(boolean visible) {
        info.setVisibility(visible ? VISIBLE : GONE);
    }

    public void hideLikeView() {
        likeView.setVisibility(GONE);
    }

    /** Loads the current artwork (the placeholder when there is none), blurred if asked. */
    public void configureHeroImage() {
        // When showing the song without song artwork, the show's artwork is used instead. With
        // neither, the bundled placeholder drawable is loaded.
        String url = showingSong && songImage != null ? songImage : showImage;
        Uri uri = Uri.parse(url != null ? url : ImageUtils.generateLocalPath(R.drawable.ic_hero_placeholder));
        ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(uri);
        if (blur) request.setPostprocessor(new IterativeBoxBlurPostProcessor(8));
        // Passing the old controller lets Fresco reuse it instead of building a new one for each
        // image.
        image.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request.build())
                .setOldController(image.getController()).build());
    }

    public void setShow(ShowModel show, LikeView.LikeViewState state) {
        showImage = show.getImageUrl();
        // A new show starts again on the show artwork and loads it now.
        showingSong = false;
        title.setText(show.getName());
        subtitle.setText(show.getSummary());
        likeView.setModel(show, state);
        configureHeroImage();
        restartSwitchTimer();
    }

    public void setSong(SongModel song, LikeView.LikeViewState state) {
        songImage = song.getImageUrl();
        title.setText(song.getTitle());
        subtitle.setText(song.getArtist());
        likeView.setModel(song, state);
        // The song's image is only stored here; it appears when the switch timer flips to it.
        restartSwitchTimer();
    }

    /** Whether the hero may change its content now (false while the page is hidden or shows a video). */
    public void setAllowAdRequest(boolean allow) {
        allowAdRequest = allow;
        restartSwitchTimer();
    }

    public void clearSwitchTimer() {
        handler.removeCallbacks(switcher);
    }

    private void restartSwitchTimer() {
        // Removing first keeps at most one switch pending, and if the conditions fail, switching
        // stops here.
        clearSwitchTimer();
        if (allowAdRequest && showImage != null && songImage != null) {
            handler.postDelayed(switcher, SWITCH_MS);
        }
    }

    private void switchImage() {
        showingSong = !showingSong;
        configureHeroImage();
        // Re-posts itself. After setShow and setSong with both images and allowAdRequest true, the
        // artwork flips at 10 s, 20 s, 30 s and so on until the timer is cleared.
        handler.postDelayed(switcher, SWITCH_MS);
    }
}
