package com.norlarex.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SKELETON: replaced by the UI helper
@Composable
fun SectionCategoryHeader(title: String) {
    Text(title)
}
