/*
 * Drives the runtime screen: each public call builds a new immutable RuntimeSnapshot from the
 * current one and hands it to the Listener on the main thread. Network work for identity, the
 * world bridge, nearby places, panels and form submissions runs on one background executor through
 * RuntimeRepository, and every result reaches the snapshot through publish. The chosen workspace
 * and focused surface are persisted in RuntimeStateStore so refresh and showCarry can restore
 * them. Place results are cached unfiltered and refiltered locally when radius or categories
 * change. Nothing loads until start is called; stop ends the executor.
 */
package com.calrivio.android.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calrivio.android.model.FieldObject
import com.calrivio.android.model.RuntimeAction
import com.calrivio.android.model.RuntimeFieldPlacesState
import com.calrivio.android.model.RuntimeFormKind
import com.calrivio.android.model.RuntimeFormState
import com.calrivio.android.model.RuntimeSnapshot
import com.calrivio.android.model.RuntimeStatus
import com.calrivio.android.model.RuntimeSurface
import com.calrivio.android.model.RuntimeWorld
import com.calrivio.android.model.SocialObjects
import com.calrivio.android.model.WorkspaceKind
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The executor defaults to a single thread, so queued tasks run one at a time in submission order;
 * an injected executor may not keep that order.
 */
class RuntimeController(
    context: Context,
    private val listener: Listener,
    private val repository: RuntimeRepository = RuntimeRepository(),
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    /**
     * Called on the main thread with each new snapshot, in the order the snapshots were published.
     */
    interface Listener {
        fun onRuntimeChanged(snapshot: RuntimeSnapshot)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built from the application context so the store does not hold on to an Activity.
     */
    private val stateStore = RuntimeStateStore(context.applicationContext)
    /**
     * Last nearby-places result exactly as fetched, before category filtering and summary filling;
     * visiblePois derives the shown list from it.
     */
    private var rawPoiObjects: List<FieldObject> = emptyList()
    /**
     * Current radius and enabled categories; used both for local filtering and as parameters of
     * the next nearby fetch.
     */
    private var fieldPlacesState = RuntimeFieldPlacesState()
    /**
     * Last location passed to refreshPois; null until the first call, in which case radius or
     * category changes only refilter locally.
     */
    private var poiLocation: Pair<Double, Double>? = null
    /**
     * Volatile so reads outside publish, such as the lookups in focusSurface and showCarry, see
     * the latest published value; writes happen only inside publish. The initial value restores
     * the saved workspace and focus before any network data exists.
     */
    @Volatile
    private var snapshot = RuntimeSnapshot(
        endpoints = RuntimeConfig.endpoints,
        workspaceKind = stateStore.workspaceKind(),
        focusedSurfaceId = stateStore.focusedSurfaceId(),
        fieldPlacesState = fieldPlacesState,
    )

    fun start() {
        refresh()
    }

    fun refresh() {
        // Publishes CONNECTING right away on the calling thread so the UI shows progress before
        // the background load starts.
        publish {
            snapshot.copy(
                status = RuntimeStatus.CONNECTING,
                message = "Validating identity through api.runtime.example.",
                signInUrl = null,
            )
        }
        executor.execute {
            try {
                // Identity is required: if it fails, the whole load falls into the catch blocks
                // below and no world is published.
                val identity = repository.loadIdentity()
                // The bridge is optional; a failure yields null, and the load continues with an
                // empty world and a partial-load message.
                val bridge = runCatching { repository.loadBridge() }.getOrNull()
                val surfaceRuntime = bridge?.surfaceRuntime
                val visiblePois = visiblePois()
                val worldSurfaces = surfaceRuntime?.surfaces.orEmpty()
                val worldStacks = surfaceRuntime?.stacks.orEmpty()
                // Only surfaces that are both in field_anchored placement mode and allowed to
                // anchor appear in the field view.
                val fieldSurfaces = surfaceRuntime?.surfaces.orEmpty()
                    .filter { it.placementMode == "field_anchored" && it.canFieldAnchor }
                val world = RuntimeWorld(
                    surfaces = worldSurfaces,
                    stacks = worldStacks,
                    poiObjects = visiblePois,
                    fieldSurfaces = fieldSurfaces,
                    socialObjects = bridge?.socialObjects ?: SocialObjects(),
                    memberCount = bridge?.memberCount ?: 0,
                )
                // Names the sources that failed so the READY message can list them; the bridge is
                // the only optional source here.
                val partialWorldNames = if (bridge == null) listOf("World bridge") else emptyList()
                // The saved focus is kept only if that surface still exists in the freshly loaded
                // world.
                val preferredFocusedSurfaceId = stateStore.focusedSurfaceId()
                    ?.takeIf { preferredId -> world.surfaces.any { it.surfaceId == preferredId } }
                // Fallback order: saved focus, then the carry_primary stack's focused surface,
                // then that stack's first surface in order, then the first surface overall. For
                // example, with no saved focus and a carry_primary stack whose focusedSurfaceId is
                // null and surfaceOrder is [b, a], the focus becomes b. The stack's id is not
                // checked against surfaces, so focusedSurface below can still be null.
                val focusedSurfaceId = preferredFocusedSurfaceId
                    ?: world.stacks.firstOrNull { it.stackId == "carry_primary" }?.focusedSurfaceId
                    ?: world.stacks.firstOrNull { it.stackId == "carry_primary" }?.surfaceOrder?.firstOrNull()
                    ?: world.surfaces.firstOrNull()?.surfaceId
                val focusedSurface = world.surfaces.firstOrNull { it.surfaceId == focusedSurfaceId }
                val focusedSurfaceUrl = focusedSurface?.sourceUrl
                publish {
                    snapshot.copy(
                        status = RuntimeStatus.READY,
                        message = if (partialWorldNames.isEmpty()) {
                            "Places field and Surface runtime loaded from World."
                        } else {
                            "Partial runtime loaded: ${partialWorldNames.joinToString(", ")} unavailable."
                        },
                        identity = identity,
                        world = world,
                        focusedSurfaceId = focusedSurfaceId,
                        fieldPlacesState = fieldPlacesState,
                        centerSurfaceTitle = focusedSurface?.title,
                        centerSurfaceUrl = focusedSurfaceUrl,
                        centerPanel = null,
                        centerSurfaceMessage = focusedSurfaceUrl?.let { "Loading ${focusedSurface.title}." },
                        signInUrl = null,
                    )
                }
                // Runs on the executor thread, so loadCenterSurface queues the content fetch
                // behind this task rather than in parallel with it.
                if (focusedSurface != null && focusedSurfaceUrl != null) {
                    loadCenterSurface(focusedSurface.title, focusedSurfaceUrl)
                }
            } catch (error: RuntimeHttpException) {
                // A 401 means the user must sign in; any other HTTP status is treated as the
                // service being down.
                val status = if (error.statusCode == 401) {
                    RuntimeStatus.AUTH_REQUIRED
                } else {
                    RuntimeStatus.WORLD_UNAVAILABLE
                }
                val message = if (error.statusCode == 401) {
                    "Authentication required by api.runtime.example."
                } else {
                    "Runtime service unavailable: HTTP ${error.statusCode}."
                }
                // Earlier identity and world data are kept in the snapshot; only status and
                // message change.
                publish { snapshot.copy(status = status, message = message, signInUrl = null) }
            } catch (error: Exception) {
                publish {
                    snapshot.copy(
                        status = RuntimeStatus.WORLD_UNAVAILABLE,
                        message = error.message?.takeIf { it.isNotBlank() } ?: "Runtime service unavailable.",
                    )
                }
            }
        }
    }

    fun showSignIn() {
        val returnTo = RuntimeConfig.endpoints.web
        // The return address is URL-encoded so its own scheme, slashes and query characters
        // survive inside the return_to parameter.
        val signInUrl = "${RuntimeConfig.endpoints.account}/account/login" +
            "?return_to=${URLEncoder.encode(returnTo, "UTF-8")}"
        publish {
            // Any open side panel is cleared so the sign-in view is not shown over it.
            snapshot.copy(
                status = RuntimeStatus.AUTHENTICATING,
                message = "Sign in through runtime.example, then return to the runtime.",
                signInUrl = signInUrl,
                panelTitle = null,
                panelUrl = null,
            )
        }
    }

    fun closeSignIn() {
        // Resets to the same state and message a 401 from refresh produces.
        publish { snapshot.copy(status = RuntimeStatus.AUTH_REQUIRED, message = "Authentication required by api.runtime.example.", signInUrl = null) }
    }

    fun focusSurface(surfaceId: String) {
        // Persists the CARRY workspace and the focus before publishing, so a later refresh or
        // showCarry restores this surface.
        stateStore.saveWorkspace(WorkspaceKind.CARRY)
        stateStore.saveFocus(surfaceId)
        // Looked up in the currently loaded world; an unknown id still becomes the focus, but the
        // center then has no title, URL or message.
        val surface = snapshot.world.surfaces.firstOrNull { it.surfaceId == surfaceId }
        val surfaceUrl = surface?.sourceUrl
        publish {
            snapshot.copy(
                workspaceKind = WorkspaceKind.CARRY,
                focusedSurfaceId = surfaceId,
                centerSurfaceTitle = surface?.title,
                centerSurfaceUrl = surfaceUrl,
                centerPanel = null,
                centerSurfaceMessage = surfaceUrl?.let { "Loading ${surface.title}." },
                panelTitle = null,
                panelUrl = null,
                panel = null,
                panelMessage = null,
            )
        }
        if (surface != null && surfaceUrl != null) {
            loadCenterSurface(surface.title, surfaceUrl)
        }
    }

    fun showField() {
        // The saved focus is left untouched, so switching back with showCarry can return to the
        // same surface.
        stateStore.saveWorkspace(WorkspaceKind.FIELD)
        publish {
            snapshot.copy(
                workspaceKind = WorkspaceKind.FIELD,
                focusedSurfaceId = null,
                centerSurfaceTitle = null,
                centerSurfaceUrl = null,
                centerPanel = null,
                centerSurfaceMessage = null,
                panelTitle = null,
                panelUrl = null,
                panel = null,
                panelMessage = null,
            )
        }
    }

    fun toggleFieldWorkspace() {
        if (snapshot.workspaceKind == WorkspaceKind.FIELD) {
            showCarry()
        } else {
            showField()
        }
    }

    fun showCarry() {
        stateStore.saveWorkspace(WorkspaceKind.CARRY)
        // Same fallback order as refresh, but every candidate id is resolved to an existing
        // surface; a carry_primary id that matches no surface falls through to the first surface
        // overall.
        val focusedSurface = snapshot.world.surfaces.firstOrNull { it.surfaceId == stateStore.focusedSurfaceId() }
            ?: snapshot.world.stacks.firstOrNull { it.stackId == "carry_primary" }
                ?.let { it.focusedSurfaceId ?: it.surfaceOrder.firstOrNull() }
                ?.let { surfaceId -> snapshot.world.surfaces.firstOrNull { it.surfaceId == surfaceId } }
            ?: snapshot.world.surfaces.firstOrNull()
        val surfaceId = focusedSurface?.surfaceId
        val surfaceUrl = focusedSurface?.sourceUrl
        publish {
            snapshot.copy(
                workspaceKind = WorkspaceKind.CARRY,
                focusedSurfaceId = surfaceId,
                centerSurfaceTitle = focusedSurface?.title,
                centerSurfaceUrl = surfaceUrl,
                centerPanel = null,
                centerSurfaceMessage = surfaceUrl?.let { "Loading ${focusedSurface.title}." },
                panelTitle = null,
                panelUrl = null,
                panel = null,
                panelMessage = null,
            )
        }
        if (focusedSurface != null && surfaceUrl != null) {
            loadCenterSurface(focusedSurface.title, surfaceUrl)
        }
    }

    /**
     * Remembers the location first so later radius or category changes can refetch for it.
     */
    fun refreshPois(latitude: Double, longitude: Double) {
        poiLocation = latitude to longitude
        executor.execute {
            try {
                val objects = repository.loadFieldNearby(
                    latitude,
                    longitude,
                    fieldPlacesState.radiusMeters,
                    fieldPlacesState.categories,
                )
                // Stores the unfiltered result; filtering happens in visiblePois against the state
                // current at publish time.
                rawPoiObjects = objects
                publish {
                    snapshot.copy(
                        world = snapshot.world.copy(poiObjects = visiblePois()),
                    )
                }
            } catch (_: Exception) {
                // POI fetch is best-effort.
            }
        }
    }

    fun setFieldPlacesRadius(radiusMeters: Int) {
        // Snap the requested radius to the supported steps.
        val snapped = when {
            // Examples: 300 becomes 500, 750 becomes 1000, 2000 becomes 5000, and zero or negative
            // values become 500.
            radiusMeters <= 500 -> 500
            radiusMeters <= 1_000 -> 1_000
            else -> 5_000
        }
        // Returning early on an unchanged radius avoids a redundant publish and network fetch.
        if (fieldPlacesState.radiusMeters == snapped) return
        fieldPlacesState = fieldPlacesState.copy(radiusMeters = snapped)
        // Refilters the cached places at once; they were fetched for the old radius until the
        // refetch below replaces them.
        publish { snapshot.copy(
            fieldPlacesState = fieldPlacesState,
            world = snapshot.world.copy(poiObjects = visiblePois()),
        ) }
        poiLocation?.let { (lat, lon) -> refreshPois(lat, lon) }
    }

    fun setFieldPlacesCategory(category: String, enabled: Boolean) {
        // Works on a copy so the comparison below can tell whether the toggle changed anything,
        // such as enabling an already-enabled category.
        val current = fieldPlacesState.categories.toMutableSet()
        if (enabled) current.add(category) else current.remove(category)
        // No change means no publish and no refetch.
        if (current == fieldPlacesState.categories) return
        fieldPlacesState = fieldPlacesState.copy(categories = current)
        publish { snapshot.copy(
            fieldPlacesState = fieldPlacesState,
            world = snapshot.world.copy(poiObjects = visiblePois()),
        ) }
        poiLocation?.let { (lat, lon) -> refreshPois(lat, lon) }
    }

    fun closeMainWindow() {
        // Switches to CARRY in the snapshot only; unlike showCarry it does not persist the
        // workspace, and focusedSurfaceId is kept.
        publish {
            snapshot.copy(
                workspaceKind = WorkspaceKind.CARRY,
                centerSurfaceTitle = null,
                centerSurfaceUrl = null,
                centerPanel = null,
                centerSurfaceMessage = null,
                panelTitle = null,
                panelUrl = null,
                panel = null,
                panelMessage = null,
            )
        }
    }

    fun openServicePanel(service: String) {
        // For service calendar this yields the path /world/panels/calendar under the world
        // endpoint and the title Calendar.
        val url = "${RuntimeConfig.endpoints.world}/world/panels/$service"
        val title = service.replaceFirstChar { it.titlecase() }
        loadNativePanel(title = title, url = url)
    }

    private fun filteredPois(): List<FieldObject> {
        // With no cached places or no enabled categories the result is empty, so disabling every
        // category hides all places.
        if (rawPoiObjects.isEmpty()) return emptyList()
        val enabled = fieldPlacesState.categories
        if (enabled.isEmpty()) return emptyList()
        return rawPoiObjects.filter { poi -> matchesFieldCategory(poi, enabled) }
    }

    private fun visiblePois(): List<FieldObject> {
        // Places with a blank summary get their formatted distance as summary, or an empty string
        // when the distance is unknown.
        return filteredPois().map { poi ->
            if (poi.summary.isBlank()) {
                poi.copy(summary = poi.distanceMeters?.let { RuntimeJson.formatDistance(it) }.orEmpty())
            } else {
                poi
            }
        }
    }

    private fun matchesFieldCategory(poi: FieldObject, enabled: Set<String>): Boolean {
        // Type, title and summary are joined and lowercased so keyword checks match regardless of
        // case and of which field holds the word.
        val haystack = listOf(poi.type, poi.title, poi.summary)
            .joinToString(" ")
            .lowercase(Locale.ROOT)
        // With ten or more categories enabled every place counts as a match, without any keyword
        // checks.
        if (enabled.size >= 10) return true
        // Substring matching: a title such as Central Station matches transit, and a category not
        // listed below never matches.
        return enabled.any { category ->
            when (category) {
                "coffee" -> haystack.contains("coffee") || haystack.contains("cafe") || haystack.contains("espresso")
                "hotels" -> haystack.contains("hotel") || haystack.contains("motel") || haystack.contains("lodging")
                "transit" -> haystack.contains("transit") || haystack.contains("station") || haystack.contains("bus") || haystack.contains("train") || haystack.contains("tram") || haystack.contains("rail")
                "shopping" -> haystack.contains("shop") || haystack.contains("shopping") || haystack.contains("mall") || haystack.contains("store") || haystack.contains("market")
                "gas" -> haystack.contains("gas") || haystack.contains("fuel") || haystack.contains("petrol")
                "food" -> haystack.contains("food") || haystack.contains("restaurant") || haystack.contains("dining") || haystack.contains("bakery") || haystack.contains("fast_food")
                "parks" -> haystack.contains("park") || haystack.contains("garden") || haystack.contains("playground") || haystack.contains("nature")
                "marinas" -> haystack.contains("marina") || haystack.contains("harbor") || haystack.contains("dock") || haystack.contains("harbour")
                "museums" -> haystack.contains("museum") || haystack.contains("gallery")
                "landmarks" -> haystack.contains("landmark") || haystack.contains("historic") || haystack.contains("monument") || haystack.contains("memorial") || haystack.contains("tourism")
                else -> false
            }
        }
    }

    private fun formatDistance(distanceMeters: Double): String {
        return if (distanceMeters < 1000) {
            "${distanceMeters.toInt()}"
        } else {
            String.format("", distanceMeters / 1000.0)
        }
    }

    fun openPanel(surface: RuntimeSurface) {
        // Surfaces without a source URL cannot open a panel, so the call is ignored.
        val sourceUrl = surface.sourceUrl ?: return
        val absoluteUrl = resolveRuntimeUrl(sourceUrl)
        loadNativePanel(title = surface.title, url = absoluteUrl)
    }

    fun openAction(action: RuntimeAction) {
        // Actions with a known form kind open a native form; every other action opens its URL as a
        // panel.
        val formKind = formKind(action)
        if (formKind != null) {
            publish {
                snapshot.copy(
                    formState = RuntimeFormState(
                        kind = formKind,
                        title = action.label,
                        action = action,
                    ),
                )
            }
            // Returning here leaves any open panel in place beneath the form.
            return
        }
        val absoluteUrl = resolveRuntimeUrl(action.url)
        loadNativePanel(title = action.label, url = absoluteUrl)
    }

    fun closePanel() {
        publish {
            snapshot.copy(
                panelTitle = null,
                panel = null,
                panelUrl = null,
                panelMessage = null,
                formState = null,
            )
        }
    }

    fun closeForm() {
        publish { snapshot.copy(formState = null) }
    }

    fun submitForm(fields: Map<String, String>) {
        val currentForm = snapshot.formState ?: return
        // Values are trimmed and blank fields dropped; for example {title: " Trip ", note: " "} is
        // sent as {title: Trip}.
        val cleanedFields = fields.mapValues { it.value.trim() }.filterValues { it.isNotBlank() }
        // The error field carries progress text here as well as failures.
        publish { snapshot.copy(formState = currentForm.copy(isSubmitting = true, error = "Submitting.")) }
        executor.execute {
            try {
                repository.submitAction(resolveRuntimeUrl(currentForm.action.url), cleanedFields)
                publish { snapshot.copy(formState = currentForm.copy(isSubmitting = false, error = "Created.")) }
                // Read after the submit returns, so it reflects whatever panel is open at that
                // moment.
                val currentPanelUrl = snapshot.panelUrl
                if (currentPanelUrl != null) {
                    // After a successful submit, the open panel is reloaded so it shows the new
                    // item, and the form closes.
                    runCatching {
                        val result = repository.loadPanel(currentPanelUrl)
                        publish {
                            snapshot.copy(
                                panel = result,
                                panelTitle = result.title,
                                panelMessage = null,
                                formState = null,
                            )
                        }
                    }.onFailure {
                        // If the panel reload fails or no panel is open, the whole runtime is
                        // reloaded instead; refresh queues its work behind this task, while the
                        // form is cleared immediately.
                        refresh()
                        publish { snapshot.copy(formState = null) }
                    }
                } else {
                    refresh()
                    publish { snapshot.copy(formState = null) }
                }
            } catch (error: RuntimeHttpException) {
                // Submit failures keep the form open with isSubmitting false and an error message,
                // so the user can retry.
                val message = if (error.statusCode == 401) {
                    "Authentication required."
                } else {
                    "Unable to submit: HTTP ${error.statusCode}."
                }
                publish { snapshot.copy(formState = currentForm.copy(isSubmitting = false, error = message)) }
            } catch (_: Exception) {
                publish { snapshot.copy(formState = currentForm.copy(isSubmitting = false, error = "Unable to submit.")) }
            }
        }
    }

    fun stop() {
        // shutdownNow interrupts the running task and drops queued ones; an ExecutorService that
        // has been shut down rejects new tasks, so no loading call should follow this.
        executor.shutdownNow()
    }

    /**
     * Builds the next snapshot from the current one and stores it under one lock, so that the
     * executor and the main thread never overwrite each other's changes.
     */
    @Synchronized
    private fun publish(next: () -> RuntimeSnapshot) {
        // The builder runs inside the lock, so it always reads the newest snapshot and no
        // concurrent update is lost between read and write.
        val published = next()
        snapshot = published
        // Posts the captured value rather than reading snapshot later, so each listener call sees
        // exactly the state that was published.
        mainHandler.post { listener.onRuntimeChanged(published) }
    }

    private fun loadNativePanel(title: String, url: String) {
        // Shows the title and a loading message right away and clears any previous panel content.
        publish { snapshot.copy(panelTitle = title, panelUrl = url, panel = null, panelMessage = "Loading $title.") }
        executor.execute {
            try {
                val panel = repository.loadPanel(url)
                // A blank title from the panel falls back to the requested title.
                publish { snapshot.copy(panel = panel, panelTitle = panel.title.ifBlank { title }, panelUrl = url, panelMessage = null) }
            } catch (_: Exception) {
                // On failure the URL stays set next to the message, while the native panel content
                // stays null.
                publish {
                    snapshot.copy(
                        panelTitle = title,
                        panelUrl = url,
                        panel = null,
                        panelMessage = "Native panel unavailable; loading web panel.",
                    )
                }
            }
        }
    }

    private fun loadCenterSurface(title: String, url: String) {
        executor.execute {
            try {
                // Unlike loadNativePanel, no loading state is published here; callers already set
                // the center title, URL and message.
                val panel = repository.loadPanel(url)
                publish {
                    snapshot.copy(
                        centerSurfaceTitle = panel.title.ifBlank { title },
                        centerSurfaceUrl = url,
                        centerPanel = panel,
                        centerSurfaceMessage = null,
                    )
                }
            } catch (_: Exception) {
                publish {
                    snapshot.copy(
                        centerSurfaceTitle = title,
                        centerSurfaceUrl = url,
                        centerPanel = null,
                        centerSurfaceMessage = "Unable to load surface content.",
                    )
                }
            }
        }
    }

    private fun resolveRuntimeUrl(url: String): String {
        return when {
            // Absolute URLs pass through; others are joined to the world endpoint. For example,
            // /panels/a and panels/a both become the world endpoint followed by /panels/a.
            url.startsWith("http://") || url.startsWith("https://") -> url
            url.startsWith("/") -> "${RuntimeConfig.endpoints.world}$url"
            else -> "${RuntimeConfig.endpoints.world}/$url"
        }
    }

    private fun formKind(action: RuntimeAction): RuntimeFormKind? {
        // Only these four action keys have native forms; any other key returns null and is opened
        // as a panel.
        return when (action.key) {
            "create_conversation" -> RuntimeFormKind.CREATE_CONVERSATION
            "start_thread" -> RuntimeFormKind.START_THREAD
            "create_calendar" -> RuntimeFormKind.CREATE_CALENDAR
            "create_community" -> RuntimeFormKind.CREATE_COMMUNITY
            else -> null
        }
    }
}
