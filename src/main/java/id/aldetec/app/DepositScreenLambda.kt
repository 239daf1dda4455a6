/*
 * Renders the deposit form inside a caller-supplied column and turns a tap on its button into a
 * checked deposit submission. Every piece of form and result state is a MutableState holder passed
 * to the constructor, so the caller owns it while this class reads and writes it during
 * composition and in click handlers. The method list shows a spinner while loading, a notice when
 * empty, or selectable rows, and the chosen method decides whether a proof link field appears. On
 * submit the input is checked in a fixed order, the submitting flag is raised, and submitDeposit
 * runs in the supplied scope with the holders it is given.
 */
package id.aldetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.aldetec.app.ui.theme.AldetecColors
import id.aldetec.app.ui.theme.AldetecShapes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the deposit form card: amount, payment method, proof link and submit button. */
internal class DepositScreenLambda(
    private val scope: CoroutineScope,
    private val api: AldetecApi,
    private val token: String,
    private val amount: MutableState<String>,
    private val minimum: MutableState<Long>,
    private val loading: MutableState<Boolean>,
    private val methods: MutableState<List<DepositMethod>>,
    private val selectedMethod: MutableState<String?>,
    private val proofUrl: MutableState<String>,
    private val error: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val depositId: MutableState<String?>,
    private val qrCodeUrl: MutableState<String?>,
    private val paymentUrl: MutableState<String?>,
    private val pollingDeadline: MutableState<Long?>,
    private val pollingTimedOut: MutableState<Boolean>,
    private val depositStatus: MutableState<String?>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function; the column scope
     * arrives as a plain parameter and is applied with with so that column-scoped modifiers stay
     * available.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        with(columnScope) {
            Text(
                "Buat deposit",
                color = AldetecColors.TextPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
            )
            // Each keystroke passes through normalizeAmountInput before it is stored, so the field
            // shows the normalized text rather than what was typed; the Number keyboard is only a
            // hint and does not stop pasted text.
            OutlinedTextField(
                value = amount.value,
                onValueChange = remember {
                    { value: String -> amount.value = normalizeAmountInput(value) }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nominal deposit") },
                supportingText = { minimumAmountSupportingText(minimum.value) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            Text(
                "Metode pembayaran",
                color = AldetecColors.TextPrimary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            // Branch order matters: while loading is true the spinner wins even if the list is
            // still empty, so the no-methods notice only appears once loading has finished.
            when {
                loading.value -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.dp,
                    )
                }

                methods.value.isEmpty() -> {
                    Text(
                        "Metode pembayaran belum tersedia. Hubungi admin.",
                        color = AldetecColors.TextMuted,
                        fontSize = 13.sp,
                    )
                }

                else -> methods.value.forEach { method ->
                    val isSelected = selectedMethod.value == method.id
                    // Keyed on the method so each row keeps one stable click handler across
                    // recompositions and gets a fresh one if a different method ends up at that
                    // position.
                    val onSelectMethod = remember(method) {
                        { selectedMethod.value = method.id }
                    }
                    // The selectable modifier makes the whole row the tap target and announces it
                    // as a radio option; the RadioButton shares the same handler, so tapping
                    // either one selects the same id.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AldetecShapes.Input)
                            .background(
                                if (isSelected) AldetecColors.SurfaceSelected
                                else AldetecColors.Background
                            )
                            .selectable(
                                selected = isSelected,
                                onClick = onSelectMethod,
                                role = Role.RadioButton,
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = isSelected,
                            onClick = onSelectMethod,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                method.name,
                                color = AldetecColors.TextPrimary,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                            )
                            Text(
                                method.details,
                                color = AldetecColors.TextMuted,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }

            // The proof field is hidden both for QRIS methods and when nothing is selected, which
            // matches the proof check in the submit handler.
            val selectedDepositMethod = methods.value.firstOrNull { it.id == selectedMethod.value }
            if (selectedDepositMethod != null && !selectedDepositMethod.isQris) {
                OutlinedTextField(
                    value = proofUrl.value,
                    onValueChange = remember {
                        { value: String -> proofUrl.value = value }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Link bukti transfer") },
                    supportingText = { Text("Wajib untuk metode manual. Unggah bukti, lalu tempelkan tautan publiknya di sini.") },
                    singleLine = true,
                )
            }

            // The error line is drawn only while a message is set.
            error.value?.let {
                Text(
                    it,
                    color = AldetecColors.Error,
                    fontSize = 13.sp,
                )
            }
            // Validates amount, method and proof link before launching the deposit request.
            val createDeposit = remember(scope, api, token) {
                {
                    // The button's enabled flag only changes on the next recomposition, so two
                    // taps in one frame could both get here; because submitting is set
                    // synchronously below, the second tap finds it true and does nothing.
                    if (!submitting.value) {
                        // toLongOrNull gives null for an empty field, non-digits or a value beyond
                        // Long range, and all of these fall into the minimum check.
                        val amountValue = amount.value.toLongOrNull()
                        val method = methods.value.firstOrNull { selectedMethod.value == it.id }
                        when {
                            // Checks run amount first, then method, then proof, so only the first
                            // failure is reported; for example amount "50000" against a minimum of
                            // 100000 reports the minimum even if no method is chosen.
                            amountValue == null || amountValue < minimum.value -> {
                                error.value =
                                    "Nominal minimum deposit adalah ${rupiah(minimum.value)}."
                            }

                            method == null -> {
                                error.value = "Pilih metode pembayaran terlebih dahulu."
                            }

                            // Only non-QRIS methods need a proof link, and whitespace counts as
                            // empty: a proof of "   " is blank and is rejected.
                            !method.isQris && proofUrl.value.isBlank() -> {
                                error.value = "Link bukti transfer wajib diisi untuk metode manual."
                            }

                            else -> {
                                // The flag is raised before launching so the guard above and the
                                // disabled button take effect at once; this class never clears it
                                // and passes the holder to submitDeposit with the other result
                                // holders.
                                submitting.value = true
                                scope.launch {
                                    submitDeposit(
                                        api,
                                        amountValue,
                                        method,
                                        token,
                                        error,
                                        message,
                                        depositId,
                                        qrCodeUrl,
                                        paymentUrl,
                                        pollingDeadline,
                                        pollingTimedOut,
                                        proofUrl,
                                        depositStatus,
                                        amount,
                                        submitting,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The button stays disabled while methods load, while a submission is in flight, or
            // when no method exists, so a tap can only reach the handler when a choice is
            // possible.
            Button(
                onClick = createDeposit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value && !submitting.value && methods.value.isNotEmpty(),
            ) {
                // While submitting, a small spinner in the on-primary color replaces the label
                // inside the same button.
                if (submitting.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = AldetecColors.TextOnPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Buat deposit")
                }
            }
        }
    }
}
