/*
 * Shows one wallpaper and can fetch it as a Bitmap. newInstance keeps the id in the fragment
 * arguments, so it survives recreation, and wallpaperId fails at once when they lack it. Both the
 * view and getBitmap read Config.server when they are called, so a server chosen later applies to
 * pages made afterwards.
 */
package com.eltevel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import java.net.URL

/**
 * One page of the pager: the wallpaper from Config.server.imagesBig with [ID] replaced.
 */
class ImageSlideFragment : Fragment() {

    private val wallpaperId: String
        get() = requireArguments().getString(WALLPAPER_ID)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SimpleDraweeView(requireContext()).apply { setImageURI(Config.server.imagesBig.replace("[ID]", wallpaperId)) }

    /**
     * Fetches the page's image: the preview one, or else the one made for setting as wallpaper.
     * Blocks on the network, so it is called off the main thread.
     */
    fun getBitmap(preview: Boolean): Bitmap {
        val template = if (preview) Config.server.imagesBig else Config.server.imagesSetWallpaper
        // Every template carries an [ID] marker: with id 1006, a template ending /img/[ID].jpg
        // gives /img/1006.jpg. use closes the stream even when decoding throws.
        return URL(template.replace("[ID]", wallpaperId)).openStream().use { BitmapFactory.decodeStream(it) }
    }

    companion object {
        private const val WALLPAPER_ID = "wallpaper_id"

        fun newInstance(wallpaperId: String) =
            ImageSlideFragment().apply { arguments = Bundle().apply { putString(WALLPAPER_ID, wallpaperId) } }
    }
}
