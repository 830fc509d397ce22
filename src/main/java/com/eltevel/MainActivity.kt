/*
 * Shows wallpaper images in a ViewPager, lets the user switch between the new, top and favorites
 * lists, and runs download, share, set-as, lock-screen and instant-wallpaper actions, with
 * full-screen ads shown before or after them. onCreate wires observers on downloadViewModel so
 * that finished background work opens choosers or dialogs, then attaches listeners and an empty
 * ImageSlideAdapter. The BackendActivity hooks onConfigLoaded and updateChanges later fill the
 * pager through setupViewPager and inflate the action buttons through setupActionButtons. The
 * page, lastIndex, previewCounter, isReconfiguring and actionButtonsList fields carry state
 * between these paths, and toggleActions animates whatever setupActionButtons last put into
 * actionButtonsList.
 */
package com.eltevel

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.MimeTypeMap
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.eltevel.core.extensions.hide
import com.eltevel.core.extensions.show
import com.eltevel.dialogs.ExitDialog
import com.eltevel.dialogs.RateAppDialog
import com.github.lzyzsd.circleprogress.CircleProgress
import com.google.android.gms.ads.AdView

import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Relies on BackendActivity for networkHandler, downloadViewModel, responder, showAd, the
 * permission helpers, exit messages and lastNetworkCall, and overrides its onConfigLoaded,
 * updateChanges and showMessage hooks.
 */
class MainActivity : BackendActivity() {
    /**
     * First bound to the view in activity_main by onCreate, then rebound by every
     * setupActionButtons call to the toggle in the freshly inflated action layout.
     */
    lateinit var tglFavorite: ToggleButton
    lateinit var ivWallpaperSetComplete: ImageView
    lateinit var ivLockscreenSetComplete: ImageView
    /**
     * Nullable but assigned in onCreate, so the many adapter!! uses below hold from then on; its
     * list stays empty until setupViewPager calls changeList.
     */
    internal var adapter: ImageSlideAdapter? = null
    /**
     * Counts page selections since launch; tryToShowFullScreenAdWhileSwappingPages takes it modulo
     * Config.fullAdFrequency.
     */
    internal var previewCounter = 0
    /**
     * True until the first setupViewPager run, which therefore does not jump to lastIndex.
     */
    private var firstInit = true
    var btnSetWallpaper: ImageButton? = null
    var ibDownload: ImageButton? = null
    var ivDownloadComplete: ImageView? = null
    var ibSetLockScreen: ImageButton? = null
    private var favoriteManager: FavoriteManager? = null
    /**
     * Set only while updateFavoriteToggle changes tglFavorite in code, so onFavoriteCheckChanged
     * ignores that change instead of treating it as a user tap.
     */
    private var isReconfiguring = false
    /**
     * Selects which list setupViewPager loads; saved in and restored from the instance state
     * bundle.
     */
    private var page = Page.NEW
    /**
     * Holds the three menu toggles in news, top, favorites order, the same order as the 0, 1, 2
     * values passed to onToggleMenu.
     */
    private var toggleButtonList: MutableList<ToggleButton> = ArrayList()
    /**
     * Rebuilt by setupActionButtons; its order sets the 50 ms stagger that toggleActions gives
     * each button.
     */
    private val actionButtonsList = ArrayList<View>()
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Kept so the first touch on the pager can cancel the hint animation.
     */
    private var guideAnimation: AnimatorSet? = null

    /**
     * Last selected pager position; setupViewPager returns to it after the adapter list is
     * swapped.
     */
    private var lastIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        page = Page.NEW
        setContentView(R.layout.activity_main)
        tglFavorite = findViewById<ToggleButton>(R.id.tglFavorite)
        btnSetWallpaper = findViewById<ImageButton>(R.id.btnSetWallpaper)
        ivWallpaperSetComplete = findViewById<ImageView>(R.id.ivWallpaperSet)
        // A null progress value hides the circular progress bar, and any other value updates it
        // and shows it.
        downloadViewModel.progress.observe(this, Observer { progress ->
            if (progress != null) {
                val downloadProgressBar = findViewById<CircleProgress>(R.id.circleProgressBar)
                downloadProgressBar.progress = progress
                findViewById<CircleProgress>(R.id.circleProgressBar).show()
            } else {
                findViewById<CircleProgress>(R.id.circleProgressBar).hide()
            }
        })
        downloadViewModel.fireDownloadCompleteAnimation.observe(this, DownloadCompleteObserver(this))
        // The MIME type comes from the text after the last dot in the URI, so "…/img.jpg" gives
        // "jpg" and then "image/jpeg"; with no dot lastIndexOf returns -1 and the whole string is
        // looked up.
        downloadViewModel.fireSetAsCompleteAnimation.observe(this, Observer { uri ->
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.toString().substring(uri.toString().lastIndexOf('.') + 1))

            val setAsIntent = Intent(Intent.ACTION_ATTACH_DATA)
            // On Android N and later each activity that resolves ACTION_ATTACH_DATA is granted
            // read and write access to the URI one by one, on top of the grant flags added to the
            // intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val infos = packageManager.queryIntentActivities(setAsIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (info in infos) {
                    val packageName = info.activityInfo.packageName
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            setAsIntent.setDataAndType(uri, mimeType)
            setAsIntent.putExtra("mimeType", mimeType)
            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The chooser result returns under REQUEST_DOWNLOAD_WALLPAPER.
            startActivityForResult(Intent.createChooser(setAsIntent, "Set As"), REQUEST_DOWNLOAD_WALLPAPER)

            // Because && short-circuits, AdBlockerStack.consume() is called only when the config
            // contains "po".
            if (Config.fullAdAfterMore.contains("po") && AdBlockerStack.consume()) {
                showAd()
            }
        })
        // The pair carries the content URI to share and the image id; both are asserted non-null,
        // so a null in either throws.
        downloadViewModel.fireShareCompleteAnimation.observe(this, Observer { p ->
            val pathToShare = p!!.first
            val idToShare = p.second

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = contentResolver.getType(pathToShare!!)
            shareIntent.putExtra(Intent.EXTRA_STREAM, pathToShare)
            // Fills the [ID_APP] and [ID] placeholders in the share text with the app id string
            // and the shared image id.
            val messageToShare = getString(R.string.udostepnij_tresc).replace("[ID_APP]", getString(R.string.id_app)).replace("[ID]", idToShare!!)
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageToShare)
            shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val resInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName = resolveInfo.activityInfo.packageName
                    grantUriPermission(packageName, pathToShare, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            // The URI grants here follow the same pattern as the set-as observer; the chooser
            // result comes back under REQUEST_SHARE.
            startActivityForResult(Intent.createChooser(shareIntent, "Share Image"), REQUEST_SHARE)

            if (Config.fullAdAfterShare.contains("po") && AdBlockerStack.consume()) {
                showAd()
            }
        })
        // Skips the dialog once the activity is finishing, so no dialog is shown over a closing
        // window.
        downloadViewModel.failedDownload.observe(this, Observer {
            if (isFinishing) {
                return@Observer
            }
            showFailedTaskDialog()
        })
        // Listeners, the tiled background and the bottom margin are set up before the adapter
        // exists; the pager itself receives data only after the config loads.
        setListeners()
        setBackground()
        setBottomMargin()

        favoriteManager = FavoriteManager(this)

        // Starts with an empty list so the pager can be attached at once; setupViewPager later
        // supplies the real ids.
        adapter = ImageSlideAdapter(supportFragmentManager)

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = adapter

        showGuideAnimation()
    }

    /**
     * Moves the next arrow 0 to 20 px sideways for 1000 ms per pass; repeatCount 6 with REVERSE
     * gives seven passes, about seven seconds, unless a pager touch cancels it first.
     */
    private fun showGuideAnimation() {
        val slide = ObjectAnimator.ofFloat(findViewById<View>(R.id.ivGuideNext), View.TRANSLATION_X, 0f, 20f)
        slide.duration = 1000

        slide.repeatCount = 6
        slide.repeatMode = ObjectAnimator.REVERSE

        val animatorSet = AnimatorSet()
        animatorSet.play(slide)
        animatorSet.start()

        guideAnimation = animatorSet
    }

    private fun setListeners() {
        // Both arrows first close the menu and the action panel. They move only inside 0..count-1,
        // and when offline they call sendInitRequest instead of paging.
        findViewById<ImageView>(R.id.ivGuideNext).setOnClickListener {
            hideMenu()
            toggleActions(false)
            if (findViewById<ViewPager>(R.id.viewPager).currentItem < adapter!!.count - 1) {
                if (networkHandler.isConnected) {
                    findViewById<ViewPager>(R.id.viewPager).setCurrentItem(findViewById<ViewPager>(R.id.viewPager).currentItem + 1, true)
                } else {
                    sendInitRequest()
                }
            }
        }
        findViewById<ImageView>(R.id.ivGuideBack).setOnClickListener {
            hideMenu()
            toggleActions(false)
            if (findViewById<ViewPager>(R.id.viewPager).currentItem > 0) {
                if (networkHandler.isConnected) {
                    findViewById<ViewPager>(R.id.viewPager).setCurrentItem(findViewById<ViewPager>(R.id.viewPager).currentItem - 1, true)
                } else {
                    sendInitRequest()
                }
            }
        }

        // The menu toggles get a click listener that switches the page and also the shared
        // toggleListener below that keeps only one of them checked.
        findViewById<TextView>(R.id.tvPageCounter).setOnClickListener { onPageCounterClick(it) }
        findViewById<ToggleButton>(R.id.btnNews).setOnClickListener { onToggleMenu(0) }
        findViewById<ToggleButton>(R.id.btnTop).setOnClickListener { onToggleMenu(1) }
        findViewById<ToggleButton>(R.id.btnFavor).setOnClickListener { onToggleMenu(2) }
        // The hamburger toggle's checked state drives the fade of the three page buttons.
        findViewById<ToggleButton>(R.id.toggleMenu).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showMenu()
            } else {
                hideMenu()
            }
        }

        toggleButtonList.add(findViewById(R.id.btnNews))
        toggleButtonList.add(findViewById(R.id.btnTop))
        toggleButtonList.add(findViewById(R.id.btnFavor))
        for (toggleButton in toggleButtonList) {
            toggleButton.setOnCheckedChangeListener(toggleListener)
        }

        findViewById<ImageButton>(R.id.ibShowActions).setOnClickListener{ onShowActions() }
        findViewById<ImageView>(R.id.ivFavoritePrompter).setOnClickListener {
            onFavoritePrompterClick()
        }
        // Any touch-down closes the actions and the menu and stops the guide hint. Returning false
        // leaves the event to the ViewPager so swiping still works.
        findViewById<ViewPager>(R.id.viewPager).setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                toggleActions(false)
                findViewById<ToggleButton>(R.id.toggleMenu).isChecked = false

                guideAnimation?.cancel()
            }
            false
        }
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // When offline the method returns before lastIndex, the counter or the ad counter
            // change, so they keep their old values until a later selection while connected.
            override fun onPageSelected(position: Int) {
                if (!networkHandler.isConnected) {
                    sendInitRequest()
                    return
                }
                refreshGuideArrows()
                lastIndex = position
                // The ad stack is refreshed on every selection, before the counter check that may
                // show an interstitial.
                AdBlockerStack.refresh()
                updateFavoriteToggle(position)
                // Incremented before the ad check, so with a frequency of 5 the ad appears on the
                // 5th, 10th and later selections.
                previewCounter++
                tryToShowFullScreenAdWhileSwappingPages()
                updateCounter()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Decodes the bg resource once and tiles it in both directions across the root layout.
     */
    private fun setBackground() {
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg)
        val bitmapDrawable = BitmapDrawable(resources, bitmap)
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        findViewById<FrameLayout>(R.id.root).background = bitmapDrawable
    }

    /**
     * getRealMetrics reports the full panel height and getMetrics the height apps may use, so
     * their difference is the system navigation bar; for example 2340 - 2214 = 126 px of bottom
     * margin. Below JELLY_BEAN_MR1 both reads use getMetrics, so the offset is 0.
     */
    private fun setBottomMargin() {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        val physicalHeight = metrics.heightPixels
        // Reuses the same metrics object, so physicalHeight has to be read before this call
        // overwrites heightPixels.
        windowManager.defaultDisplay.getMetrics(metrics)
        val softButtonOffset = physicalHeight - metrics.heightPixels
        val layoutParams = findViewById<RelativeLayout>(R.id.middleContainer).layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0, 0, 0, softButtonOffset)
        findViewById<RelativeLayout>(R.id.middleContainer).layoutParams = layoutParams
    }

    /**
     * Does nothing while offline. Otherwise favorites missing from the current new list are
     * dropped before the pager is built, so the favorites page never shows ids the config no
     * longer lists.
     */
    override fun onConfigLoaded() {
        if (!networkHandler.isConnected) {
            return
        }
        favoriteManager?.removeNotInNew(Config.listNew)
        setupViewPager()
    }

    /**
     * An empty Config list leaves the empty array in place, so the pager shows no pages. Checking
     * the page's toggle here also runs toggleListener, which unchecks the other two.
     */
    private fun setupViewPager() {
        var list: Array<String> = arrayOf()
        when (page) {
            Page.NEW -> {
                findViewById<ToggleButton>(R.id.btnNews).isChecked = true
                if (Config.listNew.isNotEmpty()) list = Config.listNew
            }
            Page.TOP -> {
                findViewById<ToggleButton>(R.id.btnTop).isChecked = true
                if (Config.listTop.isNotEmpty()) list = Config.listTop
            }
            Page.FAVORITES -> {
                findViewById<ToggleButton>(R.id.btnFavor).isChecked = true
                list = favoriteManager!!.getAll()
            }
            else -> { }
        }
        adapter!!.changeList(list)
        // Assigning the adapter again makes the ViewPager rebuild its pages for the new list.
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        if (firstInit) {
            firstInit = false
        } else {
            // Returns to the remembered position without animation; ViewPager clamps an index past
            // the new list's end to its last item.
            findViewById<ViewPager>(R.id.viewPager).setCurrentItem(lastIndex)
        }
        // The counter, favorite toggle and empty-state views are refreshed only after the new list
        // and position are in place.
        updateCounter()
        updateFavoriteToggle(findViewById<ViewPager>(R.id.viewPager).currentItem)
        updateUiConfiguration()
    }

    /**
     * Ten taps on the favorite prompter show a toast with one "IMG: <address> download: <value>"
     * line per Config.serverStats entry, then the count resets to 10.
     */
    private var favoritePrompterClickCount = 10
    private fun onFavoritePrompterClick() {
        favoritePrompterClickCount--
        if (favoritePrompterClickCount <= 0) {
            Toast.makeText(
                    this,
                    Config.serverStats.joinToString("\n") { "IMG: ${it.first.address} download: ${it.second}" },
                    Toast.LENGTH_LONG
            ).show()
            favoritePrompterClickCount = 10
        }
    }

    /**
     * Ads load before the action buttons are inflated, and both follow the current Config flags.
     */
    override fun updateChanges() {
        setupAds()
        setupActionButtons()
    }

    /**
     * Reads the id at the pager's current position through the adapter, so it throws if the
     * adapter is still null.
     */
    val currentId: String
        get() {
            val pager = findViewById<ViewPager>(R.id.viewPager)
            val currentItem = pager.currentItem
            return adapter!!.getId(currentItem)
        }

    fun updateFavoriteToggle(position: Int) {
        val imgId = adapter!!.getId(position)
        val isFavorite = favoriteManager!!.isFavorite(imgId)
        // isChecked fires the toggle's listener synchronously, so the flag is raised only for that
        // call and then lowered again.
        isReconfiguring = true
        tglFavorite.isChecked = isFavorite
        isReconfiguring = false
    }

    /**
     * An empty favorites list swaps the pager chrome for the "no favorites" layout and hides the
     * action container; both branches end by refreshing the arrows.
     */
    private fun updateUiConfiguration() {
        if (page == Page.FAVORITES && adapter!!.count == 0) {
            findViewById<LinearLayout>(R.id.layoutNoFavorites).show()
            findViewById<ImageView>(R.id.ivHourglass).hide()
            findViewById<FrameLayout>(R.id.actionContainer).hide()
            refreshGuideArrows()
        } else {
            findViewById<LinearLayout>(R.id.layoutNoFavorites).hide()
            findViewById<ImageView>(R.id.ivHourglass).show()
            findViewById<FrameLayout>(R.id.actionContainer).show()
            refreshGuideArrows()
        }
    }
    
    /**
     * Fades the back arrow out on position 0 and the next arrow out on the last position. With 5
     * items, position 4 hides only next; with 1 item, both hide. An empty favorites list hides
     * both at once.
     */
    fun refreshGuideArrows(
            position: Int = findViewById<ViewPager>(R.id.viewPager).currentItem
    ) {
        if (page == Page.FAVORITES && adapter!!.count == 0) {
            findViewById<ImageView>(R.id.ivGuideBack).animate().alpha(0f).withEndAction { findViewById<ImageView>(R.id.ivGuideBack).hide() }.start()
            findViewById<ImageView>(R.id.ivGuideNext).animate().alpha(0f).withEndAction { findViewById<ImageView>(R.id.ivGuideNext).hide() }.start()
            return
        }

        if (position != 0) {
            findViewById<ImageView>(R.id.ivGuideBack).animate().alpha(1f).withStartAction { findViewById<ImageView>(R.id.ivGuideBack).show() }.start()
        } else {
            findViewById<ImageView>(R.id.ivGuideBack).animate().alpha(0f).withEndAction { findViewById<ImageView>(R.id.ivGuideBack).hide() }.start()
        }
        if (position != adapter!!.count - 1) {
            findViewById<ImageView>(R.id.ivGuideNext).animate().alpha(1f).withStartAction { findViewById<ImageView>(R.id.ivGuideNext).show() }.start()
        } else {
            findViewById<ImageView>(R.id.ivGuideNext).animate().alpha(0f).withEndAction { findViewById<ImageView>(R.id.ivGuideNext).hide() }.start()
        }
    }

    /**
     * The bottom banner loads and shows only when enabled. The top banner is only loaded here, and
     * toggleActions decides its visibility.
     */
    private fun setupAds() {
        if (Config.enableAdsOnBottom) {
            findViewById<AdView>(R.id.adViewBottom).loadAd(Utils.createAdRequest(this))
            findViewById<AdView>(R.id.adViewBottom).visibility = if (Config.enableAdsOnBottom) View.VISIBLE else View.INVISIBLE
            findViewById<FrameLayout>(R.id.adViewHolderBottom).visibility = if (!Config.enableAdsOnBottom) View.INVISIBLE else View.VISIBLE
        }
        if (Config.enableAdsOnTopOfActions) {
            findViewById<AdView>(R.id.adViewTop).loadAd(Utils.createAdRequest(this))
        }
    }

    /**
     * The layout is chosen by SDK level and enableDownloadButton: all buttons on N and later with
     * downloads, no download button on N and later without, no lock-screen button below N. Below
     * LOLLIPOP the set-wallpaper button is also hidden, and the last case has neither download nor
     * lock screen. Each branch rebinds the fields to the new views.
     */
    private fun setupActionButtons() {
        findViewById<FrameLayout>(R.id.actionsButtonContainer).removeAllViews()
        var btnClose: ImageButton?
        var btnShare: ImageButton?
        var btnMore: ImageButton?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Config.enableDownloadButton) {
            val rootView = layoutInflater.inflate(R.layout.action_buttons_layout_all, findViewById(R.id.actionsButtonContainer), true)
            btnClose = rootView.findViewById<ImageButton>(R.id.btnClose)
            ivWallpaperSetComplete = rootView.findViewById<ImageView>(R.id.ivWallpaperSet)
            btnSetWallpaper = rootView.findViewById(R.id.btnSetWallpaper)
            tglFavorite = rootView.findViewById(R.id.tglFavorite)
            btnShare = rootView.findViewById<ImageButton>(R.id.btnShare)
            btnMore = rootView.findViewById<ImageButton>(R.id.btnMore)
            ibDownload = rootView.findViewById(R.id.btnDownload)
            ivDownloadComplete = rootView.findViewById(R.id.ivDownloadComplete)
            ibSetLockScreen = rootView.findViewById(R.id.btnLockScreen)
            ivLockscreenSetComplete = rootView.findViewById<ImageView>(R.id.ivLockscreenSet)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Config.enableDownloadButton) {
            val rootView = layoutInflater.inflate(R.layout.action_buttons_layout_no_download, findViewById(R.id.actionsButtonContainer), true)
            btnClose = rootView.findViewById<ImageButton>(R.id.btnClose)
            ivWallpaperSetComplete = rootView.findViewById<ImageView>(R.id.ivWallpaperSet)
            btnSetWallpaper = rootView.findViewById(R.id.btnSetWallpaper)
            tglFavorite = rootView.findViewById(R.id.tglFavorite)
            btnShare = rootView.findViewById<ImageButton>(R.id.btnShare)
            ibSetLockScreen = rootView.findViewById(R.id.btnLockScreen)
            ivLockscreenSetComplete = rootView.findViewById<ImageView>(R.id.ivLockscreenSet)
            btnMore = rootView.findViewById<ImageButton>(R.id.btnMore)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Config.enableDownloadButton) {
            val rootView = layoutInflater.inflate(R.layout.action_buttons_layout_no_lock, findViewById(R.id.actionsButtonContainer), true)
            btnClose = rootView.findViewById<ImageButton>(R.id.btnClose)
            ivWallpaperSetComplete = rootView.findViewById<ImageView>(R.id.ivWallpaperSet)
            rootView.findViewById<View>(R.id.btnSetWallpaper).visibility = View.INVISIBLE
            tglFavorite = rootView.findViewById(R.id.tglFavorite)
            btnShare = rootView.findViewById<ImageButton>(R.id.btnShare)
            btnMore = rootView.findViewById<ImageButton>(R.id.btnMore)
            ibDownload = rootView.findViewById(R.id.btnDownload)
            ivDownloadComplete = rootView.findViewById(R.id.ivDownloadComplete)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Config.enableDownloadButton) {
            val rootView = layoutInflater.inflate(R.layout.action_buttons_layout_no_lock, findViewById(R.id.actionsButtonContainer), true)
            btnClose = rootView.findViewById<ImageButton>(R.id.btnClose)
            ivWallpaperSetComplete = rootView.findViewById<ImageView>(R.id.ivWallpaperSet)
            btnSetWallpaper = rootView.findViewById(R.id.btnSetWallpaper)
            tglFavorite = rootView.findViewById(R.id.tglFavorite)
            btnShare = rootView.findViewById<ImageButton>(R.id.btnShare)
            btnMore = rootView.findViewById<ImageButton>(R.id.btnMore)
            ibDownload = rootView.findViewById(R.id.btnDownload)
            ivDownloadComplete = rootView.findViewById(R.id.ivDownloadComplete)
        } else {
            val rootView = layoutInflater.inflate(R.layout.action_buttons_layout_no_download_no_lock, findViewById(R.id.actionsButtonContainer), true)
            btnClose = rootView.findViewById<ImageButton>(R.id.btnClose)
            ivWallpaperSetComplete = rootView.findViewById<ImageView>(R.id.ivWallpaperSet)
            btnSetWallpaper = rootView.findViewById(R.id.btnSetWallpaper)
            tglFavorite = rootView.findViewById(R.id.tglFavorite)
            btnShare = rootView.findViewById<ImageButton>(R.id.btnShare)
            btnMore = rootView.findViewById<ImageButton>(R.id.btnMore)
        }
        // Syncs the newly inflated favorite toggle with the current image before its change
        // listener is attached below.
        updateFavoriteToggle(findViewById<ViewPager>(R.id.viewPager).currentItem)

        // A button is added and wired only when its field is non-null, so the list order becomes
        // set wallpaper, lock screen, download, more, share, favorite, close.
        actionButtonsList.clear()
        if (btnSetWallpaper != null) {
            actionButtonsList.add(btnSetWallpaper!!)
            btnSetWallpaper!!.setOnClickListener {
                onSetInstantWallpaperClicked(it)
            }
        }
        if (ibSetLockScreen != null) {
            actionButtonsList.add(ibSetLockScreen!!)
            ibSetLockScreen!!.setOnClickListener {
                onLockScreenClick(it)
            }
        }
        if (ibDownload != null) {
            actionButtonsList.add(ibDownload!!)
            ibDownload!!.setOnClickListener {
                onDownloadClick()
            }
        }
        // Every action layout must contain btnMore, btnShare and btnClose, because these !!
        // assertions throw on null.
        actionButtonsList.add(btnMore!!)
        btnMore.setOnClickListener {
            setWallpaperAs()
        }
        actionButtonsList.add(btnShare!!)
        btnShare.setOnClickListener {
            onShareClick()
        }
        actionButtonsList.add(tglFavorite)
        tglFavorite.setOnCheckedChangeListener { compoundButton, isChecked ->
            onFavoriteCheckChanged(compoundButton, isChecked)
        }
        actionButtonsList.add(btnClose!!)
        btnClose.setOnClickListener {
            toggleActions(false)
        }
    }

    /**
     * A frequency of 0 turns the interstitial off and also avoids a modulo by zero; with 3 the ad
     * shows when the counter reaches 3, 6, 9 and so on.
     */
    private fun tryToShowFullScreenAdWhileSwappingPages() {
        if (Config.fullAdFrequency != 0 && previewCounter % Config.fullAdFrequency == 0) {
            showAd(true)
        }
    }

    /**
     * Moves the pager to the given position; ViewPager clamps values outside 0..count-1.
     */
    fun onIndexChanged(index: Int) {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.currentItem = index
    }

    /**
     * Checked in order: an open action panel is closed first, and a favorites page falls back to
     * the new list. Next comes the rate dialog while exitDialogCounter is below 2, each showing
     * adding one, then the reused exit dialog when messages are loaded. Only after all that is the
     * default back action taken.
     */
    override fun onBackPressed() {
        if (findViewById<ImageButton>(R.id.ibShowActions).visibility != View.VISIBLE) {
            toggleActions(false)
        } else if (page === Page.FAVORITES) {
            page = Page.NEW
            setupViewPager()
        } else if (Config.showExitDialog && shouldShowRateDialog()) {
            val fragment = RateAppDialog()
            fragment.show(supportFragmentManager, "rateAppDialog")
            Preferences.exitDialogCounter = Preferences.exitDialogCounter + 1
        } else if (Config.showExitDialog && exitMessages != null) {
            val exitMessages = exitMessages
            if (exitMessages != null) {
                if (exitDialog == null) {
                    exitDialog = ExitDialog()
                }
                exitDialog!!.exitMessages = exitMessages
                exitDialog!!.show(supportFragmentManager, "exitDialog")
                // The next set of exit messages is requested right after the dialog is shown with
                // the current set.
                loadExitMessages()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Unchecking toggleMenu at the end fires its listener, which fades the page buttons out.
     */
    private fun onToggleMenu(value: Int) {
        page = Page.getPageFromNumber(value)
        replaceFragment()
        val toggleMenu = findViewById<ToggleButton>(R.id.toggleMenu)
        toggleMenu.isChecked = false
    }

    /**
     * Makes the three page toggles act like a radio group. Setting isChecked inside re-enters this
     * listener, so avoidRecursions stops those nested calls. Unchecking the checked button checks
     * it again, and checking one unchecks the single other button that was checked.
     */
    private val toggleListener = object : CompoundButton.OnCheckedChangeListener {
        var avoidRecursions = false
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (avoidRecursions) return

            avoidRecursions = true
            if (!isChecked) {
                buttonView.isChecked = true
                avoidRecursions = false
                return
            }
            for (otherButton in toggleButtonList) {
                if (buttonView === otherButton) continue
                if (otherButton.isChecked) {
                    otherButton.isChecked = false
                    toggleActions(false)
                    break
                }
            }
            avoidRecursions = false
        }
    }

    /**
     * While offline the action is stored in lastNetworkCall so it can be retried, and the failure
     * dialog is shown after 100 ms from lifecycleScope, which is cancelled if the activity is
     * destroyed first.
     */
    private fun onShowActions() {
        if (!networkHandler.isConnected) {
            lastNetworkCall = {
                onShowActions()
            }
            lifecycleScope.launch {
                delay(100)
                showFailedTaskDialog()
            }
            return
        }

        toggleActions(true)
        findViewById<ToggleButton>(R.id.toggleMenu).isChecked = false
        if (Config.enableFullscreenAdOnSet) {
            showAd()
        }
    }

    /**
     * The top banner shows only while the panel is open and top ads are enabled. Opening hides the
     * show-actions button at once and cancels its pending fades. Closing fades it back in after (n
     * + 2) * 50 ms, so 450 ms for 7 buttons.
     */
    fun toggleActions(showActions: Boolean) {
        if (showActions && Config.enableAdsOnTopOfActions) {
            findViewById<AdView>(R.id.adViewTop).visibility = View.VISIBLE
        } else {
            findViewById<AdView>(R.id.adViewTop).visibility = View.INVISIBLE
        }

        if (showActions) {
            findViewById<ImageButton>(R.id.ibShowActions).animate().setListener(null)
            findViewById<ImageButton>(R.id.ibShowActions).animate().cancel()
            findViewById<ImageButton>(R.id.ibShowActions).clearAnimation()
            findViewById<ImageButton>(R.id.ibShowActions).visibility = View.INVISIBLE
        } else {
            animateViewVisibility(findViewById(R.id.ibShowActions), View.VISIBLE, ((actionButtonsList.size + 2) * 50).toLong())
        }
        // animateViewVisibility uses the delay only when fading in. On close, the container and
        // buttons all begin fading at once, and the container ends GONE rather than INVISIBLE.
        animateViewVisibility(findViewById(R.id.actionsButtonContainer), if (showActions) View.VISIBLE else View.GONE, if (showActions) 0 else ((actionButtonsList.size + 1) * 50).toLong())
        var delay: Long = 0
        for (button in actionButtonsList) {
            animateViewVisibility(button, if (showActions) View.VISIBLE else View.INVISIBLE, delay)
            delay += 50
        }
    }

    // "przed" in the ad config shows the ad before the task, "po" after it completes
    private fun onShareClick() {
        // Without storage permission the share waits for onRequestPermissionsResult, which calls
        // this method again once the permission is granted.
        if (!haveStoragePermission()) {
            requestPermissionsFor(REQUEST_WRITE_FILE_TO_SHARE)
        } else {
            val task: Runnable = ShareRunnable(this)
            if (Config.fullAdAfterShare.contains("przed") && AdBlockerStack.consume()) {
                showAd(task)
            } else {
                task.run()
            }
        }
    }

    private fun onDownloadClick() {
        if (!haveStoragePermission()) {
            requestPermissionsFor(REQUEST_SAVE_WALLPAPER)
        } else {
            // consume() is called before the config check here, so it runs whether or not the
            // download config contains "przed".
            val consume = AdBlockerStack.consume()
            val task: Runnable = DownloadRunnable(this)
            if (consume && Config.fullAdAfterDownload.contains("przed")) {
                showAd(task)
            } else {
                task.run()
            }
        }
    }

    private fun setWallpaperAs() {
        if (!haveStoragePermission()) {
            requestPermissionsFor(REQUEST_SET_WALLPAPER_AS)
        } else {
            val consume = AdBlockerStack.consume()
            val task: Runnable = SetWallpaperRunnable(this)
            if (consume && Config.fullAdAfterMore.contains("przed")) {
                showAd(task)
            } else {
                task.run()
            }
        }
    }

    /**
     * From Android N the lock-screen task runs and receives whether an ad token was consumed;
     * earlier versions fall back to the generic set-as flow.
     */
    private fun onLockScreenClick(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val consume = AdBlockerStack.consume()
            val task: Runnable = LockScreenTask(this, consume)
            if (consume && Config.fullAdAfterSettingWallpaper.contains("przed")) {
                showAd(task)
            } else {
                task.run()
            }
        } else {
            setWallpaperAs()
        }
    }

    /**
     * Unlike the share, download and set-as actions, this path does not check storage permission
     * first.
     */
    private fun onSetInstantWallpaperClicked(view: View) {
        val consume = AdBlockerStack.consume()
        val task: Runnable = InstantWallpaperTask(this, consume)
        if (consume && Config.fullAdAfterSettingWallpaper.contains("przed")) {
            showAd(task)
        } else {
            task.run()
        }
    }

    /**
     * Scales to the real screen height and keeps the aspect ratio. A 1080x1920 bitmap on a 2340 px
     * screen gives a ratio of 0.8205 and a width of 1316, so the result is 1316x2340; filtering is
     * off.
     */
    internal fun resizeImageForImageView(inputBitmap: Bitmap): Bitmap {
        val displayMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }
        val screenHeight = displayMetrics.heightPixels
        val imageHeight = inputBitmap.height
        val imageWidth = inputBitmap.width
        val heightRatio = imageHeight.toDouble() / screenHeight.toDouble()
        val scaledWidth = (imageWidth.toDouble() / heightRatio).toInt()

        return Bitmap.createScaledBitmap(inputBitmap, scaledWidth, screenHeight, false)
    }

    /**
     * After a 300 ms delay, fades the given button out and the completion image in over 1000 ms
     * with deceleration, with start and end actions on both views.
     */
    internal fun animateActionComplete(view: View, viewToShow: ImageView) {
        view.animate().alpha(0f).setStartDelay(300).setDuration(1000).setInterpolator(DecelerateInterpolator()).withEndAction(ViewFadeOutEnd(view)).start()
        viewToShow.animate().alpha(1f).setStartDelay(300).setDuration(1000).setInterpolator(DecelerateInterpolator()).withStartAction(ImageFadeInStart(viewToShow)).withEndAction(ImageFadeInEnd(viewToShow)).start()
    }

    /**
     * lifecycleScope runs on the immediate main dispatcher, so currentId is read for the responder
     * before any suspension. The local favorite set changes at once without waiting for that call,
     * and on the favorites page the pager is rebuilt so an unliked image disappears.
     */
    private fun onFavoriteCheckChanged(compoundButton: CompoundButton, check: Boolean) {
        if (isReconfiguring) return
        lifecycleScope.launch {
            responder.onLikeClicked(currentId, check)
        }
        if (check) favoriteManager!!.add(currentId) else favoriteManager!!.remove(currentId)
        if (page === Page.FAVORITES) {
            setupViewPager()
        }
    }

    /**
     * Fades the page buttons in 100 ms apart and skips the favorites button while there are no
     * favorites, so with none the news and top buttons appear at 0 and 100 ms.
     */
    private fun showMenu() {
        toggleActions(false)
        var delay = 0
        for (button in toggleButtonList) {
            if (favoriteManager?.getAll()?.isEmpty() == true && button.id == R.id.btnFavor) continue
            animateViewVisibility(button, View.VISIBLE, delay.toLong())
            delay += 100
        }
    }

    /**
     * The delays passed here have no effect, because animateViewVisibility starts fade-outs with
     * no delay.
     */
    private fun hideMenu() {
        var delay = 0
        for (button in toggleButtonList) {
            animateViewVisibility(button, View.INVISIBLE, delay.toLong())
            delay += 100
        }
    }

    /**
     * Rebuilds the pager for the current page and refreshes the counter.
     */
    private fun replaceFragment() {
        setupViewPager()
        updateCounter()
    }

    /**
     * Shows a 1-based "current/total" such as "3/10" for position 2 of 10, and "0/0" for an empty
     * list while online. While offline with no items the counter is blank.
     */
    private fun updateCounter() {
        if (networkHandler.isConnected || adapter!!.count != 0) {
            val string = String.format(Locale.getDefault(), "%d/%d", if (adapter!!.count == 0) 0 else findViewById<ViewPager>(R.id.viewPager).currentItem + 1, adapter!!.count)
            findViewById<TextView>(R.id.tvPageCounter).text = string
        } else {
            findViewById<TextView>(R.id.tvPageCounter).text = ""
        }
    }

    /**
     * Pending transactions run first so a dialog still being added is found and removed before a
     * new one is shown; the transaction goes on the back stack with the 1-based position and the
     * total.
     */
    private fun onPageCounterClick(view: View) {
        supportFragmentManager.executePendingTransactions()
        val ft = supportFragmentManager.beginTransaction()
        val prevFragment = supportFragmentManager.findFragmentByTag("index_change_dialog")
        if (prevFragment != null) {
            ft.remove(prevFragment)
        }
        ft.addToBackStack(null)
        val indexChangeDialog = LabelDialogFragment.newInstance(findViewById<ViewPager>(R.id.viewPager).currentItem + 1, adapter!!.count)

        indexChangeDialog.show(ft, "index_change_dialog")
    }

    /**
     * The notification opens the file in an image viewer, with URI grants given to each viewer on
     * N and later. On Android 8 and later the channel id must match a registered channel for it to
     * appear.
     */
    internal fun notifyWallpaperDownloaded(fileUri: Uri?) {
        val downloadedNotificationIntent = Intent()
        downloadedNotificationIntent.action = Intent.ACTION_VIEW
        downloadedNotificationIntent.setDataAndType(fileUri, "image/*")
        downloadedNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        downloadedNotificationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            for (info in packageManager.queryIntentActivities(downloadedNotificationIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(info.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, downloadedNotificationIntent, 0)
        val mBuilder = NotificationCompat.Builder(this, "wallpaperDownloadedChannel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_image_downloaded_show_image))
                .setContentIntent(pendingIntent)
        // The small and large icons are set only from LOLLIPOP on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.ic_download)
                    .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
        }
        val notification = mBuilder.build()
        // AUTO_CANCEL removes the notification when the user taps it.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The pager position is the notification id, so a later download at the same position
        // replaces that notification.
        notificationManager.notify(findViewById<ViewPager>(R.id.viewPager).currentItem, notification)
    }

    /**
     * Only the first result is checked. On grant the original action runs again and now passes its
     * permission check. On denial a toast appears if a rationale may be shown; otherwise, for
     * example after "don't ask again", the app settings screen opens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_WRITE_FILE_TO_SHARE -> {
                    onShareClick()
                }
                REQUEST_SAVE_WALLPAPER -> {
                    onDownloadClick()
                }
                REQUEST_SET_WALLPAPER_AS -> {
                    setWallpaperAs()
                }
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                Toast.makeText(this, "Can not proceed without this permission", Toast.LENGTH_LONG).show()
            } else {
                goToSettings()
            }
        }
    }

    private fun goToSettings() {
        // Opens this app's system details page in a new task so the user can grant the permission
        // by hand.
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        myAppSettings.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(myAppSettings)
    }

    override fun onStop() {
        super.onStop()
        // Clears the first-run flag the first time the activity stops.
        if (Preferences.firstTime) {
            Preferences.firstTime = false
        }
    }

    override fun showMessage(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    override fun showMessage(@StringRes message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * page and lastIndex are restored here, and setupViewPager reads them when the config is
     * applied.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        page = Page.getPageFromNumber(savedInstanceState.getInt(PAGE_ID, 0))
        lastIndex = savedInstanceState.getInt(PAGE_INDEX, 0)
    }

    /**
     * The values are written before super so they are part of the bundle the system keeps.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(PAGE_ID, page.page)
        outState.putInt(PAGE_INDEX, findViewById<ViewPager>(R.id.viewPager).currentItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * True while the rate dialog has been shown fewer than two times, since onBackPressed adds one
     * on each showing.
     */
    private fun shouldShowRateDialog(): Boolean {
        return Preferences.exitDialogCounter < 2
    }

    /**
     * The request codes are kept distinct so that onRequestPermissionsResult and the chooser
     * results can tell the actions apart.
     */
    companion object {
        const val REQUEST_SHARE = 100
        const val REQUEST_WRITE_FILE_TO_SHARE = 101
        private const val NOTIFICATION_ID = 100
        const val PAGE_ID = "page_id"
        const val PAGE_INDEX = "page_index"
        const val REQUEST_DOWNLOAD_WALLPAPER = 200
        const val REQUEST_SET_WALLPAPER_AS = 300
        private const val REQUEST_SAVE_WALLPAPER = 400
        /**
         * Cancels any running fade and drops its listener first, so callbacks from an earlier fade
         * cannot act on the view after this one starts. VISIBLE fades to full opacity over 500 ms
         * after the delay; any other value fades out at once and passes that value to
         * FadeOutListener.
         */
        fun animateViewVisibility(view: View, visibility: Int, delay: Long) {
            view.animate().cancel()
            view.animate().setListener(null)
            view.clearAnimation()

            if (visibility == View.VISIBLE) {
                view.animate().setListener(FadeInListener(view)).alpha(1f).setDuration(500).setStartDelay(delay).start()
            } else {
                view.animate().setStartDelay(0).alpha(0f).setDuration(500).setListener(FadeOutListener(view, visibility)).start()
            }
        }
    }
}
