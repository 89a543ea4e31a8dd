package com.bridatro.takip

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
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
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
                // Only ACTIVE shows the nearest-object summary. Statuses not listed here leave the
                // middle column empty but still take its weighted width.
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
                    else -> {}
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
                onClick = {
                    if (canDecrease) onZoomChange(zoomOptions[currentIndex - 1])
                },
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
                onClick = {
                    if (canIncrease) {
                        // This is reached only when canIncrease is true, so currentIndex + 1 is at
                        // most lastIndex.
                        onZoomChange(zoomOptions[currentIndex + 1])
                    }
                },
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
            val diagnalOffset = outerRadius * 0.707f
            val diagColor = Color(0xFF6EE7B7).copy(alpha = 0.10f)
            // diagnalOffset is outerRadius * 0.707, about 1/√2, so both diagonals end on the outer
            // circle at 45°.
            drawLine(diagColor, Offset(cx - diagnalOffset, cy - diagnalOffset), Offset(cx + diagnalOffset, cy + diagnalOffset), lineWidth)
            drawLine(diagColor, Offset(cx + diagnalOffset, cy - diagnalOffset), Offset(cx - diagnalOffset, cy + diagnalOffset), lineWidth)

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
