/*
 * Keeps the brand logo image in one composable lambda inside an object, so a single instance is
 * reused wherever a slot needs the logo.
 */
@file:Suppress("ktlint:standard:function-naming", "ktlint:standard:enum-entry-name-case", "ktlint:standard:multiline-expression-wrapping", "ktlint:standard:property-naming")

package com.norlarex.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.example.R

internal object ComposableSingletonsRoyal3DComponents {
  /**
   * The image fills its parent and is cropped to cover it, so the caller sets the logo's bounds.
   */
  val logoImage: @Composable () -> Unit = {
    Image(painterResource(R.drawable.orange_vpn_logo), "Orange VPN Shield Logo", Modifier
        .fillMaxSize(), contentScale = ContentScale.Crop)
  }
}
