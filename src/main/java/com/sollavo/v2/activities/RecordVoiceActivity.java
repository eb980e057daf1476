/*
 * Runs a voice-recording screen where the user records a clip, trims it with two edge markers,
 * plays it back and sends it. The activity acts as a thin view. Clicks, marker drags, back and
 * home presses, permission results and stop/destroy events are forwarded to RecordVoicePresenter.
 * The presenter calls back through the RecordVoiceListener methods to change the button state,
 * hints, timer text and selectors. The presenter must exist before initControls runs, because
 * setLocalization uses it. Callbacks that may come from other threads post their view changes with
 * runOnUiThread.
 */
package com.sollavo.v2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.player.playback.PlaybackService;
import com.sollavo.core.player.playback.PlaybackServiceHelper;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.v2.presenters.RecordVoicePresenter;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordButton;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

public class RecordVoiceActivity extends TrackableActivity implements View.OnClickListener, RecordVoicePresenter.RecordVoiceListener, EditMarkerView.EditMarkerListener {

    private static final String TAG = "VoiceRecorder";

    /**
     * Values stored as view tags on the four text views that setButtonState hands to the
     * presenter's setRecordHint, one per hint role.
     */
    public static final int HEADER_TEXT = 0;
    public static final int FOOTER_TEXT = 1;
    public static final int PLAY_REVERT_TEXT = 2;
    public static final int EDIT_APPLY_TEXT = 3;

    TextView recordTime;
    TextView recordHeader;
    TextView hintText;
    TextView playRevertHint;
    TextView editApplyHint;
    RecordButton recordButton;
    MaterialButton sendRecordButton;
    ImageView recordPlaceHolder;
    ImageView playRecordButton;
    ImageView editRecordButton;
    ViewGroup visualizerParent;
    VisualizerView visualizerView;
    EditMarkerView leftSideCutter;
    EditMarkerView rightSideCutter;
    AmplitudeSelector leftSelector;
    ConstraintLayout mainButtonsContainer;
    Handler timeTicker;
    private RecordVoicePresenter voicePresenter;

    /**
     * Finds every view and registers the activity for clicks. It ends by calling setLocalization,
     * so voicePresenter must already be assigned and recordButton found first.
     */
    private void initControls() {
        recordTime = findViewById(R.id.record_header_time);
        recordHeader = findViewById(R.id.record_header);
        recordHeader.setTag(HEADER_TEXT);
        timeTicker = new Handler();

        //Visualizer and controllers
        hintText = findViewById(R.id.start_record_info);
        hintText.setTag(FOOTER_TEXT);
        visualizerView = findViewById(R.id.visualizer);

        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);

        sendRecordButton = findViewById(R.id.sendRecordButton);
        sendRecordButton.setOnClickListener(this);

        playRecordButton = findViewById(R.id.play_revert_recorded);
        playRecordButton.setOnClickListener(this);
        playRevertHint = findViewById(R.id.play_revert_record);
        playRevertHint.setTag(PLAY_REVERT_TEXT);

        editRecordButton = findViewById(R.id.cut_apply_record);
        editRecordButton.setOnClickListener(this);
        editApplyHint = findViewById(R.id.edit_apply_record);
        editApplyHint.setTag(EDIT_APPLY_TEXT);

        mainButtonsContainer = findViewById(R.id.record_buttons_container);
        recordPlaceHolder = findViewById(R.id.default_record_holder);
        visualizerParent = findViewById(R.id.wave_scale_holder);


        //Create cutters and selector
        leftSideCutter = findViewById(R.id.left_cuter);
        // Passes this activity to each cutter; the markerTouchStart and markerTouchMove callbacks
        // below forward drag positions to the presenter.
        leftSideCutter.setOnTouchListener(this);
        rightSideCutter = findViewById(R.id.right_cuter);
        rightSideCutter.setOnTouchListener(this);
        leftSelector = findViewById(R.id.left_selector);

        //Set localization
        setLocalization();
    }

    /**
     * Uses recordButton's current state to choose the footer hint, and lets the presenter
     * translate the send button's title.
     */
    private void setLocalization() {
        voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
        voicePresenter.translateTitle(sendRecordButton);
    }

    /**
     * The send button and the footer hint are mutually exclusive. VISIBLE hides the hint, while
     * INVISIBLE or GONE shows it again.
     */
    private void setSendRecordVisibility(int visibility) {
        sendRecordButton.setVisibility(visibility);
        hintText.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void playRevertCallback(int imageRes, String text) {
        playRecordButton.setImageResource(imageRes);
        playRevertHint.setText(text);
    }

    @Override
    public void applyEditCallback(int imageRes, String text, boolean isHideVisibility) {
        editRecordButton.setImageResource(imageRes);
        editApplyHint.setText(text);
        setSendRecordVisibility(isHideVisibility ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public Activity getViewActivity() {
        return this;
    }

    @Override
    public void showToast(final String errorText, final boolean close) {
        // Posted to the UI thread. With close true, the toast is shown and then the page finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RecordVoiceActivity.this, errorText, Toast.LENGTH_LONG).show();
                if (close) finish();
            }
        });
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void callPermissionsRequest(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void closePage() {
        finish();
    }

    @Override
    public void showCutScreen() {
        leftSideCutter.setVisibility(View.VISIBLE);
        rightSideCutter.setVisibility(View.VISIBLE);
    }

    @Override
    public RecordButton.RecordState getButtonState() {
        return recordButton.getButtonState();
    }

    @Override
    public void updateAmplitudeSelector(float position, int leftSide) {
        leftSelector.setDrawRect(position, leftSide);
    }

    @Override
    public void displayRecordAmplitude() {
        leftSideCutter.setVisibility(View.INVISIBLE);
        leftSideCutter.setX(0);
        rightSideCutter.setVisibility(View.INVISIBLE);
        rightSideCutter.setX(visualizerView.getWidth() - rightSideCutter.getWidth());
        hintText.setVisibility(View.VISIBLE);
        leftSelector.clear();
        visualizerView.clearOffsets();
    }

    @Override
    public void updateTimeText(final String timeText) {
        // Posted with runOnUiThread so the presenter can update the timer from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setText(timeText);
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Each of the four clickable views maps to one presenter action; the record button also
        // passes its current state. Other ids are ignored.
        switch (v.getId()) {
            case R.id.record_button:
                voicePresenter.handleRecordButtonClick(recordButton.getButtonState());
                break;
            case R.id.sendRecordButton:
                voicePresenter.openMessageDialog();
                break;
            case R.id.play_revert_recorded:
                voicePresenter.handlePlayRevertButton();
                break;
            case R.id.cut_apply_record:
                voicePresenter.handleEditApplyButton();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_voice);
        // Created before initControls, because setLocalization inside it calls the presenter.
        voicePresenter = new RecordVoicePresenter(this);

        initControls();
        //Init visualizer and cutters
        voicePresenter.attachVisualizer(visualizerView);
        voicePresenter.attachEditSelectors(leftSideCutter, rightSideCutter);


    }

    @Override
    protected void onContentViewSet() {
        super.onContentViewSet();
        // getToolbarTitle falls back to an empty string when no page model is configured.
        setToolbarTitle(getToolbarTitle());
    }


    @Override
    protected RecyclerView getScrollView() {
        return null;
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the superclass tears down the activity.
        voicePresenter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes isFinishing, so the presenter can tell leaving the page apart from just going to
        // the background.
        voicePresenter.stop(this.isFinishing());

    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the page directly; the presenter decides, for
        // example through closePage.
        voicePresenter.handleHomeButtonClick();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            voicePresenter.handleHomeButtonClick();
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        voicePresenter.handlePermissionsResponse(requestCode, permissions, grantResults);
    }


    @Override
    public String analyticsEventName() {
        return "menu-shoutout-page";
    }

    @Override
    public boolean isLiveActivity() {
        return GcmRegisterUtils.checkForLiveActivity(this);
    }

    @Override
    public void permissionsGranted(boolean granted) {
        // Runs only on a grant. setButtonState posts its changes to the UI thread, but the layout
        // switch below runs at once on the calling thread. A denial changes nothing here.
        if (granted) {
            setButtonState(RecordButton.RecordState.RECORDING);
            recordButton.downscale();
            recordPlaceHolder.setVisibility(View.GONE);
            visualizerParent.setVisibility(View.VISIBLE);
            recordTime.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void revertToInitial() {
        // Both the state change and the layout reset go through runOnUiThread. On the UI thread
        // they run immediately in order; from another thread they queue in the same order.
        setButtonState(RecordButton.RecordState.INITIAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordTime.setVisibility(View.GONE);
                recordButton.upscale();
                recordPlaceHolder.setVisibility(View.VISIBLE);
                visualizerParent.setVisibility(View.GONE);
                leftSideCutter.setVisibility(View.GONE);
                rightSideCutter.setVisibility(View.GONE);
                mainButtonsContainer.setVisibility(View.VISIBLE);
                leftSelector.clear();
                editRecordButton.setVisibility(View.INVISIBLE);
                playRecordButton.setVisibility(View.INVISIBLE);
                playRevertHint.setVisibility(View.INVISIBLE);
                editApplyHint.setVisibility(View.INVISIBLE);
                setSendRecordVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void markerTouchStart(EditMarkerView editMarkerView, float positionX) {
        voicePresenter.startEditRecord(editMarkerView, positionX);
    }

    @Override
    public void markerTouchMove(EditMarkerView editMarkerView, float positionX) {
        voicePresenter.moveEditRecord(editMarkerView, positionX);
    }

    @Override
    public void markerTouchEnd(EditMarkerView editMarkerView) {

    }

    // Metod menyaet sostoyaniya
    @Override
    public void setButtonState(final RecordButton.RecordState buttonState) {
        // Sets the state first, then refreshes all four hints from the button's state.
        // RECORD_PAUSED reveals play, edit and send; RECORDING hides them. Any other state leaves
        // visibility as it was.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setButtonState(buttonState);
                voicePresenter.setRecordHint(hintText, recordButton.getButtonState());
                voicePresenter.setRecordHint(recordHeader, recordButton.getButtonState());
                voicePresenter.setRecordHint(playRevertHint, recordButton.getButtonState());
                voicePresenter.setRecordHint(editApplyHint, recordButton.getButtonState());
                switch (buttonState) {
                    case RECORD_PAUSED:
                        editRecordButton.setVisibility(View.VISIBLE);
                        playRecordButton.setVisibility(View.VISIBLE);
                        playRevertHint.setVisibility(View.VISIBLE);
                        editApplyHint.setVisibility(View.VISIBLE);
                        setSendRecordVisibility(View.VISIBLE);
                        break;
                    case RECORDING:
                        editRecordButton.setVisibility(View.INVISIBLE);
                        playRecordButton.setVisibility(View.INVISIBLE);
                        playRevertHint.setVisibility(View.INVISIBLE);
                        editApplyHint.setVisibility(View.INVISIBLE);
                        setSendRecordVisibility(View.INVISIBLE);
                        break;
                    default:
                        break;

                }
            }
        });
    }

    @Override
    public void stopPlayer() {
        // Stops playback if the service instance reports playing or the helper reports playing or
        // buffering. The getInstance null check comes before isPlaying.
        if ((PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying()) || PlaybackServiceHelper.isPlaying() || PlaybackServiceHelper.isBuffering()) {
            PlaybackServiceHelper.stop(this);
        }
    }

    @Override
    public void onSuccessUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets UPLOADED directly on the button, bypassing setButtonState, so the hints and
                // control visibility are not refreshed here.
                recordButton.setButtonState(RecordButton.RecordState.UPLOADED);
                visualizerView.clear();
            }
        });
    }

    @Override
    public void onFailedUpload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Falls back to RECORD_PAUSED directly on the button; as with success, the hints
                // are left unchanged.
                recordButton.setButtonState(RecordButton.RecordState.RECORD_PAUSED);
            }
        });
    }


    /**
     * Drawer type used by both getToolbarTitle and isFloatingPage to look up this page's model.
     */
    protected PageModel.Type getDrawerItemType() {
        return PageModel.Type.RECORD;
    }

    protected String getToolbarTitle() {
        // If no features model is stored, model stays null and the title becomes an empty string.
        PageModel model = SollavoDataStore.getInstance().getFeaturesModel() == null ? null : SollavoDataStore.getInstance().getFeaturesModel().getPageModel(getDrawerItemType());
        return model != null ? model.getTitle(this) : "";
    }

    @Override
    protected boolean isFloatingPage() {
        // Returns false when client features are missing, when no page model exists for RECORD, or
        // when the model does not ask for a floating ad.
        ClientFeaturesModel clientFeatures = SollavoDataStore.getInstance().getClientFeatures();
        boolean isFloatingAd = false;
        if (clientFeatures != null) {
            final PageModel toolbarSelectedPageModel = SollavoDataStore.getInstance().getClientFeatures().getPageModel(getDrawerItemType());
            isFloatingAd = toolbarSelectedPageModel != null && toolbarSelectedPageModel.isFloatingAd();
        }
        return isFloatingAd;
    }
}
