/*
 * Draws the server picker as a fully expanded modal sheet whose list is rebuilt from OrangeUiState
 * on each pass. Search text, expanded groups and favourites all live in that state and change only
 * through the callbacks. A non-blank search replaces the sectioned list with one flat filtered
 * list. Without a search, one location can appear in several sections at once: favourites, free,
 * featured and its country group.
 */
package com.norlarex.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BrandOrangePrimary
import com.example.ui.theme.CardWarmCream
import com.example.ui.theme.CrownGold
import com.example.ui.theme.CrownGoldLight
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.MutedSubtle
import com.example.ui.theme.MutedText
import com.example.ui.theme.PlusJakartaFontFamily
import com.norlarex.app.model.ServerLocation
import com.norlarex.app.viewmodel.OrangeUiState

/**
 * Location picker: search, favourites, free nodes, featured nodes, then every location grouped by
 * country. Tapping a group header expands it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationSelectorSheet(
    state: OrangeUiState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onSearch: (String) -> Unit,
    onToggleGroup: (String) -> Unit,
    onToggleFavourite: (String) -> Unit,
    onSelect: (ServerLocation) -> Unit
) {
    // rows is a local LazyListScope extension, so every section builds its rows the same way,
    // marking the selected id and the favourites from the current state.
    val selectedId = state.selectedLocation.id
    val rows: LazyListScope.(List<ServerLocation>) -> Unit = { locations ->
        items(locations) { location ->
            LocationRow(location, location.id == selectedId, location.id in state.favourites, onToggleFavourite, onSelect)
        }
    }
    // With skipPartiallyExpanded set, the sheet opens straight to full height with no half-height
    // stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CardWarmCream
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Choose location",
                Modifier.weight(1f),
                color = InkPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = PlusJakartaFontFamily
            )
            // Refresh is disabled while isLoadingServers is true, so this button cannot start a
            // second load during one already running.
            IconButton(onClick = onRefresh, enabled = !state.isLoadingServers, content = ComposableSingletonsLocationSelectorSheet.refreshIcon)
            IconButton(onClick = onDismiss, content = ComposableSingletonsLocationSelectorSheet.closeIcon)
        }
        // The field is controlled by state.searchQuery, so typed text appears only after onSearch
        // updates the state. The clear icon appears only while the text is non-empty, and it sends
        // an empty query.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onSearch,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = ComposableSingletonsLocationSelectorSheet.searchPlaceholder,
            leadingIcon = ComposableSingletonsLocationSelectorSheet.searchIcon,
            trailingIcon = if (state.searchQuery.isEmpty()) null else {
                { IconButton(onClick = { onSearch("") }, content = ComposableSingletonsLocationSelectorSheet.clearSearchIcon) }
            },
            singleLine = true,
            shape = RoundedCornerShape(14.dp)
        )
        LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
            // Because the query is trimmed, a query of only spaces counts as empty and shows the
            // sectioned list, though the field still shows the spaces.
            val query = state.searchQuery.trim()
            if (query.isNotEmpty()) {
                // Matching ignores case and checks the country name, city and full name; for
                // example, "ams" matches a server whose displayCity is Amsterdam.
                rows(state.servers.filter {
                    it.countryName.contains(query, true) || it.displayCity.contains(query, true) || it.name.contains(query, true)
                })
                // Returning here skips every section below, so search results have no headers.
                return@LazyColumn
            }
            val favourites = state.servers.filter { it.id in state.favourites }
            // The favourites header appears only when at least one favourite id matches a loaded
            // server; ids with no matching server are not shown.
            if (favourites.isNotEmpty()) {
                item(content = ComposableSingletonsLocationSelectorSheet.favouritesHeader)
                rows(favourites)
            }
            // The free and featured headers always show, even when their filtered list is empty.
            item(content = ComposableSingletonsLocationSelectorSheet.freeNodesHeader)
            rows(state.servers.filter { it.free })
            item(content = ComposableSingletonsLocationSelectorSheet.featuredGatewaysHeader)
            rows(state.servers.filter { it.top })
            // groupBy keeps first-seen order, so countries appear in the order their first server
            // has in state.servers.
            state.servers.groupBy { it.countryName }.forEach { (country, locations) ->
                val expanded = country in state.expandedCountryGroups
                item {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onToggleGroup(country) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // groupBy never produces an empty group, so first() cannot throw here.
                        Text(locations.first().flagEmoji, fontSize = 20.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "$country (${locations.size})",
                            Modifier.weight(1f),
                            color = InkPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = PlusJakartaFontFamily
                        )
                        Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null, tint = MutedText)
                    }
                }
                // A collapsed group adds only its header. Expansion is tracked by country name in
                // expandedCountryGroups.
                if (expanded) rows(locations)
            }
        }
    }
}

/** Small upper-case label above each section of the list. */
@Composable
fun SectionCategoryHeader(title: String) {
    // The top padding is larger than the bottom, which keeps each label close to the rows that
    // follow it.
    Text(
        title,
        Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
        color = MutedSubtle,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = PlusJakartaFontFamily,
        letterSpacing = 0.8.sp
    )
}

/**
 * Selection and favourite state are passed in, so the row reads nothing from state itself.
 */
@Composable
private fun LocationRow(
    location: ServerLocation,
    isSelected: Boolean,
    isFavourite: Boolean,
    onToggleFavourite: (String) -> Unit,
    onSelect: (ServerLocation) -> Unit
) {
    // background and padding come after clickable, so the tinted area and the padding are all part
    // of the click target; the selected row is tinted CrownGoldLight.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onSelect(location) }
            .background(if (isSelected) CrownGoldLight else CardWarmCream)
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(location.flagEmoji, fontSize = 20.sp)
        Column(Modifier.weight(1f)) {
            Text(location.displayCity, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
            Text(location.badge, color = MutedText, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = PlusJakartaFontFamily)
        }
        // The PRO pill depends only on location.pro, whatever the user's own plan.
        if (location.pro) {
            Text(
                "PRO",
                Modifier.clip(RoundedCornerShape(50)).background(CrownGold).padding(horizontal = 7.dp, vertical = 2.dp),
                color = InkPrimary,
                fontSize = 10.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = PlusJakartaFontFamily
            )
        }
        SpeedBarMeter(location.speedBars)
        // The check icon is added only to the selected row, next to its tint.
        if (isSelected) Icon(Icons.Default.CheckCircle, "Selected", tint = BrandOrangePrimary)
        // The star has its own click handler, so toggling a favourite does not also select the
        // row.
        IconButton(onClick = { onToggleFavourite(location.id) }) {
            Icon(
                if (isFavourite) Icons.Default.Star else Icons.Default.StarBorder,
                if (isFavourite) "Remove from favourites" else "Add to favourites",
                tint = if (isFavourite) CrownGold else MutedText
            )
        }
    }
}
