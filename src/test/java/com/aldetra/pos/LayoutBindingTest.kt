/*
 * Inflates every layout of the app through its generated binding class, under the app theme, and
 * checks two binding details. The main screen's menu grid must carry its own ID. The spinner row's
 * root must be the same view as its text1 field.
 */
package com.aldetra.pos

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.aldetra.pos.databinding.ActivityMainBinding
import com.aldetra.pos.databinding.DialogOrderHistoryBinding
import com.aldetra.pos.databinding.ItemCartRowBinding
import com.aldetra.pos.databinding.ItemCustomerCartRowBinding
import com.aldetra.pos.databinding.ItemMenuCardBinding
import com.aldetra.pos.databinding.ItemOrderHistoryBinding
import com.aldetra.pos.databinding.ItemSpinnerD3Binding
import com.aldetra.pos.databinding.PresentationCustomerDisplayBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each layout inflates under Theme.AldetraPOS through its given binding class, which finds every bound view. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutBindingTest {
    /**
     * Wrapping the application in the app theme lets theme attributes inside the layouts resolve
     * while they inflate.
     */
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AldetraPOS)
    )

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.rvMenuGrid, main.rvMenuGrid.id)
        DialogOrderHistoryBinding.inflate(inflater)
        ItemCartRowBinding.inflate(inflater)
        ItemCustomerCartRowBinding.inflate(inflater)
        ItemMenuCardBinding.inflate(inflater)
        ItemOrderHistoryBinding.inflate(inflater)
        val spinner = ItemSpinnerD3Binding.inflate(inflater)
        // assertSame shows that the spinner row's layout is a single view, which is also the one
        // with ID text1.
        assertSame(spinner.root, spinner.text1)
        PresentationCustomerDisplayBinding.inflate(inflater)
    }
}
