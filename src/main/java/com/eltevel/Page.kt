/*
 * Maps list pages to saved numbers and back; getPageFromNumber throws NoSuchElementException for
 * any number other than 0, 1 or 2.
 */
package com.eltevel

/**
 * The lists in menu order; page is the number kept in the saved state.
 */
enum class Page(val page: Int) {
    NEW(0), TOP(1), FAVORITES(2);

    companion object {
        fun getPageFromNumber(number: Int): Page = values().first { it.page == number }
    }
}
