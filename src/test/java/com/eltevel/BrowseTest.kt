/*
 * Drives MainActivity's browsing only through its views and reads the results back from the pager,
 * the counter text and the list toggles. Each test opens the screen with start() and acts with
 * clicks, each followed by one looper step. FavoriteManager is read directly to see what the heart
 * stored, and a recreation checks that the chosen list and position come back.
 */
package com.eltevel

import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * This is a getter, not a stored value, so after controller.recreate() it returns the new
     * activity instance.
     */
    private val activity get() = controller.get()
    private val pager get() = activity.findViewById<ViewPager>(R.id.viewPager)
    private val counter get() = activity.findViewById<TextView>(R.id.tvPageCounter).text.toString()
    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)
    /**
     * Returns the ids of the list toggles that are on, in menu order; the tests expect exactly one
     * at a time.
     */
    private fun checkedLists() = listOf(R.id.btnNews, R.id.btnTop, R.id.btnFavor).filter { view<ToggleButton>(it).isChecked }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { activity.adapter!!.count > 0 }
        // A filled adapter is not the end of the start: the test also waits until btnClose is in
        // the view tree before any click.
        idleUntil { activity.findViewById<View>(R.id.btnClose) != null }
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        // idleUntil { true } runs exactly one 10 ms looper step and returns, which is enough for
        // the work the click posted to be done before the next assertion.
        idleUntil { true }
    }

    @Test
    fun arrowsAndSwipesMoveThePagerAndTheCounterFollows() {
        start()
        assertEquals("1/6", counter)
        // The counter is position + 1 over the count. The back arrow is hidden on the first page
        // and the next arrow on the last.
        assertEquals(View.GONE, view<ImageView>(R.id.ivGuideBack).visibility)
        click(R.id.ivGuideNext)
        assertEquals("2/6", counter)
        assertEquals(View.VISIBLE, view<ImageView>(R.id.ivGuideBack).visibility)
        pager.currentItem = 5
        idleUntil { true }
        assertEquals("6/6", counter)
        assertEquals(View.GONE, view<ImageView>(R.id.ivGuideNext).visibility)
        click(R.id.ivGuideBack)
        assertEquals("5/6", counter)
        // Three page changes were made (0→1, 1→5, 5→4) and previewCounter is 3, one per change;
        // the page shown at start isn't counted.
        assertEquals(3, activity.previewCounter)
    }

    @Test
    fun offlineAPageChangeRetriesTheInitialRequestInstead() {
        start()
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        pager.currentItem = 2
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // currentItem was set to 2, yet offline the counter stays at 1/6 and no preview is
        // counted; the dialog shows instead.
        assertEquals("1/6", counter)
        assertEquals(0, activity.previewCounter)
    }

    @Test
    fun theCounterOpensTheNumberDialogThatJumpsClampsAndRejectsText() {
        start()
        // Each pair is the text typed and the expected zero-based item. "3" gives item 2. "12" is
        // past the six pages, so it is clamped to the last item, 5. "x" is not a number, so the
        // item stays 5 and the error toast is shown.
        for ((typed, expected) in listOf("3" to 2, "12" to 5, "x" to 5)) {
            click(R.id.tvPageCounter)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The number field is looked up by android.R.id.edit first; otherwise it is taken as
            // the focused view of the dialog window.
            val box = dialog.findViewById<EditText>(android.R.id.edit) ?: (dialog.window!!.decorView.findFocus() as EditText)
            box.setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { !dialog.isShowing }
            assertEquals(expected, pager.currentItem)
        }
        // Only the latest toast is read, the one from the "x" round.
        assertEquals(activity.getString(R.string.error_message_wrong_number), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theMenuSwitchesListsOneCheckedAtATime() {
        start()
        // Setting isChecked fires the toggle's change listener just as a tap would, and that
        // listener opens the menu.
        view<ToggleButton>(R.id.toggleMenu).isChecked = true
        idleUntil { view<ToggleButton>(R.id.btnTop).visibility == View.VISIBLE }
        // At the moment btnTop becomes visible, btnFavor is expected to be still INVISIBLE.
        assertEquals(View.INVISIBLE, view<ToggleButton>(R.id.btnFavor).visibility)
        click(R.id.btnTop)
        assertEquals(listOf(R.id.btnTop), checkedLists())
        assertEquals(Config.listTop.first(), activity.currentId)
        // Unchecking the checked one checks it again.
        click(R.id.btnTop)
        assertEquals(listOf(R.id.btnTop), checkedLists())

        click(R.id.btnFavor)
        assertEquals(listOf(R.id.btnFavor), checkedLists())
        // Nothing has been added as a favourite in this test, so the favourites list is empty. The
        // empty-state layout replaces the action container and the counter reads 0/0.
        assertEquals(View.VISIBLE, view<LinearLayout>(R.id.layoutNoFavorites).visibility)
        assertEquals(View.GONE, view<View>(R.id.actionContainer).visibility)
        assertEquals("0/0", counter)

        // Back from another list returns to the news list at its first id instead of leaving the
        // activity.
        activity.onBackPressed()
        idleUntil { true }
        assertEquals(listOf(R.id.btnNews), checkedLists())
        assertEquals("1006", activity.currentId)
    }

    @Test
    fun theHeartAddsAndRemovesTheFavouriteAndReportsTheLike() {
        start()
        click(R.id.ivGuideNext)
        click(R.id.tglFavorite)
        val favorites = FavoriteManager(activity)
        assertTrue(favorites.isFavorite("1005"))
        // The heart on item 1 (id 1005) stores the favourite locally and also reports a like that
        // the server records: its config then starts the top list with 1005. The config is polled
        // because that report travels on another thread.
        idleUntil { URL("http://localhost:8089/config").readText().contains("\"top\":\"1005,") }

        // Syncing the toggle on a page change sends nothing and keeps the favourite.
        click(R.id.ivGuideBack)
        assertFalse(view<ToggleButton>(R.id.tglFavorite).isChecked)
        click(R.id.ivGuideNext)
        assertTrue(view<ToggleButton>(R.id.tglFavorite).isChecked)
        click(R.id.tglFavorite)
        assertFalse(favorites.isFavorite("1005"))

        // A rebuild from the menu keeps the position, and the heart shows that item's state.
        click(R.id.ivGuideBack)
        click(R.id.tglFavorite)
        click(R.id.ivGuideNext)
        click(R.id.btnNews)
        assertEquals("1005", activity.currentId)
        assertFalse(view<ToggleButton>(R.id.tglFavorite).isChecked)
    }

    @Test
    fun favouritesKeepOnlyIdsOfTheNewListAndAnEmptyListKeepsAll() {
        // This runs before start(), on the application alone, so the favourites exist before any
        // list is loaded.
        val favorites = FavoriteManager(RuntimeEnvironment.getApplication())
        favorites.add("1001")
        favorites.add("gone")
        favorites.removeNotInNew(emptyArray())
        assertEquals(setOf("1001", "gone"), favorites.getAll().toSet())
        start()
        // start() loads the news list, which holds 1001 but not "gone", and the favourites are
        // pruned to the ids in it.
        assertEquals(listOf("1001"), favorites.getAll().toList())
    }

    @Test
    fun theListAndPositionSurviveARecreation() {
        start()
        view<ToggleButton>(R.id.toggleMenu).isChecked = true
        click(R.id.btnTop)
        pager.currentItem = 3
        idleUntil { true }
        // recreate() builds a new activity instance; the top list and item 3 must come back, shown
        // as 4/6.
        controller.recreate()
        idleUntil { activity.adapter!!.count > 0 }
        assertEquals(listOf(R.id.btnTop), checkedLists())
        assertEquals(3, pager.currentItem)
        assertEquals("4/6", counter)
    }
}
