/*
 * Plays one episode of a series and lets the viewer switch category, series, season and episode
 * from an overlay panel without leaving the player. When the screen first appears, one effect
 * resolves the stream URL for the starting episode, another loads the series' episodes, and a
 * third loads the series of the chosen category. All of these write into remembered Compose state
 * that the panel reads. Picking an episode in the panel replaces streamUrl, and the player is
 * keyed on that URL, so it is rebuilt for the new stream. The same remembered state also drives
 * the overlay toggles, the timed manual close of the menu and the report dialogs, which reach back
 * into that state through stateOf wrappers.
 */
package com.example.kayaliott.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.kayaliott.analytics.UnifiedAnalyticsTracker
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.managers.ProviderManager
import com.example.kayaliott.models.GeoEpisode
import com.example.kayaliott.models.GeoSeries
import com.example.kayaliott.network.ChannelReportManager
import com.example.kayaliott.ui.components.QuickSeriesNavigatorPanel
import com.example.kayaliott.ui.dialogs.ReportResultDialog
import com.example.kayaliott.ui.dialogs.ReportSelectionDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal val RoyalGold = Color(0xFFD4AF37)
private val DarkGold = Color(0xFFB8860B)
private val FireOrange = Color(0xFFFF6B35)
private val RoyalBlack = Color(0xFF0A0A0A)
/**
 * In milliseconds: 180000 ms is 180 s. After the menu button closes the navigator, showing the
 * overlay again does not reopen the panel until this much time has passed.
 */
private const val QUICK_NAV_MANUAL_CLOSE_DURATION = 180000L // 3 minutes

/**
 * Series player screen with quick navigation for episodes
 */
@Composable
fun SeriesPlayerScreen(
    providerCode: String,
    categoryId: String,
    seriesId: Int,
    episodeId: String,
    episodeTitle: String,
    onBack: () -> Unit
) {
    // remember keeps one ApiService and one ChannelReportManager for as long as this screen stays
    // composed, instead of building new ones on every recomposition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apiService = remember { ApiService(context) }
    val providerManager = remember { ProviderManager.getInstance(context) }

    // Starts true and is cleared only after the first stream lookup, so the menu and report
    // buttons stay hidden until then.
    var isLoading by remember { mutableStateOf(true) }
    var streamUrl by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // These three are seeded from the parameters only on first composition. remember has no keys
    // here, so new argument values do not reset them; only onEpisodeSelected changes them.
    var currentEpisodeId by remember { mutableStateOf(episodeId) }
    var currentEpisodeTitle by remember { mutableStateOf(episodeTitle) }
    var currentSeriesId by remember { mutableStateOf(seriesId) }
    // A plain holder rather than a delegate, so the same object can be handed to loadEpisodes and
    // written there as well as in onEpisodeSelected.
    val currentEpisode = remember { mutableStateOf<GeoEpisode?>(null) }

    // UI state
    var showOverlay by remember { mutableStateOf(true) }
    var showQuickNavigator by remember { mutableStateOf(false) }
    // An epoch-millisecond deadline set when the menu is closed by hand; null means no suppression
    // is active.
    var quickNavManualCloseUntil by remember { mutableStateOf<Long?>(null) }
    // While true, onOverlayToggle leaves showQuickNavigator alone, so the panel neither opens nor
    // closes with the overlay.
    var isMenuLocked by remember { mutableStateOf(false) }
    // Filled in by VideoPlayerScreen through onTrackerCreated and later passed to
    // sendEpisodeReport; it stays null until the player reports one.
    var analyticsTracker by remember { mutableStateOf<UnifiedAnalyticsTracker?>(null) }

    // Report state
    val reportManager = remember { ChannelReportManager(context) }
    var showReportDialog by remember { mutableStateOf(false) }
    var isSubmittingReport by remember { mutableStateOf(false) }
    var showReportResultDialog by remember { mutableStateOf(false) }
    var reportResultTitle by remember { mutableStateOf("") }
    var reportResultMessage by remember { mutableStateOf("") }
    var reportResultIcon by remember { mutableStateOf("") }
    var reportResultColor by remember { mutableStateOf(Color.White) }

    // Quick navigator state
    val allCategories = remember { mutableStateOf(providerManager.getCategoriesForProvider(providerCode)) }
    // null means nothing has been picked in the panel yet, so the series load falls back to the
    // categoryId argument.
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }
    val seriesInCategory = remember { mutableStateOf<List<GeoSeries>>(emptyList()) }
    // Stays null until a series is picked in the panel; onEpisodeSelected then falls back to
    // currentSeriesId.
    val selectedSeriesId = remember { mutableStateOf<Int?>(null) }
    val isLoadingSeriesList = remember { mutableStateOf(false) }
    val allEpisodes = remember { mutableStateOf<List<GeoEpisode>>(emptyList()) }
    val episodesBySeason = remember { mutableStateOf<Map<Int, List<GeoEpisode>>>(emptyMap()) }
    val selectedSeason = remember { mutableStateOf<Int?>(null) }
    val isLoadingEpisodes = remember { mutableStateOf(false) }
    // The episode load in progress, cancelled when a series picked in the navigator starts another.
    var episodesJob by remember { mutableStateOf<Job?>(null) }

    // Load episode stream
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once and uses the currentEpisodeId of that
        // moment; later episodes get their URL in onEpisodeSelected.
        isLoading = true
        streamUrl = apiService.getEpisodeHlsUrl(currentEpisodeId)
        isLoading = false
    }

    // Load episodes (whole series)
    LaunchedEffect(seriesId, providerCode) {
        // Set before the launch, so the panel shows its episode spinner at once rather than after
        // the coroutine starts.
        isLoadingEpisodes.value = true
        // The load runs in the screen's scope rather than the effect's. A restart of this effect
        // does not cancel it; picking a series in the navigator does.
        episodesJob = scope.launch {
            loadEpisodes(
                manager = providerManager,
                providerCode = providerCode,
                seriesId = seriesId,
                allEpisodes = allEpisodes,
                episodesBySeason = episodesBySeason,
                currentEpisodeId = mutableStateOf(currentEpisodeId),
                currentEpisode = currentEpisode,
                selectedSeasonNumber = selectedSeason,
                isLoadingEpisodes = isLoadingEpisodes
            )
        }
    }

    // Update categories when provider changes
    LaunchedEffect(providerCode) {
        allCategories.value = providerManager.getCategoriesForProvider(providerCode)
    }

    // When category changes, load series in that category
    LaunchedEffect(selectedCategoryId.value, categoryId, providerCode) {
        // For example, with nothing picked and categoryId "12", category "12" is loaded; picking
        // "7" changes the key, restarts the effect and loads "7".
        isLoadingSeriesList.value = true
        val catId = selectedCategoryId.value ?: categoryId
        // This job belongs to the effect, so picking another category cancels the earlier load.
        launch {
            loadSeriesList(
                manager = providerManager,
                providerCode = providerCode,
                targetCategoryId = catId,
                seriesInCategory = seriesInCategory,
                isLoadingSeriesList = isLoadingSeriesList
            )
        }
    }

    // Children are drawn in order, so the panel, buttons, error card and dialogs that follow sit
    // above the player.
    Box(modifier = Modifier.fillMaxSize().background(RoyalBlack), contentAlignment = Alignment.TopStart) {
        // Player once the stream URL is known, otherwise a loading indicator
        when {
            streamUrl != null -> {
                // Keying on the URL makes Compose drop the old VideoPlayerScreen and create a
                // fresh one whenever streamUrl changes, so the player's remembered state starts
                // over for the new episode.
                key(streamUrl) {
                    VideoPlayerScreen(
                        streamUrl = streamUrl!!,
                        title = currentEpisodeTitle,
                        streamId = currentEpisodeId.toIntOrNull() ?: 0,
                        streamType = "series_episode",
                        seriesId = currentSeriesId,
                        showOverlay = showOverlay,
                        onOverlayToggle = { overlay ->
                            showOverlay = overlay
                            if (!isMenuLocked) {
                                // Showing the overlay reopens the panel unless a manual close is
                                // still in force. For example, closed at 1,000,000 ms with the
                                // deadline at 1,180,000: at 1,100,000 the panel stays shut, and at
                                // 1,200,000 it opens and the deadline is cleared.
                                if (overlay) {
                                    val currentTime = System.currentTimeMillis()
                                    // null means the menu was never closed by hand, or the
                                    // deadline was cleared by a later open.
                                    if (quickNavManualCloseUntil == null) {
                                        showQuickNavigator = true
                                    } else if (currentTime > quickNavManualCloseUntil!!) {
                                        showQuickNavigator = true
                                        quickNavManualCloseUntil = null
                                    }
                                } else {
                                    // Hiding the overlay always hides the panel, but only when the
                                    // menu is unlocked.
                                    showQuickNavigator = false
                                }
                            }
                        },
                        showQuickNavigator = showQuickNavigator,
                        showEpisodeInfo = true,
                        onBackClick = onBack,
                        onTrackerCreated = { analyticsTracker = it }
                    )
                }
            }
            else -> {
                // The spinner shows whenever streamUrl is null. That covers both the first lookup
                // and a lookup that returned null.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = RoyalGold)
                }
            }
        }

        // Quick Series Navigator panel - SHARED COMPONENT
        if (showQuickNavigator) {
            // The panel only reads these values and reports choices back. Choosing a category
            // clears the chosen series, season and episode map so stale episodes are not shown.
            // Choosing an episode sets the current id, title, series and season and then
            // streamUrl, which rebuilds the player through key. A missing title falls back to
            // season and number, so season 2, episode 5 becomes "S2E5". currentCategoryId is
            // always the categoryId argument, not the panel's selection.
            QuickSeriesNavigatorPanel(
                categories = allCategories.value,
                currentCategoryId = categoryId,
                selectedCategoryId = selectedCategoryId.value,
                seriesInCategory = seriesInCategory.value,
                selectedSeriesId = selectedSeriesId.value,
                currentSeriesId = currentSeriesId,
                currentEpisodeId = currentEpisodeId,
                episodesBySeason = episodesBySeason.value,
                selectedSeason = selectedSeason.value,
                isLoadingSeries = isLoadingSeriesList.value,
                isLoadingEpisodes = isLoadingEpisodes.value,
                onCategorySelected = { catId ->
                    println("SeriesPlayerScreen: Switching to category $catId")
                    selectedCategoryId.value = catId
                    selectedSeriesId.value = null
                    selectedSeason.value = null
                    episodesBySeason.value = emptyMap()
                },
                onSeriesSelected = { newSeriesId ->
                    println("SeriesPlayerScreen: Switching to series $newSeriesId")
                    selectedSeriesId.value = newSeriesId
                    isLoadingEpisodes.value = true
                    episodesJob?.cancel()
                    episodesJob = scope.launch {
                        // loadEpisodes only receives the episode-list state. The episode that is
                        // playing and its stream keep running until an episode is picked.
                        loadEpisodes(
                            providerManager = providerManager,
                            selectedProviderCode = providerCode,
                            seriesId = newSeriesId,
                            allEpisodes = allEpisodes,
                            episodesBySeason = episodesBySeason,
                            selectedSeasonNumber = selectedSeason,
                            isLoadingEpisodes = isLoadingEpisodes
                        )
                    }
                },
                onSeasonSelected = { seasonNum ->
                    selectedSeason.value = seasonNum
                    println("SeriesPlayerScreen: Selected season $seasonNum")
                },
                onEpisodeSelected = { newEpisode ->
                    println("SeriesPlayerScreen: Switching to episode ${newEpisode.episode_id}")
                    currentEpisodeId = newEpisode.episode_id
                    currentEpisodeTitle = newEpisode.title ?: "S${newEpisode.season_number}E${newEpisode.episode_number}"
                    currentSeriesId = selectedSeriesId.value ?: currentSeriesId
                    currentEpisode.value = newEpisode
                    selectedSeason.value = newEpisode.season_number
                    streamUrl = apiService.getEpisodeHlsUrl(newEpisode.episode_id)
                },
                isLocked = isMenuLocked,
                onLockToggle = {
                    isMenuLocked = !isMenuLocked
                    println("SeriesPlayerScreen: Menu lock toggled: $isMenuLocked")
                },
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }

        // Menu toggle button
        if (showOverlay && !isLoading) {
            // The menu button is shown only while the overlay is up and after the first stream
            // lookup has finished.
            Surface(
                modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.6f)
            ) {
                // Closing by hand starts the suppression window checked in onOverlayToggle, and
                // opening by hand clears it so later overlay toggles behave normally again.
                IconButton(onClick = {
                    if (showQuickNavigator) {
                        showQuickNavigator = false
                        // For example, a close at 5,000,000 ms suppresses automatic reopening
                        // until 5,180,000 ms.
                        quickNavManualCloseUntil = System.currentTimeMillis() + QUICK_NAV_MANUAL_CLOSE_DURATION
                        println("SeriesPlayerScreen: Menu manually closed for 3 minutes")
                    } else {
                        showQuickNavigator = true
                        quickNavManualCloseUntil = null
                        println("SeriesPlayerScreen: Menu manually opened")
                    }
                }) {
                    Icon(
                        imageVector = if (showQuickNavigator) Icons.Default.Close else Icons.Default.Menu,
                        contentDescription = if (showQuickNavigator) "Close Menu" else "Open Menu",
                        tint = RoyalGold
                    )
                }
            }
        }

        // Report button (top right)
        if (showOverlay && !isLoading) {
            // Remembered inside the conditional, so a new source is created each time the button
            // returns after the overlay hides. indication = null gives the tap no ripple.
            val reportInteractionSource = remember { MutableInteractionSource() }
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .clickable(
                        interactionSource = reportInteractionSource,
                        indication = null
                    ) {
                        // Only opens the selection dialog; the report is sent from its
                        // onReportSelected callback.
                        showReportDialog = true
                    },
                shape = CircleShape,
                color = RoyalGold.copy(alpha = 0.9f)
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "Report Issue",
                    tint = Color.White,
                    modifier = Modifier.padding(12.dp)
                )
            }
        }

        // Error section
        if (error != null) {
            // A centered card that shows error's text over everything drawn before it. Its Back
            // button calls the same onBack the player uses.
            Surface(
                modifier = Modifier.align(Alignment.Center).padding(32.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1A1A1A).copy(alpha = 0.95f)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Error", color = FireOrange, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(error!!, color = Color.White, fontSize = 14.sp)
                    Spacer(modifier = Modifier.height(16.dp))
                    Button(
                        onClick = onBack,
                        colors = ButtonDefaults.buttonColors(containerColor = RoyalGold, contentColor = RoyalBlack)
                    ) {
                        Text("Back")
                    }
                }
            }
        }

        // Report dialogs render when state is true
        if (showReportDialog) {
            // The remaining count is looked up with the API username, or an empty name when that
            // is null. The submission runs in the screen's scope, so it keeps going after the
            // dialog closes. The episode id, title, tracker and URL are passed as new states
            // holding their current values. The report and dialog flags go through stateOf, so
            // writes inside sendEpisodeReport reach this screen.
            ReportSelectionDialog(
                channelName = currentEpisodeTitle,
                remainingReports = reportManager.getRemainingReportsThisHour(apiService.getUsername() ?: ""),
                onReportSelected = { reportType ->
                    isSubmittingReport = true
                    scope.launch {
                        // Setters are passed through stateOf so sendEpisodeReport can update this
                        // screen's report state and result dialog from the coroutine.
                        sendEpisodeReport(
                            reportManager = reportManager,
                            reportType = reportType,
                            currentEpisodeId = mutableStateOf(currentEpisodeId),
                            currentEpisodeTitle = mutableStateOf(currentEpisodeTitle),
                            analyticsTracker = mutableStateOf(analyticsTracker),
                            workingUrl = mutableStateOf(streamUrl.orEmpty()),
                            isSubmittingReport = stateOf(isSubmittingReport) { isSubmittingReport = it },
                            showReportDialog = stateOf(showReportDialog) { showReportDialog = it },
                            reportResultTitle = stateOf(reportResultTitle) { reportResultTitle = it },
                            reportResultMessage = stateOf(reportResultMessage) { reportResultMessage = it },
                            reportResultIcon = stateOf(reportResultIcon) { reportResultIcon = it },
                            reportResultColor = stateOf(reportResultColor) { reportResultColor = it },
                            showReportResultDialog = stateOf(showReportResultDialog) { showReportResultDialog = it }
                        )
                    }
                },
                onDismiss = { showReportDialog = false },
                isSubmitting = isSubmittingReport
            )
        }

        // Shown after sendEpisodeReport sets showReportResultDialog through its stateOf wrapper;
        // dismissing it only clears that flag.
        if (showReportResultDialog) {
            ReportResultDialog(
                title = reportResultTitle,
                message = reportResultMessage,
                icon = reportResultIcon,
                iconColor = reportResultColor,
                onDismiss = { showReportResultDialog = false }
            )
        }
    }
}

/** A MutableState that hands each write to [onSet], such as the setter of a delegated state. */
private fun <T> stateOf(value: T, onSet: (T) -> Unit) = object : MutableState<T> {
    // Reads return the value given at creation or the last one written through this object, not
    // the screen's current state; each write also runs onSet, which updates the screen.
    override var value = value
        set(newValue) {
            field = newValue
            onSet(newValue)
        }

    // Supports destructuring as val (v, set) = state.
    override fun component1() = value

    // The returned setter assigns through value, so onSet runs for writes made this way as well.
    override fun component2() = { newValue: T -> this.value = newValue }
}
