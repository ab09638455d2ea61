/*
 * Holds the fixed pieces of the location selector sheet as composable lambdas kept in one object:
 * the toolbar icons, the search field's placeholder and icons, and the list section headers. Each
 * lambda is created once, and the same instance is passed wherever a slot parameter takes it. None
 * of them reads state or parameters, so each renders the same way every time.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:enum-entry-name-case", "ktlint:standard:multiline-expression-wrapping", "ktlint:standard:property-naming")

package com.norlarex.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.example.ui.theme.BrandOrangePrimary
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.MutedText
import com.example.ui.theme.PlusJakartaFontFamily

internal object ComposableSingletonsLocationSelectorSheet {
  val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "Refresh Server List", tint = InkPrimary)
  }
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Close Location Selector", tint = InkPrimary)
  }
  val searchPlaceholder: @Composable () -> Unit = {
    Text("Search 138+ global cities or countries…",
        color = MutedText, fontSize = 13.5.sp, fontFamily = PlusJakartaFontFamily)
  }
  /**
   * The content description is null, so accessibility services treat this icon as decorative.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = BrandOrangePrimary)
  }
  val clearSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear Search", tint = MutedText)
  }
  /**
   * These are typed as LazyItemScope extensions so they fit directly as item content in a lazy
   * list, and each renders its label through SectionCategoryHeader.
   */
  val favouritesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionCategoryHeader("★ FAVOURITE LOCATIONS")
  }
  val freeNodesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionCategoryHeader("FREE HIGH-SPEED NODES")
  }
  val featuredGatewaysHeader: @Composable LazyItemScope.() -> Unit = {
    SectionCategoryHeader("FEATURED ULTRA-FAST GATEWAYS")
  }
}
