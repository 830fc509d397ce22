/*
 * Base activity that loads remote configuration at startup and manages interstitial ads, exit
 * messages, connectivity retries and storage permissions for its subclasses. In onCreate it
 * measures the screen, registers observers, builds the no-internet dialog, prepares an ad and exit
 * messages, then sends the initial request. A successful response is copied into Config, may
 * redirect to another app, and then triggers the abstract onConfigLoaded and updateChanges hooks.
 * A failure shows a dialog that retries through lastNetworkCall, either from its button or once
 * connectivity returns. Ad display is limited by a global cooldown taken from Config.
 */
package com.eltevel

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.ServerError
import com.eltevel.core.extensions.show
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.core.platform.UserPreferences
import com.eltevel.dialogs.ExitDialog
import com.eltevel.features.download.DownloadViewModel
import com.eltevel.features.ping.FastestServerViewModel
import com.eltevel.features.serverdata.ServerDataViewModel
import com.eltevel.models.ExitMessage
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import java.util.Arrays
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Request code given to startIntentSenderForResult and checked again in onActivityResult; the two
 * uses must stay equal or the pending download is never resumed.
 */
private const val DOWNLOAD_PERMISSION_REQUEST = 4147

abstract class BackendActivity : AppCompatActivity() {

    /**
     * Built by createNoInternetAlertDialog in onCreate before sendInitRequest, so it exists before
     * the failure observer can show it.
     */
    private lateinit var noInternetConnectionAlertDialog: AlertDialog
    /**
     * Filled in onCreate before the initial request, which sends these screen metrics.
     */
    private val displayMetrics = DisplayMetrics()
    /**
     * Stays null until the exit-messages request succeeds, and remains null if that request fails.
     */
    internal var exitMessages: Array<ExitMessage>? = null
    /**
     * Starting at 0 means the first ad of the session always passes the cooldown in
     * isAdAllowedToShow.
     */
    private var lastTimeFullAdShown = 0L
    protected var exitDialog: ExitDialog? = null

    /**
     * The request to repeat on retry: the Try again button and the connectivity polling both
     * invoke it, so it must be assigned first, which sendInitRequest does during onCreate.
     */
    internal lateinit var lastNetworkCall: () -> Unit

    protected val networkHandler: NetworkHandler by inject()
    private val userPreferences: UserPreferences by inject()
    internal val responder: Responder by inject()
    private val serverDataViewModel: ServerDataViewModel by viewModel()
    internal val fastestServerViewModel: FastestServerViewModel by viewModel()
    internal val downloadViewModel: DownloadViewModel by viewModel()

    companion object {
        init {
            // Runs once, when the companion is first initialized, not once per activity instance.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
        // Requested together by requestPermissionsFor.
        private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        internal val filter = IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate")
        // Runs before loadExitMessages, which reads enterCount into the exit-messages URL.
        userPreferences.increaseEnterCount()

        window.decorView.apply {
            // Lay out content behind the system bars
            val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            this.systemUiVisibility = uiOptions

            // Let the window extend beyond the screen limits
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
            }
        }

        //Get sizes of phone's screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            // getRealMetrics reports the full display size, including areas taken by system bars,
            // matching the fullscreen layout set above.
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        else
            windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Config.setData runs first because the block check, onConfigLoaded and the delayed
        // updateChanges all read values from Config.
        serverDataViewModel.initialResponse.observe(this, Observer {
            it?.let {
                Config.setData(it)

                // Block app from user
                if (Config.blockAndRedirectPackageName.isNotEmpty())
                    blockAndRedirectApp()

                onConfigLoaded()

                // Runs updateChanges 100 ms after onConfigLoaded on the thread that created the
                // Handler, here the main thread.
                Handler().postDelayed( {
                    updateChanges()
                }, 100)

                // Look for the fastest download server
                if (!it.servers.isNullOrEmpty())
                    fastestServerViewModel.findFastestServer(it.servers)
            }
        })

        serverDataViewModel.failure.observe(this, Observer {
            Timber.d(it.reason)
            Toast.makeText(this, "Failed to fetch data from the server", Toast.LENGTH_SHORT).show()
            // The toast is shown even while finishing, but the dialog is not, so it is never
            // attached to an activity that is being torn down.
            if (isFinishing) return@Observer

            // Display dialog to try again
            showFailedTaskDialog()
        })

        fastestServerViewModel.fastestServer.observe(this, Observer {
            Timber.d("Fastest server: $it")
        })

        // When the download view model emits an IntentSender, its system prompt is launched; the
        // answer returns to onActivityResult under DOWNLOAD_PERMISSION_REQUEST.
        downloadViewModel.permissionNeededForDelete.observe(this, Observer {
            it?.let {
                startIntentSenderForResult(it, DOWNLOAD_PERMISSION_REQUEST, null, 0, 0, 0, null)
            }
        })

        createNoInternetAlertDialog()

        initFullScreenAd()
        loadExitMessages()
        sendInitRequest()
    }

    /**
     * Storing the request in lastNetworkCall before running it lets the dialog and the polling
     * repeat the same call later.
     */
    protected fun sendInitRequest() {
        lastNetworkCall = {
            serverDataViewModel.initialRequest(displayMetrics)
        }

        lastNetworkCall.invoke()
    }

    abstract fun showMessage(text: String)
    abstract fun showMessage(resId: Int)
    abstract fun onConfigLoaded()
    protected abstract fun updateChanges()

    protected fun showFailedTaskDialog() {
        noInternetConnectionAlertDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an approved result with the same request code passed to startIntentSenderForResult
        // continues the pending download; a cancelled prompt leaves it untouched.
        if (resultCode == RESULT_OK && requestCode == DOWNLOAD_PERMISSION_REQUEST) {
            downloadViewModel.downloadPendingImage()
        }
    }

    private fun createNoInternetAlertDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(R.string.no_internet_connection)
        // Back presses and outside taps do not close it; only a button or the connectivity polling
        // does.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(R.string.turn_on_wifi) { dialog, which ->
            Intent(Settings.ACTION_WIFI_SETTINGS).also { startActivity(it) }
        }
        dialogBuilder.setNeutralButton(R.string.try_again) { dialog, which -> lastNetworkCall() }
        noInternetConnectionAlertDialog = dialogBuilder.create()
        // Connectivity polling starts each time the dialog is shown.
        noInternetConnectionAlertDialog.setOnShowListener { lifecycleScope.launch { setTimerForInternetConnection() } }
    }

    /**
     * Checks once per second by calling itself until connected; lifecycleScope cancels the loop
     * when the activity is destroyed.
     */
    internal suspend fun setTimerForInternetConnection() {
        delay(1000)

        if (networkHandler.isConnected)
            // dismiss returns Unit, so the apply block simply runs lastNetworkCall after the
            // dialog closes.
            noInternetConnectionAlertDialog.dismiss().apply { lastNetworkCall() }
        else
            setTimerForInternetConnection()
    }

    /**
     * Fills the placeholders of the URL template with the app id, the default locale's country
     * code (for example US), the enter count and the device ANDROID_ID.
     */
    protected fun loadExitMessages() {
        val exitMessagesUrl = getString(R.string.polecane_wyjdz)
            .replace("[ID_APP]", resources.getString(R.string.id_app))
            .replace("[LANG]", Locale.getDefault().country)
            .replace("[LICZNIK]", userPreferences.enterCount.toString())
            .replace("[GID]", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))

        Log.d("loadExitMessages", exitMessagesUrl)

        // On success the JSON array is parsed into exitMessages; on failure four Volley error
        // types are logged, any other error is ignored, and exitMessages is left unchanged.
        MyRequestQueue.getInstance(applicationContext).sendBasicArrayRequest(exitMessagesUrl, Response.Listener { response ->
            Log.d("ExitMessagesJSON", response.toString())
            exitMessages = Gson().fromJson(response.toString(), Array<ExitMessage>::class.java)
            Log.d("ExitMessages", Arrays.toString(exitMessages))
        }, Response.ErrorListener { exception ->
            when (exception) {
                is AuthFailureError       -> Log.d("loadExitMessages", "AuthFailureError: ${exception.networkResponse}")
                is ServerError            -> Log.d("loadExitMessages", "ServerError: ${exception.networkResponse}")
                is NetworkError           -> Log.d("loadExitMessages", "NetworkError: ${exception.networkResponse}")
                is ParseError             -> Log.d("loadExitMessages", "ParseError: ${exception.networkResponse}")
            }
        })
    }

    private var interstitialAd: InterstitialAd? = null
    /**
     * Callback to run once, after the next interstitial closes; set by showAd(Runnable).
     */
    internal var onAdClosedOneShot: Runnable? = null

    internal fun initFullScreenAd() {
        // Created once per activity; loadAd and showAd dereference it and rely on this having run
        // in onCreate.
        interstitialAd = InterstitialAd(this).apply { adUnitId = getString(R.string.id_ad_fullscreen) }
        interstitialAd!!.adListener = object : AdListener() {

            override fun onAdClosed() {
                Log.i("Ads", "onAdClosed")
                // Loads the next interstitial right away, so a later showAd can find one ready.
                loadAd()
                // The one-shot is cleared after running, so a later close does not run it again.
                onAdClosedOneShot?.also {
                    it.run()
                    onAdClosedOneShot = null
                }
            }
            override fun onAdLoaded()                   { Log.i("Ads", "onAdLoaded") }
            override fun onAdOpened()                   {
                lifecycleScope.launch (Dispatchers.Main) {
                    // Hides the loading screen that introduceFullscreenAd showed before the ad
                    // opened.
                    findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).visibility = View.GONE
                }
                Log.i("Ads", "onAdOpened")
            }
            override fun onAdLeftApplication()          { Log.i("Ads", "onAdLeftApplication") }
            override fun onAdFailedToLoad(errorCode: Int) { Log.i("Ads", "onAdFailedToLoad") }
        }
        loadAd()
    }

    fun loadAd() = interstitialAd!!.loadAd(Utils.createAdRequest(this))
    fun showAd() = showAd(false)
    /**
     * Does nothing when the cooldown has not passed or no ad is loaded; otherwise shows the ad,
     * after a loading screen when an introduction is requested and fullAdPreLoadTime is above 0.
     */
    fun showAd(requiresIntroduction: Boolean = false) {

        if (!isAdAllowedToShow()) {
            Timber.i("Could not show fullscreen ad because the previous one was shown less than ${Config.fullAdGlobalLimiterSeconds}sec ago")
            return
        }

        interstitialAd?.also {
            if (it.isLoaded) {
                if (requiresIntroduction && Config.fullAdPreLoadTime > 0)
                    lifecycleScope.launch (Dispatchers.Main) { introduceFullscreenAd() }
                else
                    it.show()

                // Recorded when the show starts; on the introduction path this is before the ad
                // actually appears.
                lastTimeFullAdShown = System.currentTimeMillis()
            }
        }
    }

    /**
     * Keeps the preload container visible for fullAdPreLoadTime ms (2000 by default) before
     * showing the ad; onAdOpened hides the container again.
     */
    internal suspend fun introduceFullscreenAd() {
        // Show ad loading screen
        findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).show()

        // Keep the loading screen up for the configured preload time
        delay(Config.fullAdPreLoadTime)

        lifecycleScope.launch (Dispatchers.Main) { interstitialAd?.show() }
    }

    /**
     * Ensures the callback runs exactly once: immediately when the cooldown blocks or no ad is
     * loaded, otherwise from onAdClosed after the introduced ad closes.
     */
    fun showAd(onAdClosedOneShot: Runnable) {
        if (!isAdAllowedToShow()) { onAdClosedOneShot.run(); return }
        interstitialAd?.also { if (it.isLoaded) { this.onAdClosedOneShot = onAdClosedOneShot; showAd(true); return } }
        onAdClosedOneShot.run()
    }

    /**
     * With a limit of 30 seconds (30000 ms), a call 20000 ms after the last ad returns false, and
     * one 31000 ms after returns true; exactly 30000 ms still returns false.
     */
    private fun isAdAllowedToShow(): Boolean =
        (System.currentTimeMillis() - lastTimeFullAdShown) > (Config.fullAdGlobalLimiterSeconds * 1000)

    /**
     * Opens the configured package, or its Play Store page when no launch intent exists, then
     * finishes this activity.
     */
    internal fun blockAndRedirectApp() {
        val packageName = Config.blockAndRedirectPackageName

        // If there is no launch intent for the given package, open its Play Store page
        val mainIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_VIEW).also { it.data = Uri.parse("market://details?id=$packageName") }

        // The intent may target another app's task, so it is started in a new task.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainIntent)
        finish()
    }

    protected fun requestPermissionsFor(code: Int) {
        // Prompt the user for storage permissions
        ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_STORAGE,
                code
        )
    }

    /**
     * Checks only READ_EXTERNAL_STORAGE, although requestPermissionsFor asks for both storage
     * permissions.
     */
    protected fun haveStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
