/*
 * Drives MainActivity's Compose UI under Robolectric against a StandInServer that each test object
 * starts and points the app at through system properties. The tests cover the main screen after
 * the catalog loads, the connect flow, the location sheet, settings that survive a new activity,
 * the redeem refusal and the forced-update screen. The connect flow goes through notification
 * permission, then VPN consent, then intents handed to NorlaRexService by hand. Anything that
 * needs a network answer or a service callback is awaited with waitFor, not asserted at once.
 * relaunch replaces the activity so that only stored preferences carry over.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.norlarex.app.storage.OrangePrefs
import com.norlarex.app.vpn.NorlaRexService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.StandInServer

// No screen-size qualifiers: with them a text field in a Compose Dialog never gets idle under Robolectric
// (robolectric/robolectric#8460), which stalls the redeem test.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Started when the test object is made, so before the rule launches the activity.
    private val server = StandInServer().start().useForApp()

    /**
     * Property initializers and init blocks run in declaration order, so this runs after the
     * server starts and before composeRule exists. The activity launches only when the rule runs,
     * so the factory is already cleared by then.
     */
    init {
        // AndroidViewModelFactory keeps the first Application it sees in a static, and Robolectric
        // makes a new Application for every test: without this, later tests' view models would
        // use the first test's context and preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Launches MainActivity before each test body and gives the semantics finders and
     * composeRule.activity used below.
     */
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * The Application Robolectric made for this test, used for strings, OrangePrefs and shadowOf
     * to read recorded activity and service starts.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
    }

    private fun string(id: Int) = app.getString(id)

    private fun waitFor(matcher: SemanticsMatcher) =
        composeRule.waitUntil(20_000) { composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A new activity with a new view model, reading only what was stored. */
    private fun relaunch() {
        // Closing the scenario destroys the activity and its view model. The next launch must
        // rebuild its state from storage alone.
        composeRule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches the settings row whose merged semantics has both the title and a toggle, and scrolls
     * it into view so that clicks and assertions reach it.
     */
    private fun toggle(title: String) = composeRule.onNode(hasText(title) and isToggleable()).performScrollTo()

    @Test
    fun mainScreenShowsItsParts() {
        // Before any connect or choice, the screen shows the disconnected status, a zero timer and
        // Frankfurt as the selected location.
        composeRule.onNodeWithTag("pro_crown_pill").assertIsDisplayed()
        composeRule.onNodeWithTag("power_connect_button").assertIsDisplayed()
        composeRule.onNodeWithText(string(R.string.status_disconnected)).performScrollTo().assertIsDisplayed()
        composeRule.onNodeWithText("00:00:00").performScrollTo().assertIsDisplayed()
        composeRule.onNodeWithTag("selected_location_card").performScrollTo().assert(hasAnyDescendant(hasText("Frankfurt")))
        waitFor(hasText("127.0.0.1"))
        val announce = server.catalog.getJSONObject("announce")
        // The announcement comes from the served catalog, so it is read from server.catalog rather
        // than written into the test.
        waitFor(hasText(announce.getString("text")))
        composeRule.onNodeWithText(announce.getString("text")).performClick()
        // nextStartedActivity takes the recorded start from the queue, so the tap must have
        // started exactly this VIEW intent for the announce URL.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(announce.getString("url"), opened.dataString)
    }

    @Test
    fun powerButtonAsksForConsentConnectsAndDisconnects() {
        // A non-null prepare result tells the app that VPN consent is still needed; the intent's
        // component is checked later to prove that consent was asked.
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        ShadowVpnService.setPrepareResult(consent)
        composeRule.onNodeWithTag("power_connect_button").performClick()

        val activity = composeRule.activity
        // Notification permission is requested before consent.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), ask.requestedPermissions.toList())
        // Robolectric does not answer permission requests, so the grant is recorded and the
        // activity callback is called by hand with the same request code.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Only after the permission result is the consent activity started for a result.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.component, asked.intent.component)
        // Prepare is set to report consent as given before RESULT_OK is delivered, so any later
        // prepare call in the connect path passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // Robolectric records started services without starting them: deliver the intents as Android would.
        val service = Robolectric.buildService(NorlaRexService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Connected is shown only after the service, fed the connect intent with start id 1,
        // reports back.
        waitFor(hasText(string(R.string.status_connected)))
        // Scrolls the exit-IP row into view before waiting for the address that the service
        // reports there.
        composeRule.onNodeWithText(string(R.string.exit_ip_label)).performScrollTo()
        waitFor(hasText("127.0.0.1"))

        // A second press while connected asks the app to stop. The recorded stop intent goes to
        // the same service instance with start id 2.
        composeRule.onNodeWithTag("power_connect_button").performScrollTo().performClick()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        waitFor(hasText(string(R.string.status_disconnected)))
    }

    @Test
    fun sheetSearchesTogglesAFavouriteAndSelects() {
        // The location sheet's search box is the only node with a set-text action, so
        // hasSetTextAction finds it without a tag.
        composeRule.onNodeWithTag("selected_location_card").performClick()
        val search = composeRule.onNode(hasSetTextAction())
        search.performTextInput("Japan")
        composeRule.onNodeWithText("Tokyo").assertIsDisplayed()
        composeRule.onNodeWithText("Paris").assertDoesNotExist()

        // onNodeWithContentDescription needs exactly one match, so the filter must leave a single
        // row with a favourite button.
        composeRule.onNodeWithContentDescription("Add to favourites").performClick()
        composeRule.onNodeWithContentDescription("Remove from favourites").assertIsDisplayed()
        // The favourite is stored at once, by id, as the only member of the set.
        assertEquals(setOf("jp-tyo"), OrangePrefs(app).favourites)

        // Tokyo is a Pro location, so a free user gets the upgrade modal instead of a new
        // selection.
        composeRule.onNodeWithText("Tokyo").performClick()
        composeRule.onNodeWithText("Upgrade to Pro").assertIsDisplayed()
        composeRule.onNodeWithContentDescription("Close Upgrade Modal").performClick()

        search.performTextClearance()
        search.performTextInput("Amsterdam")
        // The search box now holds "Amsterdam" too, so the box is excluded to click only the list
        // row.
        composeRule.onNode(hasText("Amsterdam") and !hasSetTextAction()).performClick()
        composeRule.onNodeWithTag("selected_location_card").assert(hasAnyDescendant(hasText("Amsterdam")))
        // A free location is applied to the card and saved as its id in the same step.
        assertEquals("nl-ams", OrangePrefs(app).selectedLocationId)
    }

    @Test
    fun settingsTogglesPersistAcrossANewActivity() {
        composeRule.onNodeWithTag("settings_window_button").performClick()
        // Each assertion follows a click, so the kill switch starts off and Auto-failover starts
        // on.
        toggle(string(R.string.kill_switch_title)).performClick().assertIsOn()
        toggle("Auto-failover").performClick().assertIsOff()

        // After relaunch, the settings are read back from storage, and both changed values must
        // still hold.
        relaunch()
        composeRule.onNodeWithTag("settings_window_button").performClick()
        toggle(string(R.string.kill_switch_title)).assertIsOn()
        toggle("Auto-failover").assertIsOff()
        // Back closes the settings window and returns to the main screen, not out of the app.
        Espresso.pressBack()
        composeRule.onNodeWithTag("power_connect_button").assertIsDisplayed()
    }

    @Test
    fun redeemDialogShowsTheRefusal() {
        composeRule.onNodeWithTag("settings_window_button").performClick()
        // The access-key entry is lower in the settings list, so it is scrolled to before the
        // click.
        composeRule.onNodeWithText(string(R.string.enter_access_key)).performScrollTo().performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput("PROA1B2C3")
        composeRule.onNodeWithText("Redeem").performClick()
        waitFor(hasText("This key is not valid"))
        // A refused key must leave the stored Pro code empty.
        assertTrue(OrangePrefs(app).proCode.isEmpty())
    }

    @Test
    fun updateRequiredScreenWhenTheCatalogAsks() {
        server.catalog.put("force_update", true)
        relaunch()
        waitFor(hasText(string(R.string.update_required_title)))
        composeRule.onNodeWithText(string(R.string.update_now_button)).performClick()
        // The update button must open the catalog's update_url_ext.
        assertEquals(server.catalog.getString("update_url_ext"), shadowOf(app).nextStartedActivity.dataString)
    }
}
