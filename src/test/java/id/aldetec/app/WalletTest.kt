/*
 * Robolectric UI tests for the wallet's deposit and withdrawal screens, run against a fake HTTP
 * service. Each test registers canned JSON responses with service.on under a "METHOD path" key,
 * signs in, moves through the app by clicking visible labels, then checks both the text on screen
 * and the request bodies read back with service.sent. Several tests register a response again
 * partway through, so the screen's next load or poll gets the new data. Client-side checks are
 * proved by asserting that no POST reached the service.
 */
package id.aldetec.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Every test in the class runs on a 360dp by 1600dp screen configuration.
 */
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(AndroidJUnit4::class)
class WalletTest {
    private val service = FakeService()
    private val app = appRule()

    /**
     * The service is the outer rule, so it is started before the app rule and stopped after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(service).around(app)

    /**
     * Methods are registered before sign-in so the screen's GET finds them. Waiting for the manual
     * method's label means the list has loaded. The amount 50000 clears the 10000 minimum.
     */
    private fun openDeposit() {
        service.on(
            "GET /deposit/methods",
            """{"data":{"minimum":10000,"methods":[{"id":"qris","name":"QRIS","details":"Pindai","isQris":true},
            {"id":"bank","name":"Transfer manual","details":"Rek 123","isQris":false}]}}"""
        )
        app.signIn(service)
        app.click("Deposit")
        app.waitForText("Transfer manual")
        app.type("Nominal deposit", "50000")
    }

    /**
     * The restriction is pasted into the JSON as-is: the default "null" becomes a JSON null, and a
     * message must be passed already quoted. Bank has fee 2500, limits 1000 to 100000, and one
     * account. The transfer to the app balance has fee 500 and no account.
     */
    private fun withdrawalOptions(pgBalance: Long, restriction: String = "null") = service.on(
        "GET /withdrawal/options",
        """{"data":{"methods":[{"id":"bank","name":"Transfer bank","fee":2500,"minimum":1000,"maximum":100000,"processTime":"1 hari"},
        {"id":"topup-saldo","name":"Ke saldo aplikasi","fee":500,"minimum":1000,"maximum":100000,"processTime":"Langsung"}],
        "accounts":[{"id":"acc-1","methodType":"bank","label":"Bank 123 a.n. Budi"}],"pgBalance":$pgBalance,"restriction":$restriction}}"""
    )

    /**
     * Used both for validation messages and for the server's success message.
     */
    private fun withdraw(amount: String, expected: String) {
        app.type("Jumlah pencairan", amount)
        app.click("Ajukan pencairan")
        app.waitForText(expected)
    }

    /**
     * No create response exists at first, so the missing-link message and the empty POST list show
     * that the check runs before any request.
     */
    @Test
    fun aManualDepositNeedsItsProofLinkThenPostsIt() {
        openDeposit()
        app.click("Transfer manual")
        app.click("Buat deposit")
        app.waitForText("Link bukti transfer wajib diisi untuk metode manual.")
        assertTrue(service.sent("POST /deposit/create").isEmpty())
        service.on("POST /deposit/create", """{"message":"Deposit menunggu pengecekan admin.","data":{"id":"D1","status":"pending"}}""")
        app.type("Link bukti transfer", "https://bukti.contoh/1.png")
        app.click("Buat deposit")
        app.waitForText("Deposit menunggu pengecekan admin.")
        val body = service.sent("POST /deposit/create").single()
        // The three fields are joined into one string so a single assertion covers them all.
        assertEquals("50000 bank https://bukti.contoh/1.png", "${body.getLong("amount")} ${body.getString("methodId")} ${body.getString("proofUrl")}")
    }

    /**
     * A manual deposit runs first so its message is on screen when the QRIS deposit starts.
     */
    @Test
    fun aQrisDepositDropsTheLastMessageShowsItsQrAndTurnsSuccessByPolling() {
        service.on("POST /deposit/create", """{"message":"Deposit menunggu pengecekan admin.","data":{"id":"D1","status":"pending"}}""")
        openDeposit()
        app.click("Transfer manual")
        app.type("Link bukti transfer", "https://bukti.contoh/1.png")
        app.click("Buat deposit")
        app.waitForText("Deposit menunggu pengecekan admin.")
        service.on("POST /deposit/create", """{"data":{"id":"D2","status":"pending_payment","qrCodeUrl":"http://127.0.0.1:9/qr.png","paymentUrl":"http://127.0.0.1:9/bayar"}}""")
        app.type("Nominal deposit", "20000")
        app.click("QRIS")
        app.click("Buat deposit")
        app.waitForText("Deposit D2")
        // The earlier success message must be cleared once the new QRIS deposit is shown.
        assertTrue(app.onAllNodesWithText("Deposit menunggu pengecekan admin.").fetchSemanticsNodes().isEmpty())
        // The status is registered only after D2 appears, so the success text can come only from
        // the screen polling that status path.
        service.on("GET /deposit/status/D2", """{"data":{"id":"D2","status":"success"}}""")
        app.waitForText("Deposit berhasil. Saldo sudah bertambah.")
        app.onNodeWithContentDescription("Kode QRIS").assertExists()
        // Two deposits were posted, so last() is the QRIS one.
        assertEquals("qris", service.sent("POST /deposit/create").last().getString("methodId"))
    }

    @Test
    fun theWithdrawalChecksShowTheirMessagesWithoutARequest() {
        withdrawalOptions(30000, "\"Verifikasi nomor HP dulu.\"")
        app.signIn(service)
        app.click("Tarik")
        app.waitForText("Verifikasi nomor HP dulu.")
        // The restriction blocks the submit locally, even for an amount that is otherwise valid.
        withdraw("20000", "Akun ini belum memenuhi syarat penarikan saldo PG.")
        withdrawalOptions(30000)
        // Leaving and reopening the screen reloads the options, which are now registered without a
        // restriction.
        app.click("Beranda")
        app.click("Tarik")
        app.waitForText("Transfer bank")
        assertTrue(app.onAllNodesWithText("Verifikasi nomor HP dulu.").fetchSemanticsNodes().isEmpty())
        // Checks are hit in order with the bank method: 500 is below 1000, 200000 is above 100000,
        // 40000 exceeds the 30000 balance, 2000 does not exceed the 2500 fee, and 20000 passes all
        // of these but has no account.
        withdraw("20000", "Metode pencairan belum tersedia.")
        app.click("Transfer bank")
        withdraw("500", "Minimal pencairan adalah Rp1.000.")
        withdraw("200000", "Maksimal pencairan adalah Rp100.000.")
        withdraw("40000", "Saldo PG tidak mencukupi.")
        withdraw("2000", "Jumlah harus lebih besar dari biaya pencairan Rp2.500.")
        withdraw("20000", "Pilih akun tujuan pencairan.")
        assertTrue(service.sent("POST /withdrawal/create").isEmpty())
    }

    @Test
    fun aValidWithdrawalPostsAndReloadsThePgBalance() {
        withdrawalOptions(30000)
        service.on("POST /withdrawal/create", """{"message":"Pencairan diajukan.","data":{"id":"W1","status":"pending"}}""")
        app.signIn(service)
        app.click("Tarik")
        app.waitForText("Rp30.000")
        app.click("Transfer bank")
        app.click("Bank 123 a.n. Budi")
        // The balance is changed before submitting, so seeing Rp10.000 afterwards proves the
        // options were reloaded after the post.
        withdrawalOptions(10000)
        withdraw("20000", "Pencairan diajukan.")
        app.waitForText("Rp10.000")
        val body = service.sent("POST /withdrawal/create").single()
        assertEquals("bank acc-1 20000", "${body.getString("methodId")} ${body.getString("accountId")} ${body.getLong("amount")}")
    }

    /**
     * 5000 is above this method's 500 fee. No account is clicked, and the posted accountId is
     * null.
     */
    @Test
    fun topupSaldoNeedsNoAccount() {
        withdrawalOptions(30000)
        service.on("POST /withdrawal/create", """{"message":"Dipindah ke saldo.","data":{"id":"W2","status":"pending"}}""")
        app.signIn(service)
        app.click("Tarik")
        app.click("Ke saldo aplikasi")
        withdraw("5000", "Dipindah ke saldo.")
        val body = service.sent("POST /withdrawal/create").single()
        assertEquals("topup-saldo", body.getString("methodId"))
        assertTrue(body.isNull("accountId"))
    }
}
