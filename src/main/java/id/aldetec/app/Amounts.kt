package id.aldetec.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.text.NumberFormat
import java.util.Locale

/** Rupiah with Indonesian grouping: 10000 is "Rp10.000". */
fun rupiah(amount: Long): String = "Rp" + NumberFormat.getIntegerInstance(Locale("id", "ID")).format(amount)

/** Keeps the digits of a typed amount only. */
fun normalizeAmountInput(value: String): String = value.filter(Char::isDigit)

@Composable
fun minimumAmountSupportingText(minimum: Long) {
    Text("Minimal " + rupiah(minimum))
}
