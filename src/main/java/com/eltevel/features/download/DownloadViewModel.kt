/*
 * Downloads a wallpaper JPEG by id for three actions: sharing it, setting it as wallpaper, and
 * saving it to the device gallery. Each public action starts a coroutine in viewModelScope. It
 * streams the server response into a file or MediaStore entry and reports back only through
 * LiveData: percent progress, a completion event carrying the image Uri, or a Failure. When
 * MediaStore refuses access with a recoverable exception, the id is parked and an IntentSender is
 * posted. The UI is then expected to call downloadPendingImage once the user has granted access.
 */
package com.eltevel.features.download

import android.app.Application
import android.app.RecoverableSecurityException
import android.content.ContentValues
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.eltevel.Config
import com.eltevel.Constants
import com.eltevel.Responder
import com.eltevel.core.exception.Failure

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadViewModel(application: Application, val responder: Responder) :
    AndroidViewModel(application) {

    /**
     * Posted only from downloadImage on Android 10+, when writing to MediaStore throws a
     * RecoverableSecurityException; the UI launches this sender, then calls downloadPendingImage.
     */
    private val _permissionNeededForDelete = MutableLiveData<IntentSender?>()
    val permissionNeededForDelete: LiveData<IntentSender?> = _permissionNeededForDelete
    /**
     * Id of the save that was interrupted by that exception, kept so it can be retried; null when
     * nothing is waiting.
     */
    private var pendingDownloadImage: String? = null

    /**
     * Percent from 0 to 100 while bytes arrive, or null once a download has ended or when the
     * server sent no usable length.
     */
    private val _progress = MutableLiveData<Int?>()
    val progress: LiveData<Int?> = _progress

    private val _fireDownloadCompleteAnimation = MutableLiveData<Pair<Uri, String>?>()
    val fireDownloadCompleteAnimation: LiveData<Pair<Uri, String>?> = _fireDownloadCompleteAnimation

    private val _fireSetAsCompleteAnimation = MutableLiveData<Uri>()
    val fireSetAsCompleteAnimation: LiveData<Uri> = _fireSetAsCompleteAnimation

    private val _fireShareCompleteAnimation = MutableLiveData<Pair<Uri, String>>()
    val fireShareCompleteAnimation: LiveData<Pair<Uri, String>> = _fireShareCompleteAnimation

    /**
     * Receives Failure.DownloadError from all three actions; no other Failure type is posted here.
     */
    private val _failedDownload = MutableLiveData<Failure?>()
    var failedDownload: LiveData<Failure?> = _failedDownload



    /**
     * The id is cleared before retrying so a second call cannot start the same save twice; if the
     * retry hits the same exception, downloadImage parks the id again.
     */
    fun downloadPendingImage() {
        pendingDownloadImage?.let {
            pendingDownloadImage = null
            downloadImage(it)
        }
    }

    /**
     * Downloads from the share URL into the app's private files directory as "<id>.jpg". On
     * Android 7+ the Uri comes from the FileProvider with authority packageName + ".provider", and
     * on older versions it is a plain file Uri. Any exception becomes a DownloadError.
     */
    fun shareImage(wallpaperId: String) = viewModelScope.launch {
        try {
            val file =
                File(getApplication<Application>().filesDir, "$wallpaperId.jpg")
            val imageUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(
                        getApplication(),
                        getApplication<Application>().packageName + ".provider",
                        file
                    )
                else Uri.fromFile(file)
            download(Config.server.imageShare, wallpaperId, file)
            updateProgress(null)
            _fireShareCompleteAnimation.postValue(imageUri to wallpaperId)
        } catch (e: Exception) {
            _failedDownload.postValue(Failure.DownloadError())
        }
    }

    /**
     * Same flow as shareImage but from the full-image URL; the responder is told to set the
     * wallpaper only after the file is fully written.
     */
    fun setAsImage(wallpaperId: String) = viewModelScope.launch {
        try {
            val file =
                File(getApplication<Application>().filesDir, "$wallpaperId.jpg")
            val imageUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    FileProvider.getUriForFile(
                        getApplication(),
                        getApplication<Application>().packageName + ".provider",
                        file
                    )
                else Uri.fromFile(file)
            download(Config.server.imagesDownload, wallpaperId, file)
            updateProgress(null)
            _fireSetAsCompleteAnimation.postValue(imageUri)
            responder.setAsWallpaper(wallpaperId)
        } catch (e: Exception) {
            _failedDownload.postValue(Failure.DownloadError())
        }
    }

    /**
     * On Android 10+ a MediaStore row named "<id>.jpg" is inserted under
     * Pictures/WallpapersOneClick and the body is written through the resolver's stream. Earlier
     * versions write to Constants.SAVE_WALLPAPERS_DIRECTORY and then ask the media scanner to
     * index the file.
     */
    fun downloadImage(wallpaperId: String) = viewModelScope.launch {
        withContext(Dispatchers.IO) {
            try {
                val imageUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val imagesCollection =
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val imageDetails = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "$wallpaperId.jpg")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + File.separator + "WallpapersOneClick"
                        )
                    }
                    // A null result from insert or openOutputStream throws here and ends in the
                    // generic catch below, which shows a toast and posts DownloadError.
                    imageUri = getApplication<Application>().contentResolver.insert(
                        imagesCollection,
                        imageDetails
                    )!!
                    val outputStream =
                        getApplication<Application>().contentResolver.openOutputStream(imageUri)!!
                    download(Config.server.imagesDownload, wallpaperId, outputStream)
                } else {
                    val file = File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg")
                    imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        FileProvider.getUriForFile(
                            getApplication(),
                            getApplication<Application>().packageName + ".provider",
                            file
                        )
                    else Uri.fromFile(file)
                    download(Config.server.imagesDownload, wallpaperId, file)
                    addPicToGallery(wallpaperId)
                }

                updateProgress(null)
                _fireDownloadCompleteAnimation.postValue(imageUri to wallpaperId)
                responder.downloadComplete(wallpaperId)
            } catch (securityException: SecurityException) {
                // Only a RecoverableSecurityException on Android 10+ is handled; anything else is
                // rethrown from this block rather than turned into a DownloadError.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw securityException
                val recoverableSecurityException =
                    securityException as? RecoverableSecurityException
                        ?: throw securityException
                pendingDownloadImage = wallpaperId

                val intentSender =
                    recoverableSecurityException.userAction.actionIntent.intentSender
                _permissionNeededForDelete.postValue(intentSender)
            } catch (e: Exception) {
                e.printStackTrace()
                // Toast must be shown from the main thread, while this block runs on the IO
                // dispatcher.
                withContext(Dispatchers.Main) {
                    Toast.makeText(getApplication(), e.message, Toast.LENGTH_SHORT).show()
                }
                _failedDownload.postValue(Failure.DownloadError())
            }
        }
    }

    /**
     * Opening a FileOutputStream creates or truncates the file; the stream is closed by the
     * overload it is passed to.
     */
    private suspend fun download(
        downloadUrl: String,
        wallpaperId: String,
        file: File
    ) = withContext(Dispatchers.IO) {
        val outputStream = FileOutputStream(file)
        download(downloadUrl, wallpaperId, outputStream)
    }

    private suspend fun download(
        downloadUrl: String,
        wallpaperId: String,
        outputStream: OutputStream
    ) = withContext(Dispatchers.IO) {
        // "[ID]" is the placeholder in the configured URL template, so a template without it
        // fetches the same URL for every id.
        val url = URL(downloadUrl.replace("[ID]", wallpaperId))
        val urlConnection = url.openConnection()
        // Asking for no compression keeps contentLength equal to the number of bytes read below,
        // which the percentage depends on.
        urlConnection.setRequestProperty("Accept-Encoding", "identity")
        urlConnection.connect()
        val lengthOfFile: Int = urlConnection.contentLength


// download the file

        // The body is read from the same connection, so the use block below closes it.
        BufferedInputStream(urlConnection.getInputStream()).use { input ->
            outputStream.use { output ->
                var total: Long = 0
                val data = ByteArray(8192)

                var count = input.read(data)
                while (count != -1) {
                    total += count
                    // Percent of Content-Length received so far, e.g. 4096 of 16384 bytes gives
                    // 25. total is a Long so total * 100 stays out of Int range for large files.
                    // Without a Content-Length (-1) no percentage is reported.
                    if (lengthOfFile > 0) updateProgress(((total * 100) / lengthOfFile).toInt())
                    output.write(data, 0, count)
                    count = input.read(data)
                }
                // Progress is cleared here and again by every caller, so the UI hides it even when
                // no length was known.
                updateProgress(null)
            }
        }
    }

    /**
     * Null clears the progress value; postValue would also be safe from a background thread.
     */
    private suspend fun updateProgress(progress: Int?) = withContext(Dispatchers.Main) {
        _progress.postValue(progress)
    }

    /**
     * Used only on the pre-Android 10 path; the path must match the one downloadImage writes to,
     * or the scanner indexes a missing file.
     */
    private fun addPicToGallery(id: String) {
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
            data = Uri.fromFile(File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$id.jpg"))
        }
        getApplication<Application>().sendBroadcast(scanFileIntent)
    }

}
