/*
 * Feeds a ViewPager with one ImageSlideFragment per wallpaper id and remembers which pages exist
 * by position. changeList swaps the ids. Because getItemPosition always answers POSITION_NONE,
 * every existing page is dropped and rebuilt rather than kept with a stale id. instantiateItem and
 * destroyItem keep the position map in step with the pager, so getFragment only reaches pages that
 * are currently created.
 */
package com.eltevel

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ImageSlideAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var list: Array<String> = emptyArray()
    // The pages the pager holds now, so a task off the main thread can reach them.
    private val fragments = SparseArray<ImageSlideFragment>()

    fun changeList(list: Array<String>) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * An empty id when the list has no such position.
     */
    fun getId(position: Int): String = list.getOrElse(position) { "" }

    fun getFragment(position: Int): ImageSlideFragment = fragments[position]

    override fun getCount(): Int = list.size

    /**
     * Only the id goes into the new page, so a page the state adapter restores rebuilds itself
     * from its arguments.
     */
    override fun getItem(position: Int): Fragment = ImageSlideFragment.newInstance(list[position])

    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments.put(position, it as ImageSlideFragment) }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, `object`)
    }
}
