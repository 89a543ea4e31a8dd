package com.bridatro.takip

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun RadarHudScreen(
    state: HudState,
    appConfig: AppConfigData,
    zoomOptions: List<Int>,
    onZoomChange: (Int) -> Unit,
    onAutoZoomChanged: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF010804))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        InfoBar(state = state)

        Spacer(Modifier.height(6.dp))
        ZoomControls(
            state = state,
            zoomOptions = zoomOptions,
            onZoomChange = onZoomChange,
            onAutoZoomChanged = onAutoZoomChanged,
        )

        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the radar all height left after the info bar, zoom row and optional ad,
        // so those fixed-height parts must stay siblings in this Column.
        SonarPanel(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        )

        // The banner appears only when ads are enabled, the unit id is non-empty and the status is
        // not KILL_SWITCH; otherwise no spacer is added, so the radar panel takes that space too.
        if (appConfig.ads_enabled && appConfig.banner_ad_unit_id.isNotEmpty() && state.status != HudStatus.KILL_SWITCH) {
            Spacer(Modifier.height(6.dp))
            SmallBottomAd(appConfig = appConfig)
        }
    }
}

@Composable
private fun InfoBar(state: HudState) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF051A0E),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // HIZ
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "${state.currentSpeed}",
                    color = Color(0xFF4ADE80),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                )
                Text(
                    text = "km/s",
                    color = Color(0xFF4ADE80).copy(alpha = 0.5f),
                    fontSize = 10.sp,
                )
            }

            // ORTA - En yakın nesne veya durum mesajı
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Only ACTIVE shows the nearest-object summary; each other status shows its own line.
                when (state.status) {
                    HudStatus.ACTIVE -> {
                        Text(
                            text = state.nearestSummary,
                            color = Color(0xFFD1FAE5),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp,
                        )
                    }
                    HudStatus.STALE_GPS -> {
                        Text(
                            text = "GPS bekleniyor",
                            color = Color(0xFFD1FAE5),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                    HudStatus.UPDATING_LOCAL -> {
                        Text(
                            text = "Veri senkronize ediliyor",
                            color = Color(0xFFD1FAE5),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                    HudStatus.KILL_SWITCH -> {
                        Text(
                            text = "Güncelleme gerekli",
                            color = Color(0xFFFCA5A5),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // SAĞ İste küçük sayaçlar (Küçük Yuvarlak Işıklar ile)
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFF6B6B)),
                    )
                    Text(
                        text = "${state.radarCount}",
                        color = Color(0xFFFF6B6B),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFBBF24)),
                    )
                    Text(
                        text = "${state.edsCount}",
                        color = Color(0xFFFBBF24),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@Composable
private fun ZoomControls(
    state: HudState,
    zoomOptions: List<Int>,
    onZoomChange: (Int) -> Unit,
    onAutoZoomChanged: (Boolean) -> Unit,
) {
    // indexOf gives -1 when the current diameter is not in zoomOptions; clamping to 0 means minus
    // stays disabled and plus jumps to the second option. With options [1, 2, 5] and a zoom of 3,
    // plus picks 2.
    val currentIndex = zoomOptions.indexOf(state.zoomDiameterKm).coerceAtLeast(0)
    // While auto zoom is on, both buttons are disabled, so only the switch changes zoom. With an
    // empty zoomOptions, lastIndex is -1 and both buttons stay disabled.
    val canDecrease = !state.autoZoomEnabled && currentIndex > 0
    val canIncrease = !state.autoZoomEnabled && currentIndex < zoomOptions.lastIndex

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF051A0E),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ZoomActionButton(
                label = "\u2212",
                enabled = canDecrease,
                onClick = MainActivityZoomControlsDecrease(canDecrease, onZoomChange, zoomOptions, currentIndex),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${state.zoomDiameterKm} km",
                    color = Color(0xFF4ADE80),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (state.autoZoomEnabled) "OTOMATİK" else "MANUEL",
                    color = Color.White.copy(alpha = 0.45f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Switch(
                    checked = state.autoZoomEnabled,
                    onCheckedChange = onAutoZoomChanged,
                    modifier = Modifier.height(24.dp),
                )
            }

            ZoomActionButton(
                label = "+",
                enabled = canIncrease,
                onClick = MainActivityZoomControlsIncrease(canIncrease, onZoomChange, zoomOptions, currentIndex),
            )
        }
    }
}

@Composable
private fun ZoomActionButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable with enabled = false ignores taps. The dimmed background and label are the only
    // sign that the button is off.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) Color(0xFF0F3D22) else Color.White.copy(alpha = 0.06f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) Color(0xFF4ADE80) else Color.White.copy(alpha = 0.2f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun SonarPanel(
    state: HudState,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        SonarRadarCanvas(
            state = state,
            modifier = Modifier.fillMaxSize(),
        )

        // Only these three statuses cover the radar. The Box draws children in order, so the
        // overlay sits above the canvas; any other status leaves the radar clear.
        when (state.status) {
            HudStatus.UPDATING_LOCAL -> {
                StatusOverlay(
                    title = "İlk senkronizasyon",
                    description = state.subMessage,
                    loading = true,
                )
            }
            HudStatus.STALE_GPS -> {
                StatusOverlay(
                    title = "GPS bekleniyor",
                    description = state.subMessage,
                    loading = false,
                )
            }
            HudStatus.KILL_SWITCH -> {
                StatusOverlay(
                    title = "Güncelleme gerekli",
                    description = state.subMessage,
                    loading = false,
                )
            }
            else -> Unit
        }
    }
}

@Composable
private fun StatusOverlay(
    title: String,
    description: String,
    loading: Boolean = false,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color.Black.copy(alpha = 0.72f),
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 220.dp)
                .padding(horizontal = 18.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color(0xFF6EE7B7),
                    strokeWidth = 2.dp,
                )
            }
            Text(
                text = title,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = description,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 11.sp,
                lineHeight = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun SonarRadarCanvas(
    state: HudState,
    modifier: Modifier = Modifier,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "sonar")
    // One full turn every 9000 ms at constant speed, 40° per second. Restart jumps from 360 back
    // to 0, which is the same rotation, so the beam never visibly jumps. Inside the rotation the
    // fan spans -155° to -90°, ending on the beam line, which points straight up. Since positive
    // rotation is clockwise, the fan trails behind the beam.
    val sweepAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(9000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sweep"
    )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Profesyonel Vektör Çizim ve Tarama Animasyonu
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Using 96% of half the shorter side leaves a margin, so the 2 dp outer stroke is not
            // clipped at the canvas edge. A 400×300 px canvas gives 150 * 0.96 = 144 px.
            val outerRadius = size.minDimension / 2f * 0.96f
            val cx = center.x
            val cy = center.y

            // 1. Arka plan tarama alanı gradyan dolgusu
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF112B1A),
                        Color(0xFF091811),
                        Color(0xFF040E08),
                    ),
                    center = center,
                    radius = outerRadius,
                ),
                radius = outerRadius,
                center = center
            )

            // 2. Eş merkezli halkalar (Işık çizgileri)
            val ringAlphas = floatArrayOf(0.20f, 0.28f, 0.36f, 0.55f)
            // Ring i has radius outerRadius * i / 4; with 144 px that gives 36, 72, 108 and 144.
            // Alpha rises outward, and only the outermost ring is 2 dp thick.
            for (i in 1..4) {
                val alpha = ringAlphas[i - 1]
                drawCircle(
                    color = Color(0xFF4ADE80).copy(alpha = alpha),
                    radius = outerRadius * i / 4f,
                    center = center,
                    style = Stroke(width = if (i == 4) 2.dp.toPx() else 1.dp.toPx())
                )
            }

            // 3. İç çapraz ekseni çizgileri
            val gridLineColor = Color(0xFF6EE7B7).copy(alpha = 0.22f)
            val lineWidth = 0.8.dp.toPx()
            drawLine(
                color = gridLineColor,
                start = Offset(cx - outerRadius, cy),
                end = Offset(cx + outerRadius, cy),
                strokeWidth = lineWidth
            )
            drawLine(
                color = gridLineColor,
                start = Offset(cx, cy - outerRadius),
                end = Offset(cx, cy + outerRadius),
                strokeWidth = lineWidth
            )

            // Diagonal nokta eksen çizgileri
            val diagonalOffset = outerRadius * 0.707f
            val diagColor = Color(0xFF6EE7B7).copy(alpha = 0.10f)
            // diagonalOffset is outerRadius * 0.707, about 1/√2, so both diagonals end on the outer
            // circle at 45°.
            drawLine(diagColor, Offset(cx - diagonalOffset, cy - diagonalOffset), Offset(cx + diagonalOffset, cy + diagonalOffset), lineWidth)
            drawLine(diagColor, Offset(cx + diagonalOffset, cy - diagonalOffset), Offset(cx - diagonalOffset, cy + diagonalOffset), lineWidth)

            // 4. Dönen tarama ışık fanı (Radar beam)
            withTransform({ rotate(sweepAngle, center) }) {
                // Işık fanı hüzmesi
                drawArc(
                    color = Color(0xFF4ADE80).copy(alpha = 0.12f),
                    startAngle = -155f,
                    sweepAngle = 65f,
                    useCenter = true,
                    topLeft = Offset(cx - outerRadius, cy - outerRadius),
                    size = Size(outerRadius * 2, outerRadius * 2)
                )
                // Işık fanını keskin tutan ana tarama ışını
                drawLine(
                    color = Color(0xFF86EFAC).copy(alpha = 0.75f),
                    start = center,
                    end = Offset(cx, cy - outerRadius),
                    strokeWidth = 2.dp.toPx()
                )
            }

            // 5. Tam olarak belirlenen çap ve oranlara göre noktaların çizimi
            val visibleRadiusMeters = state.zoomDiameterKm * 500f // km'yi metreye çeviren oran
            // zoomDiameterKm * 500 turns the diameter in km into a radius in metres; a 4 km zoom
            // covers 2000 m from the centre. The distance ratio is clamped to 1, so points beyond
            // the zoom are pinned to the rim instead of being drawn off the disc.
            state.points.forEach { point ->
                val distanceRatio = (point.distanceMeters / visibleRadiusMeters).coerceIn(0f, 1f)

                // Aza dönme açısını çıkarma (üst derece = 0 dönme açısına göre pozisyon)
                val angleRad = (point.relativeBearing - 90f) * (PI.toFloat() / 180f)
                // The 0.92 factor keeps even clamped markers and their halos inside the rim. At
                // 144 px, a point 1000 m away on a 4 km zoom lands 144 * 0.5 * 0.92 ≈ 66 px from
                // the centre.
                val pointDist = outerRadius * distanceRatio * 0.92f // Merkezden kenara oran (padding bırakmak için)

                // Subtracting 90° converts a compass-style bearing (0 = up, clockwise) to canvas
                // angles, where 0 points right and y grows downward. Bearing 0 gives x = cx and y
                // = cy - pointDist, straight up; bearing 90 points right.
                val x = cx + pointDist * cos(angleRad)
                val y = cy + pointDist * sin(angleRad)

                // Tip renk ve boyut standardı
                val pointColor = point.type.color
                // The when has no else, so any new marker type must get a size here or this stops
                // compiling. The pixel floors keep markers visible on small canvases: at 144 px
                // the radar size 4.03 is raised to 5.
                val pointRadius = when (point.type) {
                    SonarMarkerType.RADAR -> (outerRadius * 0.028f).coerceAtLeast(5f)
                    SonarMarkerType.EDS -> (outerRadius * 0.025f).coerceAtLeast(4.5f)
                    SonarMarkerType.CORRIDOR -> (outerRadius * 0.020f).coerceAtLeast(4f)
                    SonarMarkerType.CONTROL_POINT -> (outerRadius * 0.020f).coerceAtLeast(4f)
                }

                // Halka şeklinde dış ışıma parlaması
                drawCircle(
                    color = pointColor.copy(alpha = 0.22f),
                    radius = pointRadius * 2.8f,
                    center = Offset(x, y)
                )
                // Ana nokta
                drawCircle(
                    color = pointColor,
                    radius = pointRadius,
                    center = Offset(x, y)
                )
            }

            // 6. Dışa doğru radar tarama kenarlık çemberi
            drawCircle(
                color = Color(0xFF4ADE80).copy(alpha = 0.45f),
                radius = outerRadius,
                center = center,
                style = Stroke(width = 2.dp.toPx())
            )
        }

        // 7. Üst kısımda yön bilgisini gösteren yazı
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is rounded to whole degrees, and the "N" prefix is shown no matter what
            // the heading is.
            Text(
                text = "N ${state.headingDegrees.roundToInt()}°",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFF86EFAC).copy(alpha = 0.7f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

@Composable
private fun SmallBottomAd(appConfig: AppConfigData) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp, max = 90.dp),
        contentAlignment = Alignment.Center
    ) {
        // The factory runs once per AndroidView instance, so the banner's first request is made
        // when the view is created, not on each recomposition.
        AndroidView(
            factory = { context ->
                AdView(context).apply {
                    // AdSize.BANNER is 320×50 dp; the surrounding Box reserves 50 to 90 dp of
                    // height for it.
                    setAdSize(AdSize.BANNER)
                    adUnitId = appConfig.banner_ad_unit_id
                    loadAd(AdRequest.Builder().build())
                }
            },
            modifier = Modifier.fillMaxWidth(),
            update = { adView ->
                if (adView.adUnitId != appConfig.banner_ad_unit_id) {
                    adView.adUnitId = appConfig.banner_ad_unit_id
                    adView.loadAd(AdRequest.Builder().build())
                }
            }
        )
    }
}

/**
 * Shows the radar HUD and runs the engine: the master's config and kill switch, GPS fixes turned
 * into sonar points from the cached radar items, and the route tasks that it runs through EGM for
 * the master.
 */
class MainActivity : ComponentActivity() {
    val hudState = mutableStateOf(HudState())
    val appConfigState = mutableStateOf(AppConfigData(ads_enabled = false, banner_ad_unit_id = "", min_supported_version = 0))
    val zoomOptionsKm = listOf(2, 5, 10, 20, 50)

    private val gson = Gson()
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }
    private val workerId by lazy {
        prefs.getString(KEY_WORKER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_WORKER_ID, it).apply() }
    }
    private val masterApi by lazy { retrofit(R.string.master_base_url).create(MasterApi::class.java) }
    private val egmApi by lazy { retrofit(R.string.egm_base_url).create(EgmApi::class.java) }
    private var cachedRadars: List<RadarItem> = emptyList()
    private var lastLocation: Location? = null
    private var engineRunning = false
    private var syncJob: Job? = null
    private var staleJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cachedRadars = loadCachedRadarsFromPrefs()
        setContent { MainActivityOnCreateContent(this) }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        } else {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
        }
        startAppEngine()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        }
    }

    fun handleManualZoomChange(zoomKm: Int) {
        hudState.value = hudState.value.copy(zoomDiameterKm = zoomKm)
    }

    fun handleAutoZoomChanged(enabled: Boolean) {
        val state = hudState.value.copy(autoZoomEnabled = enabled)
        hudState.value = if (enabled) state.copy(zoomDiameterKm = autoZoomKm(state.points)) else state
    }

    /** The HUD for status with the last fix's speed, heading, points, counters and nearest summary. */
    fun buildHudState(status: HudStatus, message: String, subMessage: String): HudState {
        val current = hudState.value.copy(status = status, message = message, subMessage = subMessage)
        val location = lastLocation ?: return current
        val measured = cachedRadars.map { it to measure(location, it) }
        val points = buildSonarPoints(location, measured)
        return current.copy(
            currentSpeed = (location.speed * 3.6f).roundToInt(),
            headingDegrees = location.bearing,
            points = points,
            nearestSummary = nearestSummary(measured),
            radarCount = points.count { it.type == SonarMarkerType.RADAR },
            edsCount = points.count { it.type == SonarMarkerType.EDS },
            otherCount = points.count { it.type != SonarMarkerType.RADAR && it.type != SonarMarkerType.EDS },
            zoomDiameterKm = if (current.autoZoomEnabled) autoZoomKm(points) else current.zoomDiameterKm,
        )
    }

    private fun startAppEngine() = lifecycleScope.launch {
        runCatching { masterApi.getAppConfig() }
            .onSuccess { appConfigState.value = it.data }
            .onFailure { Log.w(TAG, "Config could not be fetched; defaults stay", it) }
        val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        if (versionCode < appConfigState.value.min_supported_version) return@launch startAppEngineKillSwitch()
        engineRunning = true
        while (true) {
            delay(ENGINE_ROUND_MS)
            runCatching { runRouteTasks(masterApi.getTasks(TaskRequest(workerId, TASK_LIMIT)).data) }
                .onFailure { Log.w(TAG, "Worker round failed", it) }
            lastLocation?.let { location ->
                runCatching { refreshNearbyRadars(location) }.onFailure { Log.w(TAG, "Nearby refresh failed", it) }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        (getSystemService(LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_INTERVAL_MS, 0f, LocationListener { onLocation(it) })
    }

    private fun onLocation(location: Location) {
        if (hudState.value.status == HudStatus.KILL_SWITCH) return
        lastLocation = location
        staleJob?.cancel()
        staleJob = lifecycleScope.launch {
            delay(STALE_GPS_MS)
            hudState.value = HudState().let { startup -> buildHudState(HudStatus.STALE_GPS, startup.message, startup.subMessage) }
        }
        when {
            syncJob != null -> Unit
            engineRunning && cachedRadars.isEmpty() -> syncJob = lifecycleScope.launch { firstSync(location) }
            else -> showFix(location)
        }
    }

    private fun showFix(location: Location) {
        val position = String.format(Locale.US, "%.5f, %.5f", location.latitude, location.longitude)
        hudState.value = buildHudState(HudStatus.ACTIVE, location.provider.orEmpty(), position)
    }

    private suspend fun firstSync(location: Location) {
        startAppEngineUpdating()
        try {
            val request = LocalTaskRequest(workerId, location.latitude, location.longitude, TASK_LIMIT)
            runRouteTasks(masterApi.getLocalTasks(request).data)
            refreshNearbyRadars(location)
        } catch (e: Exception) {
            Log.w(TAG, "First sync failed", e)
        } finally {
            syncJob = null
        }
        showFix(lastLocation ?: location)
    }

    /** Runs each task through EGM and submits the successful answers to the master. */
    private suspend fun runRouteTasks(tasks: List<RouteTask>) {
        val results = tasks.mapNotNull { task ->
            val answer = with(task) {
                egmApi.createRoute(from_city_id, from_district_id, from_lat, from_lng, to_city_id, to_district_id, to_lat, to_lng)
            }
            answer.data?.takeIf { answer.success }?.let { TaskResult(task.task_id, it) }
        }
        if (results.isNotEmpty()) masterApi.submitTasks(SubmitRequest(workerId, results))
    }

    private suspend fun refreshNearbyRadars(location: Location) {
        val radars = masterApi.getNearbyRadars(workerId, location.latitude, location.longitude, NEARBY_RADIUS_METERS).data
        cachedRadars = radars
        prefs.edit().putString(KEY_RADARS, gson.toJson(radars)).apply()
        hudState.value = hudState.value.let { buildHudState(it.status, it.message, it.subMessage) }
    }

    private fun loadCachedRadarsFromPrefs(): List<RadarItem> =
        prefs.getString(KEY_RADARS, null)
            ?.let { gson.fromJson<List<RadarItem>>(it, MainActivityLoadCachedRadarsFromPrefsType().type) }
            .orEmpty()

    /** The points of the measured items, with bearings relative to the fix's heading, nearest first. */
    private fun buildSonarPoints(location: Location, measured: List<Pair<RadarItem, FloatArray>>): List<SonarPoint> =
        measured.map { (item, distanceAndBearing) ->
            val (distance, bearing) = distanceAndBearing
            SonarPoint(distance, ((bearing - location.bearing) % 360f + 360f) % 360f, markerType(item))
        }.sortedWith(MainActivityBuildSonarPointsComparator())

    private fun nearestSummary(measured: List<Pair<RadarItem, FloatArray>>): String {
        val (item, distanceAndBearing) = measured.minByOrNull { it.second[0] } ?: return "Yakında nokta yok"
        val distance = distanceAndBearing[0]
        val limit = if (item.speed_limit > 0) " · ${item.speed_limit} km/s" else ""
        return "${markerType(item).label}: ${item.name}\n${distance.roundToInt()} m$limit"
    }

    /** The smallest zoom whose radius reaches the nearest point, else the largest. */
    private fun autoZoomKm(points: List<SonarPoint>): Int {
        val nearest = points.firstOrNull() ?: return zoomOptionsKm.last()
        return zoomOptionsKm.firstOrNull { it * 500f >= nearest.distanceMeters } ?: zoomOptionsKm.last()
    }

    private fun retrofit(baseUrl: Int): Retrofit = Retrofit.Builder()
        .baseUrl(getString(baseUrl))
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    private companion object {
        const val TAG = "MainActivity"
        const val PREFS_NAME = "takip"
        const val KEY_WORKER_ID = "worker_id"
        const val KEY_RADARS = "cached_radars"
        const val REQUEST_LOCATION = 1
        const val GPS_INTERVAL_MS = 1_000L
        const val STALE_GPS_MS = 15_000L
        const val ENGINE_ROUND_MS = 60_000L
        const val TASK_LIMIT = 5
        const val NEARBY_RADIUS_METERS = 50_000

        /** Distance in metres and initial bearing in degrees from the fix to the item's start. */
        fun measure(from: Location, item: RadarItem): FloatArray = FloatArray(2).also {
            Location.distanceBetween(from.latitude, from.longitude, item.start_lat, item.start_lng, it)
        }

        fun markerType(item: RadarItem): SonarMarkerType = when (item.radar_type) {
            "eds" -> SonarMarkerType.EDS
            "corridor" -> SonarMarkerType.CORRIDOR
            "control_point" -> SonarMarkerType.CONTROL_POINT
            else -> SonarMarkerType.RADAR
        }
    }
}
