/*
 * Renders one product category block as a vertical stack: a colored header card, a card with the
 * account and server ID form, a numbered "Pilih nominal" step title and, for members only, a
 * three-tab filter. The class keeps no state of its own. All inputs arrive through the
 * constructor, and invoke forwards them to ProductCategoryHeader and ProductCategoryForm. ID edits
 * leave only through the two change callbacks. The tab choice is written into the selectedGroup
 * state shared with the caller.
 */
package id.aldetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecShapes

/**
 * accountId and serverId are plain read-only strings, so the form shows a new value only after the
 * caller builds this item again with what it received through onAccountIdChange or
 * onServerIdChange.
 */
internal class ProductCategoryItem(
    private val category: ServiceCategory,
    private val accountId: String,
    private val onAccountIdChange: (String) -> Unit,
    private val serverId: String,
    private val onServerIdChange: (String) -> Unit,
    private val hasMembership: Boolean,
    private val selectedGroup: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 14dp spacing applies between the two cards and the step section, while the step
        // section uses its own 10dp spacing between title and tabs.
        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 1. CARD KATEGORI
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AldetecShapes.CardLg,
                color = AldetecColors.Primary,
                shadowElevation = 5.dp
            ) {
                ProductCategoryHeader(category)
            }

            // 2. CARD FORM ID
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AldetecShapes.Card,
                color = AldetecColors.Surface,
                shadowElevation = 2.dp
            ) {
                ProductCategoryForm(
                    accountId = accountId,
                    onAccountIdChange = onAccountIdChange,
                    category = category,
                    serverId = serverId,
                    onServerIdChange = onServerIdChange
                )
            }

            // 3. TITLE PEMILIHAN NOMINAL
            // Kotak bernomor "2" di kiri, judul dan subjudul di sampingnya.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // clip comes before background so the SurfaceInfo fill takes the Compact shape
                    // instead of filling the square 30dp box.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(AldetecShapes.Compact)
                            .background(AldetecColors.SurfaceInfo),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "2",
                            color = AldetecColors.Primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    Spacer(Modifier.width(9.dp))
                    Column {
                        Text(
                            text = "Pilih nominal",
                            color = AldetecColors.TextPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Ketuk produk untuk lanjut ke pembayaran",
                            color = AldetecColors.TextMuted,
                            fontSize = 11.sp
                        )
                    }
                }

                // 4. TABS FILTER (Hanya muncul jika user punya Membership)
                if (hasMembership) {
                    // Without membership this whole tab row is skipped and nothing here writes
                    // selectedGroup. Modifier order matters here: clip then background gives the
                    // track its Inline shape, and padding after background leaves a 4dp band of
                    // the muted track visible around the tabs.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AldetecShapes.Inline)
                            .background(AldetecColors.SurfaceOutlineMuted)
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The labels double as the values stored in selectedGroup, so the stored
                        // value must equal one of these strings exactly to highlight a tab. Any
                        // other value highlights none.
                        listOf("Semua", "Diamond", "Membership").forEach { label ->
                            val selected = selectedGroup.value == label
                            // weight(1f) on each of the three boxes splits the width left after
                            // the two 4dp gaps equally. clickable sits before padding so the whole
                            // padded cell takes taps, and writing selectedGroup.value recomposes
                            // every reader of that state, which moves the white highlight.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clip(AldetecShapes.Tiny)
                                    .background(if (selected) Color.White else Color.Transparent)
                                    .clickable { selectedGroup.value = label }
                                    .padding(horizontal = 4.dp, vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // softWrap is off and maxLines is one so a label never breaks
                                // inside its narrow third-width cell.
                                Text(
                                    text = label,
                                    color = if (selected) AldetecColors.Primary else AldetecColors.TextMuted,
                                    fontSize = 12.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    softWrap = false,
                                    maxLines = 1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
