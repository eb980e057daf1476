package com.sollavo.v2.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.mediarouter.app.MediaRouteButton
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.MenuFragmentDialog
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener

class ExpandedPlayerActivity : DrawerBaseActivity(), YouTubePlayerListener,
    ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener, View.OnClickListener,
    SollavoClient.StateListener {
    private var actionsDialog: MenuFragmentDialog? = null
    private lateinit var pagerAdapter: ExpandedPlayerAdapter
    private lateinit var inflatedPlayerView: View
    private lateinit var inflatedPlayerDescriptionView: View

    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var bottomSheet: LinearLayout
    private lateinit var playerPlaylistButton: LinearLayout
    private lateinit var playerSwitchIndicator: TabLayout
    private lateinit var playerControlsPager: ViewPager
    private lateinit var listParent: CoordinatorLayout

    private lateinit var showDetailsHeroView: HeroViewV2
    private lateinit var likeAction: ImageView
    private lateinit var dislikeAction: ImageView
    private lateinit var moreActions: ImageView
    private lateinit var favoriteStationActions: ImageView
    private lateinit var playlist: ImageView
    private lateinit var expandedViewModel: ExpandedPlayerViewModel

    private lateinit var playerContainer: MiniPlayerView

    @SuppressLint("ClickableViewAccessibility")
    private fun setupBottomSheet() {
        Logger.logD("ExpandedPlayerActivity: Setup bottom sheet")
        // bottomSheetBehavior is assigned only in this branch. Without a bottom sheet it stays
        // uninitialized, so reading it later would throw.
        if (expandedViewModel.bottomSheetExists()) {
            playerPlaylistButton.visibility = View.VISIBLE
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)

            // Fades the player as the bottom sheet slides
            bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                }

                override fun onSlide(view: View, slideOffset: Float) {
                    // slideOffset is 0 when the sheet is collapsed and 1 when it is expanded, so
                    // the player is invisible when collapsed and fully opaque when expanded.
                    // Halfway up, the alpha is 0.5.
                    playerContainer.alpha = slideOffset
                }
            })
        } else {
            listParent.visibility = View.GONE
            playerPlaylistButton.visibility = View.GONE
        }
    }

    private fun setupBottomSheetForVideo() {
        Logger.logD("ExpandedPlayerActivity: setup Bottom sheet for video")
        val vto: ViewTreeObserver = getMiniPlayerView().viewTreeObserver
        // This listener is never removed and runs on every layout pass. The video check is
        // therefore re-evaluated each time.
        vto.addOnGlobalLayoutListener {
            if (expandedViewModel.isVideoPlayer()) {
                // The height is written only when it differs, which avoids a redundant change on
                // each pass.
                if (listParent.layoutParams.height != (getMiniPlayerView().height +
                            playerPlaylistButton.height)
                ) {
                    // For example, a 600 px mini player plus a 120 px playlist button gives a 720
                    // px list.
                    listParent.layoutParams.height =
                        getMiniPlayerView().height + playerPlaylistButton.height
                }
            }
        }
    }

    private fun setupButtonsPress() {
        Logger.logD("ExpandedPlayerActivity : Setup button click listener")
        likeAction.setOnClickListener(this)
        dislikeAction.setOnClickListener(this)
        moreActions.setOnClickListener(this)
        favoriteStationActions.setOnClickListener(this)
        playlist.setOnClickListener(this)
    }

    private fun setupCastButtonColor(menu: Menu?) {
        menu?.let {
            val mediaRouteMenuItem: MenuItem = CastButtonFactory.setUpMediaRouteButton(
                this, menu,
                R.id.media_route_menu_item
            )

            // Use a white icon in dark mode and a black one otherwise, to keep contrast.
            val color = if (PreferenceSettings.getInstance().isDarkMode) ContextCompat.getColor(
                this,
                R.color.white
            ) else ContextCompat.getColor(this, R.color.black)
            // This cast throws if the menu item's action view is not a MediaRouteButton.
            val button = mediaRouteMenuItem.actionView as MediaRouteButton

            val themedContext = ContextThemeWrapper(
                this,
                R.style.Theme_MediaRouter
            )

            // The default style is resolved through the MediaRouter theme wrapper, not the
            // activity's own theme.
            val styledAttributes = themedContext.obtainStyledAttributes(
                null, androidx.mediarouter.R.styleable.MediaRouteButton,
                R.attr.mediaRouteButtonStyle, 0
            )

            val drawable =
                styledAttributes.getDrawable(2)
            // The drawable is read before the TypedArray is recycled. It must not be read after
            // recycling.
            styledAttributes.recycle()

            drawable?.let {
                DrawableCompat.setTint(drawable, color)
                // Copy the button's current state so the tinted drawable matches it before it is
                // swapped in.
                drawable.setState(button.drawableState)
                button.setRemoteIndicatorDrawable(drawable)
            }

        }

    }

    private fun setupExpandedPlayer() {
        Log.d("ExpandedPlayerActivity", "setup expanded player.")
        expandedViewModel.checkFullPlayerHome()
        expandedViewModel.setupPlaylist()
        expandedViewModel.checkForAutoPlay()
    }

    private fun setupMainComponents() {
        Logger.logD("ExpandedPlayerActivity : setup main components")
        // With a description there are two pages and the tab indicator is shown. With only the
        // player page, the indicator is hidden.
        pagerAdapter = if (expandedViewModel.shouldAttachDescription()) {
            playerSwitchIndicator.visibility = View.VISIBLE
            ExpandedPlayerAdapter(this, inflatedPlayerView, inflatedPlayerDescriptionView)
        } else {
            playerSwitchIndicator.visibility = View.GONE
            ExpandedPlayerAdapter(this, inflatedPlayerView)
        }

        playerControlsPager.adapter = pagerAdapter
        // The pager gets its adapter first so the tabs are built from its pages.
        playerSwitchIndicator.setupWithViewPager(playerControlsPager)

        showDetailsHeroView.hideLikeView()
        actionsDialog = MenuFragmentDialog().apply {
            this.attachListener(this@ExpandedPlayerActivity)
        }
    }

    companion object {
        /**
         * The activity is passed in because companion functions have no instance of their own.
         */
        private fun removeReminderConfirmed(
            activity: ExpandedPlayerActivity,
            dialogInterface: DialogInterface,
            i: Int
        ) {
            activity.expandedViewModel.removeReminder()
            Toast.makeText(
                activity, LocaleUtils.getInstance()
                    .getString(R.string.reminder_removed_toast), Toast.LENGTH_SHORT
            ).show()
        }

        private fun removeReminderCancelled(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }
}
