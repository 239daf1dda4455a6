/*
 * Drives the home and catalogue screens end to end against FakeService. The Before method
 * registers one category, three products, one unread announcement, an empty last purchase and a
 * profile. Each test signs in with a fresh PIN, then orders, reorders or marks the announcement
 * read, and checks both the screen text and the JSON bodies the app posted.
 */
package id.aldetec.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A tall screen, so the lazy list composes every row. */
@Config(qualifiers = "w360dp-h2400dp")
@RunWith(AndroidJUnit4::class)
class BerandaTest {
    private val service = FakeService()
    private val app = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(service).around(app)

    @Before
    fun catalogue() {
        // requireSeparateDestination is true so the Server ID field appears, which openOrder types
        // into.
        service.on("GET /categories/public", """{"data":[{"id":"c1","name":"Game Arena","slug":"arena","imageUrl":null,"emoji":"🎮","requireSeparateDestination":true}]}""")
        // Prices 24000, 28000 and 3500 are listed out of order so the sort by price is visible;
        // the types are what the Diamond and Membership tabs are expected to separate.
        service.on(
            "GET /product/list",
            """{"data":[{"id":"p1","name":"86 Diamond","category":"arena","price":24000,"type":"diamond"},
            {"id":"p2","name":"Member Mingguan","category":"arena","price":28000,"type":"membership"},
            {"id":"p3","name":"12 Diamond","category":"arena","price":3500,"type":"diamond"}]}"""
        )
        service.on("GET /announcements", """{"data":[{"id":"a1","title":"Promo","body":"Diamond murah","type":"success","createdAt":"2026-12-01","isRead":false}]}""")
        service.on("GET /transaction/last", """{"data":null}""")
        service.on("GET /user/profile", """{"data":{"username":"budi","email":"b@contoh.id","balance":50000,"level":"Member"}}""")
    }

    /**
     * Keeps the product names currently composed and orders them top to bottom by their position
     * on screen, so the list reflects the displayed order.
     */
    private fun shownProducts() = listOf("12 Diamond", "86 Diamond", "Member Mingguan")
        .filter { app.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { app.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    private fun openOrder(product: String) {
        app.signIn(service)
        app.waitForText("Game Arena")
        app.click("🎮 Game Arena")
        app.type("ID akun", "777")
        app.type("Server ID", "12")
        app.click(product)
        app.type("PIN transaksi", "123456")
    }

    @Test
    fun theCategoryPageSortsByPriceAndTheTabsFilter() {
        app.signIn(service)
        app.waitForText("Game Arena")
        app.click("🎮 Game Arena")
        app.waitForText("Member Mingguan")
        assertEquals(listOf("12 Diamond", "86 Diamond", "Member Mingguan"), shownProducts())
        app.click("Membership")
        app.waitForIdle()
        assertEquals(listOf("Member Mingguan"), shownProducts())
        app.click("Diamond")
        app.waitForIdle()
        assertEquals(listOf("12 Diamond", "86 Diamond"), shownProducts())
    }

    @Test
    fun aSaldoOrderPostsTheOrderAndShowsTheMessage() {
        service.on("POST /transaction/create", """{"message":"Pesanan INV1 berhasil.","data":{"invoiceCode":"INV1","status":"success","harga":24000}}""")
        openOrder("86 Diamond")
        app.click("Bayar")
        app.waitForText("Pesanan INV1 berhasil.")
        val order = service.sent("POST /transaction/create").single()
        // The order body fields, in this order, must hold the product id, account id, server id,
        // price, method and PIN.
        assertEquals("p1 777 12 24000 saldo 123456", listOf("produk", "tujuan", "serverId", "harga", "paymentMethod", "transactionPin").joinToString(" ") { order.getString(it) })
        // Profile and last purchase must each be fetched at least twice: once after sign-in and
        // again after the order.
        app.waitUntil(5_000) { service.sent("GET /transaction/last").size >= 2 && service.sent("GET /user/profile").size >= 2 }
    }

    @Test
    fun aQrisOrderShowsTheInvoiceAndTurnsPaidByPolling() {
        service.on("POST /transaction/create", """{"data":{"invoiceCode":"INV2","qrCodeUrl":null,"paymentPageUrl":null,"harga":3500,"status":"pending_payment","paymentStatus":"pending"}}""")
        service.on("GET /transaction/status/INV2", """{"data":{"invoiceCode":"INV2","status":"success","paymentStatus":"paid"}}""")
        openOrder("12 Diamond")
        // Picks the QRIS row before paying, so the payment method sent is "qris".
        app.click("QRIS")
        app.click("Bayar")
        app.waitForText("Invoice INV2 · Rp3.550")
        // The status route answers paid, so this text only appears once polling has replaced the
        // initial pending status.
        app.waitForText("Status pembayaran: paid")
        assertEquals("qris", service.sent("POST /transaction/create").single().getString("paymentMethod"))
    }

    @Test
    fun beliLagiRefillsTheOrder() {
        service.on("GET /transaction/last", """{"data":{"produk":"p1","tujuan":"555","serverId":"9"}}""")
        app.signIn(service)
        app.waitForText("Pembelian terakhir")
        app.click("Beli lagi")
        // The last purchase names product p1, target 555 and server 9; the summary must resolve p1
        // to its name and to its category.
        app.waitForText("Produk: 86 Diamond")
        app.waitForText("Tujuan: 555 (9)")
        app.waitForText("Kategori: Game Arena")
    }

    @Test
    fun tandaiDibacaSendsThePut() {
        service.on("PUT /announcements/a1/read", """{"data":{"id":"a1","isRead":true}}""")
        app.signIn(service)
        app.waitForText("Diamond murah")
        app.click("Tandai dibaca")
        // The button disappears once the announcement counts as read, and the PUT must have been
        // sent exactly once.
        app.waitUntil(5_000) { app.onAllNodesWithText("Tandai dibaca").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, service.sent("PUT /announcements/a1/read").size)
    }
}
