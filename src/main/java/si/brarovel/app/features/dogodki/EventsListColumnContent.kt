/*
 * Renders the events list inside a Compose column, driven only by state holders passed in by the
 * caller. Reading archive, bookings, error, all, packages and the banner counter during
 * composition makes the content recompose when any of them changes. The filter chips write archive
 * and the new-event button writes creating. The banner's refresh launches eventsListLoadBlock on
 * the given scope, which passes the same holders to eventsListLoad. Bookings appear as a loading
 * row while null, as an empty-state message when empty, or as one header-plus-list section per
 * year.
 */
package si.brarovel.app.features.dogodki

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import si.brarovel.app.core.models.Booking
import si.brarovel.app.core.models.PackageItem
import si.brarovel.app.core.ui.Chip
import si.brarovel.app.core.ui.DividedList
import si.brarovel.app.core.ui.EmptyState
import si.brarovel.app.core.ui.ErrorNote
import si.brarovel.app.core.ui.LoadingRow
import si.brarovel.app.core.ui.Navigator
import si.brarovel.app.core.ui.PrimaryButton

/**
 * Column content of the events list: reservations banner for the team, packages,
 * the current/archive filter row and the bookings grouped by year.
 */
internal class EventsListColumnContent(
    private val isTeam: Boolean,
    private val scope: CoroutineScope,
    private val archive: MutableState<Boolean>,
    private val bannerRefresh: MutableIntState,
    private val bookings: MutableState<List<Booking>?>,
    private val error: MutableState<String?>,
    private val all: MutableState<List<Booking>?>,
    private val packages: MutableState<List<PackageItem>>,
    private val context: Context,
    private val nav: Navigator,
    private val creating: MutableState<Boolean>,
    private val isAdmin: Boolean
) {
    /**
     * Declared on ColumnScope so its children go straight into the caller's Column instead of a
     * wrapper of its own.
     */
    @Composable
    fun ColumnScope.Content() {
        if (isTeam) {
            // Reading intValue here subscribes this composition to the counter, so the banner
            // redraws with the new count whenever the counter changes.
            val bannerCount = bannerRefresh.intValue
            // Keyed on the scope and the archive holder, not its value, so the same lambda is kept
            // across archive toggles. Because it captures the holders themselves, it uses their
            // current values each time it runs.
            val onRefresh = remember(scope, archive) {
                {
                    scope.launch(
                        block = eventsListLoadBlock(bannerRefresh, archive, bookings, error, all, packages)
                    )
                }
            }
            NewReservationsBanner(count = bannerCount, onRefresh = onRefresh)
        }
        // The packages section is left out entirely when the list is empty. eventsListPackage
        // supplies each item's content from context and nav.
        if (packages.value.isNotEmpty()) {
            DividedList(
                items = packages.value,
                content = eventsListPackage(context, nav)
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                space = 8.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both chips show one flag: "Aktualno" is selected when archive is false and "Arhiv"
            // when it is true, so exactly one is always selected.
            Chip(
                text = "Aktualno",
                selected = !archive.value,
                onClick = remember(archive) {
                    { archive.value = false }
                }
            )
            Chip(
                text = "Arhiv",
                selected = archive.value,
                onClick = remember(archive) {
                    { archive.value = true }
                }
            )
            // Weight 1 takes the row's leftover width, which pushes the button to the end of the
            // row.
            Spacer(
                modifier = Modifier.weight(
                    weight = 1f
                ).width(
                    width = 8.dp
                )
            )
            // Remembered without keys, so the lambda from the first composition is reused; it only
            // raises the creating flag.
            PrimaryButton(
                text = "Nov dogodek",
                onClick = remember {
                    { creating.value = true }
                },
                compact = true
            )
        }
        // Drawn independently of bookings, so an error can appear above an already loaded list.
        error.value?.let {
            ErrorNote(message = it)
        }
        // Covers three cases: a non-null empty list, a non-null list with rows, or null.
        bookings.value
            ?.let { rows ->
                if (rows.isEmpty()) {
                    // The wording depends on which filter is active.
                    EmptyState(
                        message =
                            if (archive.value) {
                                "Arhiv je prazen."
                            } else {
                                "Ni dogodkov. Nov dogodek nastane iz plačane rezervacije."
                            }
                    )
                } else {
                    // byYear yields pairs of a year and its bookings, and each pair becomes its
                    // own section.
                    byYear(rows = rows)
                        .forEach { (y, ev) ->
                            // One column per year: header with stats, then the year's bookings
                            Column(
                                verticalArrangement = Arrangement.spacedBy(
                                    space = 8.dp
                                )
                            ) {
                                YearHeader(
                                    year = y,
                                    stats = stats(all.value, year = y),
                                    isAdmin = isAdmin
                                )
                                // eventsListBooking receives the scope and the same holders as the
                                // load block, so each row's content can reach the full list state.
                                DividedList(
                                    items = ev,
                                    content = eventsListBooking(
                                        isAdmin,
                                        nav,
                                        scope,
                                        archive,
                                        bannerRefresh,
                                        bookings,
                                        error,
                                        all,
                                        packages
                                    )
                                )
                            }
                        }
                }
            }
            ?: if (error.value == null) {
                // Reached only when bookings is null, because every non-null branch yields Unit.
                // With no error, the load is shown as still in progress.
                LoadingRow()
            } else {
                // When there is an error and no bookings, nothing more is drawn, since the
                // ErrorNote above already shows it.
                Unit
            }
    }
}
