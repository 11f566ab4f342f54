/*
 * Runs a two-tab QR exchange in which QrScreen holds the tab flag and a composition-bound
 * coroutine scope, and hands each tab a run callback that launches model work and turns a
 * SignedOut into onSignedOut. MineTab follows MineQrModel's state flow, times the expiry of a
 * READY token and offers a reload. ScanTab follows ScanModel's state, handles the camera
 * permission round trip and mounts CameraPreview only while scanning. CameraPreview binds CameraX
 * preview and analysis to the lifecycle, and analyze wraps each frame's luminance plane for
 * QrCode.decode; decoded strings go back through run into ScanModel.onScanned.
 */
package com.dalvitro.evomessenger.ui.qr

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalvitro.evomessenger.auth.SignedOut
import com.dalvitro.evomessenger.design.Copy
import com.dalvitro.evomessenger.ui.AlertText
import com.dalvitro.evomessenger.ui.BackIconButton
import com.dalvitro.evomessenger.ui.GhostButton
import com.dalvitro.evomessenger.ui.PrimaryButton
import com.dalvitro.evomessenger.ui.StatusText
import com.dalvitro.evomessenger.ui.spaceUnit
import com.google.zxing.PlanarYUVLuminanceSource
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Compose screen for the QR friend exchange: the "Mine" tab shows this
// device's token as a QR code, the "Scan" tab reads one with CameraX + ZXing.

private const val QR_SIZE_DP = 240

/**
 * Two-tab QR screen. [mine] backs the "Mine" tab, [scan] the "Scan" tab.
 * Default tab is "Mine". A [SignedOut] raised by model work is routed to
 * [onSignedOut].
 */
@Composable
fun QrScreen(
    mine: MineQrModel,
    scan: ScanModel,
    onBack: () -> Unit,
    onSignedOut: suspend () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes; false means the "Mine"
    // tab, which is the default.
    var showScan by rememberSaveable { mutableStateOf(false) }
    // Coroutines launched through this scope are cancelled when QrScreen leaves the composition,
    // and that includes pending loads and redeems.
    val scope = rememberCoroutineScope()

    // Load this device's token when the screen mounts.
    LaunchedEffect(mine) {
        // Keyed by the model instance, so passing a different MineQrModel reloads it; a SignedOut
        // from load goes to onSignedOut instead of escaping.
        scope.runGuarded(onSignedOut) { mine.load() }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the title's weight(1f) takes whatever width the back button leaves.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(3 * spaceUnit),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackIconButton(Copy.t("qr.back"), onClick = onBack)
            Text(
                text = Copy.t("qr.title"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // The active tab is drawn as a PrimaryButton with a no-op click, and the inactive one as a
        // GhostButton that flips showScan; equal weights split the row in half.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 3 * spaceUnit),
            horizontalArrangement = Arrangement.spacedBy(2 * spaceUnit),
            verticalAlignment = Alignment.Top,
        ) {
            if (showScan) {
                GhostButton(
                    text = Copy.t("qr.tabMine"),
                    onClick = { showScan = false },
                    modifier = Modifier.weight(1f),
                )
                PrimaryButton(
                    text = Copy.t("qr.tabScan"),
                    onClick = {},
                    modifier = Modifier.weight(1f),
                )
            } else {
                PrimaryButton(
                    text = Copy.t("qr.tabMine"),
                    onClick = {},
                    modifier = Modifier.weight(1f),
                )
                GhostButton(
                    text = Copy.t("qr.tabScan"),
                    onClick = { showScan = true },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Only one tab is in the composition at a time, so switching to "Mine" disposes ScanTab
        // and, with it, CameraPreview's camera binding, while switching away cancels MineTab's
        // expiry wait.
        if (showScan) {
            // Adapts runGuarded to the (suspend () -> Unit) -> Unit shape the tabs expect, so tab
            // code never sees onSignedOut.
            ScanTab(scan) { block -> scope.runGuarded(onSignedOut) { block() } }
        } else {
            MineTab(mine) { block -> scope.runGuarded(onSignedOut) { block() } }
        }
    }
}

/**
 * Launches [block] in this scope; a [SignedOut] thrown by it is routed to
 * [onSignedOut].
 */
private fun CoroutineScope.runGuarded(onSignedOut: suspend () -> Unit, block: suspend () -> Unit) {
    launch {
        try {
            block()
        } catch (_: SignedOut) {
            onSignedOut()
        }
    }
}

// ---------------------------------------------------------- "Mine" tab

@Composable
private fun MineTab(model: MineQrModel, run: (suspend () -> Unit) -> Unit) {
    val st by model.state.collectAsState()

    // While a token is shown, wait out its remaining time and let the model
    // expire it.
    LaunchedEffect(st) {
        if (st.phase == MineQrPhase.READY) {
            delay(model.remainingMs())
            model.expireIfDue()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(3 * spaceUnit),
        verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (st.phase) {
            MineQrPhase.LOADING -> StatusText(Copy.t("qr.loading"))
            MineQrPhase.READY -> {
                // A READY state with a null token shows only the hint text.
                st.token?.let { QrImage(value = it) }
                Text(
                    text = Copy.t("qr.mineHint"),
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            MineQrPhase.EXPIRED -> {
                Text(
                    text = Copy.t("qr.expired"),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Every refresh button goes through run, so a SignedOut during the reload still
                // reaches onSignedOut.
                PrimaryButton(Copy.t("qr.refresh")) { run { model.load() } }
            }
            MineQrPhase.ERROR -> {
                AlertText(Copy.t("qr.mineError"))
                PrimaryButton(Copy.t("qr.refresh")) { run { model.load() } }
            }
            MineQrPhase.OFFLINE -> {
                AlertText(Copy.t("qr.offline"))
                PrimaryButton(Copy.t("qr.refresh")) { run { model.load() } }
            }
        }
    }
}

/** Renders [value] as a dark-on-light square QR; the encoded payload is [value] verbatim. */
@Composable
private fun QrImage(value: String) {
    // Keyed on value, so the matrix is encoded again only when the token changes, not on every
    // recomposition.
    val matrix = remember(value) { QrCode.encode(value) }
    val dark = Color(0xFF14171A)
    val light = Color(0xFFFAFBFC)
    val label = Copy.t("qr.mineImageLabel")
    // The background is painted before padding, so a light margin of 2 * spaceUnit surrounds the
    // drawn modules.
    Canvas(
        modifier = Modifier
            .size(QR_SIZE_DP.dp)
            .background(light)
            .padding(2 * spaceUnit)
            .semantics { contentDescription = label },
    ) {
        // The cell size comes from the padded drawing width, so the code fills the area whatever
        // the module count. With a 200 px area and 25 modules, cell is 8 px and module (3, 4) has
        // its top-left at (24, 32).
        val cell = size.width / matrix.size
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix[x, y]) {
                    drawRect(
                        color = dark,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

// --------------------------------------------------------- "Scan" tab

@Composable
private fun ScanTab(model: ScanModel, run: (suspend () -> Unit) -> Unit) {
    val st by model.state.collectAsState()
    val context = LocalContext.current

    // The system dialog's result is forwarded either way, so the model receives denials as well as
    // grants.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> model.onPermission(granted) }

    // Check the camera permission on mount, asking for it if missing.
    LaunchedEffect(model) {
        // An existing grant skips the dialog and goes straight to onPermission(true).
        if (context.cameraGranted()) {
            model.onPermission(true)
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    // Re-check on resume so a grant made in system settings is picked up.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Only a grant is reported here, so a denied state stays until the user grants access in
        // settings or through the retry button.
        if (context.cameraGranted()) {
            model.onPermission(true)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(3 * spaceUnit),
        verticalArrangement = Arrangement.spacedBy(2 * spaceUnit),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (st.phase) {
            ScanPhase.CHECKING_PERMISSION -> StatusText(Copy.t("qr.checking"))
            ScanPhase.SCANNING -> {
                Text(
                    text = Copy.t("qr.scanHint"),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                CameraPreview(
                    onValue = { v -> run { model.onScanned(v) } },
                    onFailed = { model.onCameraFailed() },
                )
            }
            ScanPhase.REDEEMING -> StatusText(Copy.t("qr.redeeming"))
            ScanPhase.DONE -> {
                Text(
                    text = Copy.t("qr.done", "name" to (st.friendName.orEmpty())),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                GhostButton(Copy.t("qr.scanAgain")) { model.scanAgain() }
            }
            ScanPhase.ALREADY_FRIENDS -> {
                Text(
                    text = Copy.t("qr.already"),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                GhostButton(Copy.t("qr.scanAgain")) { model.scanAgain() }
            }
            ScanPhase.DENIED -> {
                AlertText(Copy.t("qr.permDenied"))
                PrimaryButton(Copy.t("qr.openSettings")) { context.openAppSettings() }
                // Asks for the permission again through the same launcher, so its result returns
                // via onPermission.
                GhostButton(Copy.t("qr.permRetry")) { launcher.launch(Manifest.permission.CAMERA) }
            }
            ScanPhase.CAMERA_FAILED -> {
                AlertText(Copy.t("qr.cameraFail"))
                GhostButton(Copy.t("qr.scanAgain")) { model.scanAgain() }
            }
            ScanPhase.INVALID, ScanPhase.RATE_LIMITED, ScanPhase.OFFLINE, ScanPhase.ERROR -> {
                // Picks the copy key for the four error phases; the else branch can only be ERROR,
                // because the outer branch admits just these four.
                val reason = when (st.phase) {
                    ScanPhase.INVALID -> "qr.invalid"
                    ScanPhase.RATE_LIMITED -> "qr.rateLimited"
                    ScanPhase.OFFLINE -> "qr.offline"
                    else -> "qr.error"
                }
                AlertText(Copy.t(reason))
                PrimaryButton(Copy.t("qr.scanAgain")) { model.scanAgain() }
            }
        }
    }
}

/**
 * Returns true only for PERMISSION_GRANTED, so any other result counts as not granted.
 */
private fun Context.cameraGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

private fun Context.openAppSettings() {
    // The package URI points the details-settings action at this app's own page. NEW_TASK is
    // needed because the receiver may be a non-Activity Context.
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no activity can handle the intent, or the launch is refused, the button does nothing.
    try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // No settings screen to open.
    } catch (_: SecurityException) {
        // Not allowed to open it; ignored.
    }
}

/**
 * CameraX preview + ZXing analyzer. Binds to the lifecycle, decodes each frame's
 * Y plane, forwards a decoded value via [onValue], and unbinds/shuts the
 * executor on dispose.
 */
@Composable
private fun CameraPreview(onValue: (String) -> Unit, onFailed: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Remembered so the same PreviewView survives recomposition; AndroidView's factory returns it,
    // and the bound Preview draws into its surface.
    val previewView = remember { PreviewView(context) }
    // The analyzer outlives recompositions, so it reads the latest callbacks through these holders
    // without having to rebind the camera.
    val currentOnValue = rememberUpdatedState(onValue)
    val currentOnFailed = rememberUpdatedState(onFailed)

    // Bind the back camera once the provider is ready; a failed bind reports
    // through onFailed. On dispose, shut the analysis executor and unbind.
    DisposableEffect(owner) {
        // A single thread means frames are analysed one at a time, in order.
        val executor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var provider: ProcessCameraProvider? = null
        // Set on dispose, so a provider that arrives afterwards binds nothing.
        var disposed = false

        // The listener runs on the main executor, the same thread as onDispose, so the disposed
        // check and the flag update cannot interleave.
        providerFuture.addListener(
            {
                if (disposed) return@addListener
                try {
                    val p = providerFuture.get()
                    // Stored before binding so onDispose can unbind; if disposal comes first,
                    // provider stays null and the listener returns early.
                    provider = p
                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }
                    val analysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .also { ia ->
                            ia.setAnalyzer(executor, ImageAnalysis.Analyzer { image ->
                                analyze(image) { v -> currentOnValue.value(v) }
                            })
                        }
                    // The process-wide provider may still hold earlier use cases, so they are
                    // cleared before the preview and analysis are bound to the back camera.
                    p.unbindAll()
                    p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                } catch (_: Exception) {
                    currentOnFailed.value()
                }
            },
            ContextCompat.getMainExecutor(context),
        )
        onDispose {
            disposed = true
            // shutdown lets a running analysis finish but accepts no new frames.
            executor.shutdown()
            provider?.unbindAll()
        }
    }

    // The preview is shown as a full-width square.
    AndroidView(
        factory = { previewView },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
    )
}

/**
 * Decodes the Y plane of one analysis frame and passes a found value to
 * [onValue]. The row stride is used as the data width so padded rows are
 * handled. The frame is always closed so analysis keeps receiving frames.
 */
private fun analyze(image: ImageProxy, onValue: (String) -> Unit) {
    try {
        // For the default YUV_420_888 analysis format, plane 0 is the luminance plane, which is
        // all ZXing needs.
        val plane = image.planes[0]
        val buffer = plane.buffer
        // Copies the plane's remaining bytes into an array; get advances the buffer position.
        val data = ByteArray(buffer.remaining())
        buffer.get(data)
        // rowStride is the data width while the crop is image.width wide. With width 640 and
        // rowStride 704, each row's trailing 64 padding bytes fall outside the crop.
        val source = PlanarYUVLuminanceSource(
            data, plane.rowStride, image.height,
            0, 0, image.width, image.height, false,
        )
        // A null result means no code was found in the frame, so nothing is forwarded.
        QrCode.decode(source)?.let(onValue)
    } catch (_: Exception) {
        // A bad/undecodable frame is non-fatal; the next frame retries.
    } finally {
        // Closing in finally releases the frame on every path; under KEEP_ONLY_LATEST the next
        // frame is delivered only after this one is closed.
        image.close()
    }
}
