/*
 * Robolectric tests that press each action button on MainActivity and check the outcome against
 * the local test server on port 8089. start grants the given permissions, builds the activity,
 * waits for a filled pager and opens the action panel. The tests then compare saved or shared
 * files with served, and watch topFirst, the head of the server's top list, for reports.
 */
package com.eltevel

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.RecoverableSecurityException
import android.app.RemoteAction
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.graphics.drawable.Icon
import android.net.Uri
import android.provider.MediaStore
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.eltevel.models.InitialResponse
import com.github.lzyzsd.circleprogress.CircleProgress
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActionsTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun resetFileProvider() {
        // FileProvider keeps its roots in a static cache, which outlives each test's app.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Permissions are granted before the activity exists, so the action finds them already held;
     * called with none, the action has to ask for them.
     */
    private fun start(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The close button and a non-empty pager must exist first, so every action has an image to
        // work on.
        idleUntil { activity.findViewById<View>(R.id.btnClose) != null && activity.adapter!!.count > 0 }
        click(R.id.ibShowActions)
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // The condition is always true, so this only gives the click's queued work a chance to
        // run, without waiting for any result.
        idleUntil { true }
    }

    /**
     * Reads the server's live config and returns the digits right after "top":". A config
     * containing "top":"1006 yields 1006, and a missing key fails the test.
     */
    private fun topFirst() = Regex("\"top\":\"(\\d+)").find(URL("http://localhost:8089/config").readText())!!.groupValues[1]
    /**
     * Fetched fresh on each read, so saved and shared files are checked byte for byte against what
     * the server actually sends for 1006.
     */
    private val served get() = URL("http://localhost:8089/img/1006.jpg").readBytes()

    private fun waitForToast(id: Int) = idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(id) }

    private fun chooserTarget(): Intent {
        var chooser: Intent? = null
        // Started activities are taken off the queue until a chooser appears; any earlier starts
        // are consumed on the way.
        idleUntil { chooser = shadowOf(activity).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * Setting the home wallpaper fills only the system slot, leaves the done image visible, and
     * ends with 1006 at the head of the server's top list.
     */
    @Test
    fun setAsHomeWallpaperAndReportIt() {
        start()
        click(R.id.btnSetWallpaper)
        waitForToast(R.string.wallpaper_changed)
        val wallpapers = shadowOf(WallpaperManager.getInstance(activity))
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.ivWallpaperSet).visibility)
        idleUntil { topFirst() == "1006" }
    }

    @Test
    fun setAsLockScreenWallpaper() {
        start()
        click(R.id.btnLockScreen)
        waitForToast(R.string.wallpaper_changed)
        val wallpapers = shadowOf(WallpaperManager.getInstance(activity))
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    /**
     * Downloading with the read permission held saves the served bytes, posts one notification and
     * hides the finished progress bar.
     */
    @Test
    fun downloadSavesTheServedImageNotifiesAndReports() {
        start(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.btnDownload)
        waitForToast(R.string.message_on_download_complete)
        val progress = activity.findViewById<CircleProgress>(R.id.circleProgressBar)
        assertEquals(100, progress.progress)
        assertEquals(View.GONE, progress.visibility)

        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("wallpaperDownloadedChannel", notification.channelId)
        // The notification's tap intent carries the saved image's URI, and the content behind it
        // must equal the served file.
        val image = shadowOf(notification.contentIntent).savedIntent.data!!
        assertArrayEquals(served, activity.contentResolver.openInputStream(image)!!.readBytes())
        idleUntil { topFirst() == "1006" }
    }

    @Test
    fun aMediaStoreSecurityPromptIsAskedAndItsApprovalDownloadsAgain() {
        // The device's media store asks the user once, as for a file another app owns.
        val media = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // Counts insert calls: the first one throws the recoverable exception, and later ones
        // reach the original media provider.
        var inserts = 0
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun insert(uri: Uri, values: ContentValues?): Uri? {
                // Post-increment: the first call sees 0 and throws, and the second sees 1 and
                // inserts for real.
                if (inserts++ > 0) return media.insert(uri, values)
                val app = RuntimeEnvironment.getApplication()
                // This PendingIntent is what the activity has to launch, through its intent
                // sender, to ask the user.
                val allow = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
                throw RecoverableSecurityException(SecurityException(), "Allow?", RemoteAction(Icon.createWithResource(app, R.mipmap.ic_launcher), "Allow", "Allow", allow))
            }
            override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = media.query(uri, p, s, a, o)
            override fun getType(uri: Uri) = media.getType(uri)
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        }.apply { attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = MediaStore.AUTHORITY }) })
        start(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.btnDownload)
        // The refused insert must make the activity ask through an IntentSender with request code
        // 4147.
        idleUntil { shadowOf(activity).lastIntentSenderRequest?.requestCode == 4147 }
        // Answering that same code with RESULT_OK must start the download again.
        shadowOf(activity).callOnActivityResult(4147, Activity.RESULT_OK, null)
        waitForToast(R.string.message_on_download_complete)
        assertEquals(2, inserts)
    }

    /**
     * The set-as action copies the image into filesDir and offers it through the FileProvider.
     */
    @Test
    fun setAsHandsTheFileProviderUriToTheChooser() {
        start(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.btnMore)
        val target = chooserTarget()
        // ATTACH_DATA hands the image to an app the user picks, to be used there.
        assertEquals(Intent.ACTION_ATTACH_DATA, target.action)
        // A content URI under the app's provider authority, rather than a file path.
        assertEquals("content://com.eltevel.halloween.provider/files/1006.jpg", target.data.toString())
        assertArrayEquals(served, File(activity.filesDir, "1006.jpg").readBytes())
        idleUntil { topFirst() == "1006" }
    }

    @Test
    fun shareSendsTheImageWithTheShareText() {
        start(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.btnShare)
        val target = chooserTarget()
        assertEquals(Intent.ACTION_SEND, target.action)
        assertEquals("content://com.eltevel.halloween.provider/files/1006.jpg", target.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        val text = target.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text must name the app and the id, and must leave no [ marker unreplaced. Passing
        // text as the message shows it on failure.
        assertTrue(text, text.contains(activity.getString(R.string.id_app)) && text.contains("1006") && !text.contains("["))
    }

    @Test
    fun storagePermissionIsAskedAGrantRerunsAndADenialExplainsOrOpensSettings() {
        start()
        click(R.id.btnShare)
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // Denied (-1 is PERMISSION_DENIED) while a rationale is due: a toast explains why the
        // permission is needed.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_FILE_TO_SHARE, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals("Can not proceed without this permission", ShadowToast.getTextOfLatestToast())
        // Denied with no rationale due, as after the user chose not to be asked again: the app's
        // settings page opens.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_FILE_TO_SHARE, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // Granted (0 is PERMISSION_GRANTED) and truly held: the same request code reruns the share
        // up to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(MainActivity.REQUEST_WRITE_FILE_TO_SHARE, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(0))
        assertEquals(Intent.ACTION_SEND, chooserTarget().action)
    }

    @Test
    fun aFailedDownloadShowsTheNoInternetDialog() {
        start(Manifest.permission.READ_EXTERNAL_STORAGE)
        stopServer()
        click(R.id.btnDownload)
        // The failure must show a dialog and leave the progress bar hidden.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(View.GONE, activity.findViewById<CircleProgress>(R.id.circleProgressBar).visibility)
    }

    @Test
    fun reportsAreNotSentWhenDisabled() {
        RuntimeEnvironment.getApplication()
        val responder = GlobalContext.get().get<Responder>()
        // With reports off, a completed download of 1001 must not reach the server, so 1006 stays
        // first.
        Config.setData(InitialResponse.newTestInstance().apply { disableReports = true })
        runBlocking { responder.downloadComplete("1001") }
        assertEquals("1006", topFirst())
        // With reports back on, liking 1001 puts it first, and unliking returns 1006 to the head.
        Config.setData(InitialResponse.newTestInstance())
        runBlocking { responder.onLikeClicked("1001", true) }
        assertEquals("1001", topFirst())
        runBlocking { responder.onLikeClicked("1001", false) }
        assertEquals("1006", topFirst())
    }
}
