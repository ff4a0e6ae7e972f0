/*
 * Draws an animated card from the wallet view model's braid snapshot, with a text readout and a
 * warning when the node is unreachable. Collecting `vm.braid` as state makes each new snapshot
 * recompose the card. A single infinite `phase` value drives every motion: currents, swimming,
 * tail flips, tusk twist and bubbles. The canvas paints its layers in order (water gradient, peer
 * currents, block hexes, then narwhals), so later layers cover earlier ones. Each miner is passed
 * to `drawNarwhal` with a position, scale, share and faded colour computed here, and `caption`
 * builds the readout from the same snapshot.
 */
package xyz.raldavex.wallet.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import xyz.raldavex.wallet.WalletViewModel
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin

/**
 * Live view of the block braid: a water column whose gradient rises as the
 * pool fills, one current per peer (at most eight), the latest blocks as hexes
 * (blue or red, sized and fanned by merge parents) and a narwhal per rig,
 * sized log-scaled by hashrate, tusk length by share, faded by staleness.
 */
@Composable
fun NarwhalBraid(vm: WalletViewModel, modifier: Modifier = Modifier) {
    // Every drawing step below reads this one snapshot, so a new `BraidView` redraws everything at
    // once.
    val braid by vm.braid.collectAsState()
    val anim = rememberInfiniteTransition(label = "braid")
    // Phase climbs linearly from 0 to 1 every 9000 ms and then restarts; multiplied by 6.28 it
    // gives about one sine cycle per loop.
    val phase by anim.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    val seaDeep = Color(0xFF04121C)
    val seaMid = Color(0xFF06202F)
    val seaShine = Color(0xFF0B3550)
    val blueBlock = Color(0xFF63C8FF)
    val redBlock = Color(0xFFB2415A)
    val cyan = Color(0xFF5FD7FF)
    val slate = Color(0xFFA9C6D6)
    val gold = Color(0xFFFFC65C)

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(210.dp),
        shape = RoundedCornerShape(18.dp),
        color = seaDeep,
    ) {
        Box(Modifier.fillMaxSize()) {
            Canvas(Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // Clamped so an out-of-range `poolFill` cannot push the gradient stop outside the
                // rect.
                val fill = braid.poolFill.coerceIn(0f, 1f)
                // Middle gradient stop rises as the pool fills.
                val tide = (1f - 0.75f * fill).coerceIn(0.05f, 1f)
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to seaDeep,
                        tide to seaMid,
                        1f to seaShine,
                    ),
                    size = Size(w, h),
                )
                // One current per peer (at most eight), drifting with the phase.
                val peerBands = braid.peers.coerceAtMost(8)
                // With zero peers this loop never runs, so the division by `peerBands` below is
                // never reached.
                repeat(peerBands) { i ->
                    val y = 6f + 4.5f * i
                    // Bands sit 4.5 px apart from y = 6, and each lower band is fainter; with 4
                    // peers, band 0 gets alpha 0.095 and band 3 gets 0.061.
                    val a = 0.05f + 0.045f * (1f - i.toFloat() / peerBands)
                    val path = Path()
                    var x = 0f
                    path.moveTo(0f, y)
                    // The line is sampled every 8 px, so it stops at the last multiple of 8 within
                    // the width. The amplitude is 5 + i px, 6.3 radians span about one wave across
                    // the width, and +i shifts each band's wave.
                    while (x <= w) {
                        path.lineTo(x, y + (5f + i) * sin(x / w * 6.3f + phase * 6.28f + i))
                        x += 8f
                    }
                    drawPath(path, Color(0xFF4FE0C0).copy(alpha = a), style = Stroke(width = 2.5f))
                }

                // Blocks: the first at the right edge, the rest to the left.
                val blocks = braid.blocks.take(14)
                if (blocks.isNotEmpty()) {
                    // Each block gets an equal slot; for example, w = 700 with 14 blocks gives 50
                    // px slots.
                    val step = w / blocks.size.coerceAtLeast(1)
                    val cy = 26f
                    blocks.forEachIndexed { i, b ->
                        val cx = w - (i + 0.5f) * step
                        // The radius runs from 9 px with no merge parents up to 19 px, since
                        // parents are capped at 4.
                        val r = 9f + 2.5f * b.mergeParents.coerceAtMost(4)
                        val col = if (b.isBlue) blueBlock else redBlock
                        // Hex outline.
                        val hex = Path()
                        for (k in 0..5) {
                            // Vertices start at −30° and step by 60°, which puts points at the top
                            // and bottom of the hex.
                            val ang = Math.PI / 3.0 * k - Math.PI / 6.0
                            val px = cx + r * cos(ang).toFloat()
                            val py = cy + r * sin(ang).toFloat()
                            if (k == 0) hex.moveTo(px, py) else hex.lineTo(px, py)
                        }
                        hex.close()
                        // The fill is drawn first and the outline second; red blocks get a fainter
                        // fill than blue ones.
                        drawPath(hex, col.copy(alpha = if (b.isBlue) 0.5f else 0.35f))
                        drawPath(hex, col, style = Stroke(width = 1.6f))
                        // Thread to the next hex; one line per merge parent (at most three).
                        if (i < blocks.size - 1) {
                            // The thread runs from this hex's left side to one radius right of the
                            // next slot's centre. The leftmost block has none.
                            drawLine(col.copy(alpha = 0.45f), Offset(cx - r, cy), Offset(cx - step + r, cy), strokeWidth = 1.5f)
                        }
                        val fan = b.mergeParents.coerceAtMost(3)
                        repeat(fan) { k ->
                            val dx = step * (0.5f + 0.3f * k)
                            val dy = 22f + 7f * k
                            drawLine(
                                col.copy(alpha = 0.3f),
                                Offset(cx, cy + r),
                                Offset(cx - dx, cy + dy),
                                strokeWidth = 1.2f,
                            )
                        }
                    }
                }

                // Narwhals: gold = ours, cyan = GPU, slate = the rest.
                val miners = braid.miners
                if (miners.isNotEmpty()) {
                    // The total covers every miner, not just the nine drawn, so shares are
                    // relative to the whole set. The floor of 1 avoids dividing by zero when all
                    // rates are 0.
                    val totalRate = miners.sumOf { it.hashRate }.coerceAtLeast(1.0)
                    miners.take(9).forEachIndexed { i, m ->
                        val share = (m.hashRate / totalRate).toFloat().coerceIn(0f, 1f)
                        // Size follows the log of the rate relative to the total. A miner with the
                        // whole rate gets 1.9, a zero rate gets 0.8, and rate 1e3 out of 1e6 gets
                        // about 0.8 + 1.1 × 0.5 = 1.35.
                        val scale = (0.8f + 1.1f * (ln(m.hashRate + 1.0) / ln(totalRate + 1.0)).toFloat()).coerceIn(0.6f, 2f)
                        val staleF = (m.lastSeenSecsAgo / 120f).coerceIn(0f, 1f)
                        // Staleness spans 120 s: 0 s gives alpha 1, 60 s gives 0.6, and 120 s or
                        // more gives 0.2. Stale narwhals also sink by up to 22 px.
                        val alpha = (1f - 0.8f * staleF).coerceIn(0.15f, 1f)
                        // Seed and lane come from different 8-bit slices of the rig's hash code,
                        // so a rig keeps the same offset and lane for as long as its hash code is
                        // unchanged.
                        val seed = (m.rig.hashCode().ushr(11) and 0xFF) / 255f
                        val lane = (m.rig.hashCode().ushr(3) and 0xFF) / 255f
                        // Lanes span from y = 56 down to 40 px above the bottom edge.
                        val laneY = 56f + (h - 96f) * lane + staleF * 22f
                        val dive = sin(phase * 6.28f + seed * 6.28f) * 7f
                        // Swim speed grows with hashrate share.
                        val speed = (0.35f + 1.6f * share)
                        // The x range runs from −80 to w + 80, so narwhals enter and leave
                        // off-canvas. A speed above 1 crosses more than once per phase loop.
                        val x = ((phase * speed + seed) % 1f) * (w + 160f) - 80f
                        val col = when {
                            m.isMine -> gold
                            m.kind.equals("gpu", ignoreCase = true) -> cyan
                            else -> slate
                        }
                        drawNarwhal(x, laneY + dive, scale, share, col.copy(alpha = alpha), phase + seed)
                        // Bubbles: more for a larger share.
                        val bubbles = ((share * 6).toInt() + 1).coerceAtMost(7)
                        repeat(bubbles) { b ->
                            val bt = (phase * 2.2f + 0.17f * b + seed) % 1f
                            val bx = x + 8f * scale + sin(bt * 6.28f + b) * 6f
                            val by = laneY + dive - (26f * scale + 34f) * bt
                            drawCircle(
                                col.copy(alpha = alpha * (1f - bt) * 0.5f),
                                radius = (1.1f + 2.2f * share) * scale * (1f - 0.4f * bt),
                                center = Offset(bx, by),
                            )
                        }
                    }
                }
            }

            // Readout.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    caption(braid),
                    color = Color(0xFF7FE3D2),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only this overlay distinguishes missing node data from a quiet network, since the
            // canvas still animates either way.
            if (!braid.reachable) {
                Text(
                    "the water is still because there is no data from the node —\nnot because the network stopped",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp),
                    color = Color(0xFFB98A8A),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** A stylized narwhal: body, spiral tusk, tail, eye. */
private fun DrawScope.drawNarwhal(x: Float, y: Float, scale: Float, share: Float, col: Color, ph: Float) {
    // At scale 1 the body is 46 px long, spans x ± 23, and has a half-height of 13 px.
    val len = 46f * scale
    val beam = 13f * scale
    // Body: an elongated egg.
    val body = Path()
    body.moveTo(x - 0.5f * len, y)
    // The top and bottom cubics mirror each other. Their rear control points sit at full beam and
    // the front ones at 0.85 beam, so the rear is fuller.
    body.cubicTo(x - 0.25f * len, y - beam, x + 0.2f * len, y - 0.85f * beam, x + 0.5f * len, y)
    body.cubicTo(x + 0.2f * len, y + 0.85f * beam, x - 0.25f * len, y + beam, x - 0.5f * len, y)
    body.close()
    drawPath(body, col)
    // Tail flukes: flip with the swim phase.
    val flip = sin(ph * 6.28f) * 4f * scale
    val tail = Path()
    // Both fluke tips reach 0.72 of the length behind the centre, with a notch at 0.62.
    tail.moveTo(x - 0.5f * len, y)
    tail.lineTo(x - 0.72f * len, y - 7f * scale + flip)
    tail.lineTo(x - 0.62f * len, y)
    tail.lineTo(x - 0.72f * len, y + 7f * scale + flip)
    tail.close()
    drawPath(tail, col.copy(alpha = col.alpha * 0.85f))
    // Tusk: length grows with share, with a twist spiral.
    val tusk = 12f * scale + share * 46f
    val tx = x + 0.5f * len
    val ty = y - 1f
    drawLine(col, Offset(tx, ty), Offset(tx + tusk, ty), strokeWidth = 2.2f * scale)
    var t = 0f
    // Dots every 3.2 px wobble by ±2.1 × scale px, and the `ph * 5` term makes the twist scroll
    // along the tusk.
    while (t < tusk) {
        val sy = ty + sin(t * 0.55f + ph * 5f) * 2.1f * scale
        drawCircle(col.copy(alpha = col.alpha * 0.55f), radius = 0.9f * scale, center = Offset(tx + t, sy))
        t += 3.2f
    }
    // Eye.
    drawCircle(Color(0xFF04121C), radius = 1.7f * scale, center = Offset(x + 0.28f * len, y - 2.5f * scale))
}

/**
 * When the node is unreachable, the rest of the caption is skipped. `format` uses the default
 * locale, so the decimal mark may vary; for example, 2.5e9 gives "2.50 GH/s" and 3.4e6 gives "3.4
 * MH/s".
 */
private fun caption(b: WalletViewModel.BraidView): String {
    if (!b.reachable) return "node unreachable"
    val hash = when {
        b.netHps >= 1e9 -> "%.2f GH/s".format(b.netHps / 1e9)
        b.netHps >= 1e6 -> "%.1f MH/s".format(b.netHps / 1e6)
        else -> "%.0f H/s".format(b.netHps)
    }
    // These counts cover every block in the snapshot, not only the 14 drawn. The pool percentage
    // is truncated and, unlike the canvas fill, is not clamped.
    val blue = b.blocks.count { it.isBlue }
    val red = b.blocks.size - blue
    return "h ${b.height} · $hash · ${b.miners.size} rig(s) · ${b.peers} peer(s) · $blue blue / $red red · pool ${(b.poolFill * 100).toInt()}%"
}
