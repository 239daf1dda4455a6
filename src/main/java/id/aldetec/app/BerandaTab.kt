/*
 * Builds the home tab. It loads the public categories, the products and the announcements, then
 * lets the user pick a category, choose a product, order it and follow its QRIS payment. The list
 * shows one of four views, by priority: a pending QRIS payment, then a selected product, then a
 * chosen category, else the catalogue with the last purchase. Three effects feed it: the first
 * load, a last-purchase lookup that reruns after a paid payment, and a payment poll keyed on the
 * invoice and its deadline. ProductOrderItem and QrisPaymentItem get the same states, so any
 * change they make to qrisPayment, selectedProduct or the deadline switches the view or restarts
 * the poll.
 */
package id.aldetec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.aldetec.app.ui.components.AldetecCard
import id.aldetec.app.ui.components.StatusBanner
import id.aldetec.app.ui.components.StatusType
import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecShapes
import kotlinx.coroutines.launch

/** Announcements, the catalogue, a category's products, the order and its QRIS payment. */
@Composable
internal fun BerandaTab(state: AppState) {
    val api = state.api
    // These values are held with remember, so the catalogue, the form values and the payment last
    // only while this tab stays composed. Switching tabs and back loads everything again, while
    // selectedProduct lives in AppState and survives.
    val categories = remember { mutableStateOf(emptyList<ServiceCategory>()) }
    val products = remember { mutableStateOf(emptyList<Product>()) }
    val announcements = remember { mutableStateOf(emptyList<AppAnnouncement>()) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val selectedCategoryInfo = remember { mutableStateOf<ServiceCategory?>(null) }
    val accountId = remember { mutableStateOf("") }
    val serverId = remember { mutableStateOf("") }
    // "Semua" is the filter value that shows every product type of a category.
    val selectedGroup = remember { mutableStateOf("Semua") }
    val busy = remember { mutableStateOf(false) }
    val qrisPayment = remember { mutableStateOf<QrisPayment?>(null) }
    // Stays null until something sets it. pollUntilDone does nothing with a null deadline, so
    // polling starts only once a deadline is given.
    val qrisPollingDeadline = remember { mutableStateOf<Long?>(null) }
    val qrisPollingTimedOut = remember { mutableStateOf(false) }
    // Bumped after a paid payment to rerun the last-purchase lookup.
    val lastPurchaseRefreshKey = remember { mutableIntStateOf(0) }
    val lastPurchase = remember { mutableStateOf<LastPurchase?>(null) }

    LaunchedEffect(Unit) {
        // The three loads run in turn inside one try. A failure keeps the earlier results, skips
        // the later loads and shows its message.
        try {
            categories.value = fetchPublicCategories(api).optJSONArray("data").objects().map {
                ServiceCategory(
                    it.optString("id"), it.optString("name"), it.optString("slug"), it.stringOrNull("imageUrl"),
                    it.stringOrNull("emoji"), it.optBoolean("requireSeparateDestination")
                )
            }
            products.value = fetchProducts(api, state.token).optJSONArray("data").objects().map {
                // A price that is missing or not numeric becomes 0.
                Product(it.optString("id"), it.optString("name"), it.optString("category"), it.longValue("price", 0L), it.optString("description"), it.optString("type"))
            }
            announcements.value = api.get("/announcements", state.token.value).optJSONArray("data").objects().map {
                AppAnnouncement(it.optString("id"), it.optString("title"), it.optString("body"), it.optString("type"), it.optString("createdAt"), it.optBoolean("isRead"))
            }
        } catch (e: Exception) {
            loadError.value = e.message ?: "Katalog gagal dimuat."
        }
    }
    // Waits for the products, because the last transaction is matched to a product by the id in
    // its produk field. It reruns when the list arrives and each time the refresh key is bumped.
    LaunchedEffect(products.value, lastPurchaseRefreshKey.intValue) {
        if (products.value.isEmpty()) return@LaunchedEffect
        try {
            val data = api.get("/transaction/last", state.token.value).optJSONObject("data") ?: return@LaunchedEffect
            // No data, or an id that is not in the list, leaves lastPurchase as it was. The
            // category is looked up by the product's category slug and may be null.
            val product = products.value.firstOrNull { it.id == data.optString("produk") } ?: return@LaunchedEffect
            val category = categories.value.firstOrNull { it.slug == product.category }
            lastPurchase.value = LastPurchase(product, category, data.optString("tujuan"), data.optString("serverId"))
        } catch (e: Exception) {
            loadError.value = e.message ?: "Pembelian terakhir gagal dimuat."
        }
    }
    // Keyed only on the invoice code and the deadline. The status update below copies the payment
    // but keeps its invoice, so it does not restart the loop. A new invoice, a new deadline or a
    // cleared payment cancels it.
    LaunchedEffect(qrisPayment.value?.invoiceCode, qrisPollingDeadline.value) {
        val invoiceCode = qrisPayment.value?.invoiceCode ?: return@LaunchedEffect
        pollUntilDone(qrisPollingDeadline.value, qrisPollingTimedOut) {
            val data = api.get("/transaction/status/$invoiceCode", state.token.value).getJSONObject("data")
            qrisPayment.value = qrisPayment.value?.copy(status = data.optString("status"), paymentStatus = data.optString("paymentStatus"))
            // Returning true ends the poll. A failed request counts as unpaid and is retried on
            // the next round.
            val paid = data.optString("paymentStatus") == "paid"
            if (paid) {
                lastPurchaseRefreshKey.intValue++
                loadProfile(state.scope, api, state.token, state.profile, state.error)
            }
            paid
        }
    }

    // Both items are rebuilt on every composition with the current states.
    val orderItem = ProductOrderItem(
        state.scope, api, busy, state.error, state.selectedProduct, accountId, serverId, state.token, qrisPayment,
        qrisPollingDeadline, qrisPollingTimedOut, lastPurchaseRefreshKey, state.profile, selectedCategoryInfo
    )
    val qrisItem = QrisPaymentItem(
        state.scope, api, state.token, qrisPayment, qrisPollingTimedOut, qrisPollingDeadline, state.selectedProduct, state.profile, state.error
    )
    val category = selectedCategoryInfo.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                state.profile.value?.let {
                    Text("Saldo ${rupiah(it.balance)}", color = AldetecColors.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                StatusBanner(loadError.value)
                StatusBanner(state.error.value)
                announcements.value.forEach { announcement ->
                    val type = StatusType.entries.firstOrNull { it.name.equals(announcement.type, ignoreCase = true) } ?: StatusType.Info
                    StatusBanner("${announcement.title}\n${announcement.body}", type)
                    if (!announcement.isRead) TextButton({
                        state.scope.launch {
                            try {
                                api.put("/announcements/${announcement.id}/read", null, state.token.value)
                                // The local copy is marked read only after the server call
                                // succeeds, which hides its button. Other announcements keep their
                                // state.
                                announcements.value = announcements.value.map { if (it.id == announcement.id) it.copy(isRead = true) else it }
                            } catch (e: Exception) {
                                loadError.value = e.message ?: "Pengumuman gagal ditandai."
                            }
                        }
                    }) { Text("Tandai dibaca") }
                }
            }
        }
        when {
            // Each item reads its state again: its content can recompose before the list drops it.
            qrisPayment.value != null -> item { if (qrisPayment.value != null) with(qrisItem) { invoke() } }
            state.selectedProduct.value != null -> item { if (state.selectedProduct.value != null) with(orderItem) { invoke() } }
            category != null -> {
                // A product belongs to a category when its category field equals the category's
                // slug.
                val categoryProducts = products.value.filter { it.category == category.slug }
                item {
                    TextButton({ selectedCategoryInfo.value = null }, Modifier.padding(horizontal = 8.dp)) { Text("‹ Kembali ke kategori") }
                }
                item {
                    // The flag tells the item whether any product in this category has the type
                    // membership, compared without regard to case.
                    ProductCategoryItem(
                        category, accountId.value, { accountId.value = it }, serverId.value, { serverId.value = it },
                        categoryProducts.any { it.type.equals("membership", ignoreCase = true) }, selectedGroup
                    )(this)
                }
                // Products are sorted by ProductPriceComparator, then filtered: "Semua" keeps them
                // all, and any other group keeps the products whose type matches it, ignoring
                // case. Tapping a row selects the product, which switches the list to the order
                // view.
                val shown = categoryProducts.sortedWith(ProductPriceComparator())
                    .filter { selectedGroup.value == "Semua" || it.type.equals(selectedGroup.value, ignoreCase = true) }
                items(shown) { product -> ListRow(product.name, rupiah(product.price)) { state.selectedProduct.value = product } }
            }
            else -> {
                lastPurchase.value?.let { last ->
                    item {
                        AldetecCard(Modifier.padding(horizontal = 18.dp)) {
                            Text("Pembelian terakhir", color = AldetecColors.TextPrimary, fontWeight = FontWeight.Bold)
                            Text("${last.product.name} · ${last.accountId}", color = AldetecColors.TextMuted)
                            Button({
                                // Restores the category, account and server, then selects the
                                // product. The order view takes over, and once the product is
                                // cleared the restored category's list shows.
                                selectedCategoryInfo.value = last.category
                                accountId.value = last.accountId
                                serverId.value = last.serverId
                                state.selectedProduct.value = last.product
                            }) { Text("Beli lagi") }
                        }
                    }
                }
                items(categories.value) { item ->
                    ListRow("${item.emoji.orEmpty()} ${item.name}".trim(), null) {
                        selectedGroup.value = "Semua"
                        selectedCategoryInfo.value = item
                    }
                }
            }
        }
    }
}

/**
 * A full-width clickable row with a bold title and optional trailing text, used for a product's
 * price.
 */
@Composable
private fun ListRow(title: String, trailing: String?, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp).clickable(onClick = onClick),
        shape = AldetecShapes.Input,
        color = AldetecColors.Surface
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = AldetecColors.TextPrimary, fontWeight = FontWeight.SemiBold)
            trailing?.let { Text(it, color = AldetecColors.Primary, fontWeight = FontWeight.Bold) }
        }
    }
}
