package com.example

import androidx.compose.runtime.Composable

// SKELETON: replaced by the UI helper
@Composable
fun HiddenToolsNavGraph() {
}
