package com.eltevel

import java.util.LinkedList

object AdBlockerStack {
    var stack: LinkedList<Boolean> = LinkedList()

    /**
     * @return if the first positioned item is true or false
     */
    fun shouldShow(): Boolean? = stack.peekFirst()

    /**
     * @return if the first positioned item is true or false, and remove it from the stack
     */
    fun consume(): Boolean {
        // Once the last item is taken, the sequence refills from the configuration, so it cycles;
        // "10" yields true, false, true, false and so on.
        val item = stack.pollFirst()
        if (stack.isEmpty())
            refresh()

        return item
    }

    // Every '1' in the configuration pushes true, any other character pushes false
    fun refresh(configuration: String = Config.fullAdConfiguration) {
        // Clearing first keeps items left from an older configuration from running ahead of the
        // new ones.
        stack.clear()
        configuration
            .toCharArray()
            .forEach { stack.addLast(it == '1') }
    }
}
