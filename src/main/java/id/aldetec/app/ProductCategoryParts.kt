/*
 * Builds two stateless pieces of a category's order page: a header row showing the category
 * picture or emoji beside its name, and the first form step with the account id field and, when
 * the category asks for one, a server id field. Neither holds state. The form's text values come
 * in as parameters and every edit goes back through the change callbacks, so the caller owns both
 * strings and decides what to do with them.
 */
package id.aldetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecShapes

/** The category card's content: its image, else its emoji, and its name. */
@Composable
internal fun ProductCategoryHeader(category: ServiceCategory) {
    Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only null falls through to the emoji; a non-null URL, even a blank one, goes to the
        // image loader.
        if (category.imageUrl != null) {
            AsyncImage(model = category.imageUrl, contentDescription = category.name, modifier = Modifier.size(44.dp).clip(AldetecShapes.Tile))
        } else {
            // orEmpty turns a missing emoji into an empty Text, so the row still lays out the name
            // beside it.
            Text(category.emoji.orEmpty(), fontSize = 30.sp)
        }
        Text(category.name, color = AldetecColors.TextOnPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Step 1: the account id, and the server id for categories that need a separate destination. */
@Composable
internal fun ProductCategoryForm(
    accountId: String,
    onAccountIdChange: (String) -> Unit,
    category: ServiceCategory,
    serverId: String,
    onServerIdChange: (String) -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Box(
                Modifier.size(30.dp).clip(AldetecShapes.Compact).background(AldetecColors.SurfaceInfo),
                contentAlignment = Alignment.Center
            ) {
                Text("1", color = AldetecColors.Primary, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text("Masukkan data akun", color = AldetecColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        OutlinedTextField(accountId, onAccountIdChange, Modifier.fillMaxWidth(), label = { Text("ID akun") }, singleLine = true)
        // When the category does not need a separate destination the field is not composed, but
        // the caller's serverId value is left as it is.
        if (category.requireSeparateDestination) {
            OutlinedTextField(serverId, onServerIdChange, Modifier.fillMaxWidth(), label = { Text("Server ID") }, singleLine = true)
        }
    }
}
