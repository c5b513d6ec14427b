/*
 * Checks under Robolectric that the generated bindings for the shop screen and its grid cell hold
 * the very views their layouts inflate, and that binding the wrong layout fails and names the
 * missing view by its full id.
 */
package com.belvetec.ang.databinding

import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun bindingsInflateTheProjectLayouts() {
        val shop = CustomActivityShoppingBinding.inflate(inflater)
        assertSame(shop.rv, shop.root.findViewById(com.belvetec.ang.R.id.rv))
        val item = CustomItemShoppingBinding.inflate(inflater)
        assertSame(item.tvUsd, item.root.findViewById(com.belvetec.ang.R.id.tv_usd))
    }

    @Test
    fun aLayoutLackingAViewIsNamed() {
        val shopRoot = CustomActivityShoppingBinding.inflate(inflater).root
        // The shop layout has no cl_layout, so bind() throws; runCatching turns the throw into a
        // value the check can read.
        val error = runCatching { CustomItemShoppingBinding.bind(shopRoot) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.belvetec.ang:id/cl_layout", error?.message)
    }
}
