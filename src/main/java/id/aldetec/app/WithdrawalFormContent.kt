/*
 * Renders a withdrawal request form as a composable and checks the entered values before starting
 * a submission coroutine. Every piece of mutable form state is a MutableState holder passed in by
 * the caller, so the form reads and writes those holders and recomposes when they change. Choosing
 * a payout method clears the chosen account. The account list appears only for methods other than
 * "topup-saldo", and the amount field stores its input only after normalizeAmountInput. The button
 * checks rules in a fixed order, and only when all of them pass does it set submitting and launch
 * WithdrawalSubmission on scope with the parsed amount and the same holders.
 */
package id.aldetec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

internal class WithdrawalFormContent(
    private val method: WithdrawalMethod?,
    private val applicableAccounts: List<WithdrawalAccount>,
    private val scope: CoroutineScope,
    private val api: AldetecApi,
    private val token: String,
    private val loading: MutableState<Boolean>,
    private val methods: MutableState<List<WithdrawalMethod>>,
    private val selectedMethod: MutableState<String?>,
    private val selectedAccount: MutableState<String?>,
    private val amount: MutableState<String>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val restriction: MutableState<String?>,
    private val pgBalance: MutableState<Long>,
    private val refresh: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Ajukan pencairan",
                color = AldetecColors.TextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            // The spinner shows only while loading and before any method has arrived, so a reload
            // that happens after methods exist keeps the list on screen.
            if (loading.value && methods.value.isEmpty()) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            } else if (methods.value.isEmpty()) {
                Text(
                    "Metode pencairan belum tersedia.",
                    color = AldetecColors.TextMuted,
                    fontSize = 13.sp,
                )
            } else {
                methods.value.forEach { item ->
                    val selected = selectedMethod.value == item.id
                    // The whole row is selectable with a radio role. Picking a method also resets
                    // selectedAccount to null, so an account chosen under the previous method does
                    // not stay selected.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(AldetecShapes.Input)
                            .background(
                                if (selected) {
                                    AldetecColors.SurfaceSelected
                                } else {
                                    AldetecColors.Background
                                },
                            )
                            .selectable(
                                selected = selected,
                                role = Role.RadioButton,
                                onClick = {
                                    selectedMethod.value = item.id
                                    selectedAccount.value = null
                                },
                            )
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Repeats the row's click action, so tapping the radio itself has the same
                        // effect as tapping the row.
                        RadioButton(
                            selected = selected,
                            onClick = {
                                selectedMethod.value = item.id
                                selectedAccount.value = null
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                item.name,
                                color = AldetecColors.TextPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Summarises the method's minimum, fee and process time on one line,
                            // formatting the amounts through rupiah.
                            Text(
                                "Min ${rupiah(item.minimum)} · Biaya ${rupiah(item.fee)} · ${item.processTime}",
                                color = AldetecColors.TextMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }

                // Top-ups to the app balance need no destination account.
                if (method != null && method.id != "topup-saldo") {
                    // The destination-account section is drawn only when a method is present and
                    // is not the balance top-up.
                    Text(
                        "Akun tujuan",
                        color = AldetecColors.TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // When no saved account applies, a hint is shown instead of choices, and the
                    // submit rule for a missing account will still block.
                    if (applicableAccounts.isEmpty()) {
                        Text(
                            "Belum ada akun tujuan tersimpan. Tambahkan rekening/e-wallet melalui halaman Profil di website.",
                            color = AldetecColors.TextMuted,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                        )
                    } else {
                        // Selecting an account only stores its id and leaves the method untouched.
                        applicableAccounts.forEach { account ->
                            val selected = selectedAccount.value == account.id
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(AldetecShapes.ControlSmall)
                                    .background(
                                        if (selected) {
                                            AldetecColors.SurfaceSelected
                                        } else {
                                            AldetecColors.Background
                                        },
                                    )
                                    .selectable(
                                        selected = selected,
                                        role = Role.RadioButton,
                                        onClick = { selectedAccount.value = account.id },
                                    )
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = selected,
                                    onClick = { selectedAccount.value = account.id },
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(account.label, color = AldetecColors.TextPrimary, fontSize = 12.sp)
                            }
                        }
                    }
                }

                // Each edit is passed through normalizeAmountInput before it is stored. The hints
                // below the field are worked out from the stored value, and no hint appears when
                // the value does not parse as a Long or when method is null.
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { next ->
                        amount.value = normalizeAmountInput(next)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Jumlah pencairan") },
                    supportingText = {
                        val parsed = amount.value.toLongOrNull()
                        if (method != null && parsed != null && parsed < method.minimum) {
                            // Example: with a minimum of 50000, typing 20000 shows this hint. The
                            // maximum and the balance are not checked in these hints, only on
                            // submit.
                            Text("Minimal pencairan ${rupiah(method.minimum)}")
                        } else if (method != null && parsed != null && parsed <= method.fee) {
                            // This branch is reached only when the amount meets the minimum but
                            // does not exceed the fee.
                            Text("Harus lebih besar dari biaya ${rupiah(method.fee)}")
                        } else if (method != null && parsed != null) {
                            // The net amount is the entered amount minus the fee, floored at zero.
                            // For example, 100000 with a fee of 2500 shows 97500 received.
                            val received = (parsed - method.fee).coerceAtLeast(0)
                            Text("Diterima ${rupiah(received)}")
                        }
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

            // The error and the success message are rendered independently, so both show if both
            // holders are set.
            error.value?.let { Text(it, color = AldetecColors.Error, fontSize = 13.sp) }
            message.value?.let { Text(it, color = AldetecColors.Success, fontSize = 13.sp) }

            // The button is enabled only when nothing is loading, no submission is running and at
            // least one method exists. On click, the when branches run in order and the first
            // failure sets error and stops. For example, an amount of 1000000 against a maximum of
            // 500000 reports the maximum, even if the PG balance is also too low.
            Button(
                onClick = {
                    if (submitting.value) return@Button
                    val parsed = amount.value.toLongOrNull()
                    when {
                        // The restriction check comes first, so a restricted account never sees
                        // amount errors.
                        restriction.value != null -> error.value =
                            "Akun ini belum memenuhi syarat penarikan saldo PG."
                        // Once this branch fails, method is smart-cast to non-null for the checks
                        // below.
                        method == null -> error.value =
                            "Metode pencairan belum tersedia."
                        // An empty or non-numeric amount parses to null and gets the minimum
                        // message.
                        parsed == null || parsed < method.minimum -> error.value =
                            "Minimal pencairan adalah ${rupiah(method.minimum)}."
                        parsed > method.maximum -> error.value =
                            "Maksimal pencairan adalah ${rupiah(method.maximum)}."
                        // Compares the gross amount, before the fee is taken off, with the PG
                        // balance.
                        parsed > pgBalance.value -> error.value =
                            "Saldo PG tidak mencukupi."
                        // Comes after the balance check, so an amount at or below the fee is
                        // reported here only when it also meets the minimum and fits the balance.
                        parsed <= method.fee -> error.value =
                            "Jumlah harus lebih besar dari biaya pencairan ${rupiah(method.fee)}."
                        // Only the balance top-up may be submitted without a destination account.
                        method.id != "topup-saldo" && selectedAccount.value == null -> error.value =
                            "Pilih akun tujuan pencairan."
                        else -> {
                            // Set before launching, so a second tap hits the early return above
                            // and the button becomes disabled during the request.
                            submitting.value = true
                            // WithdrawalSubmission is used as the coroutine block and gets the
                            // validated amount, the method and the state holders. Any later
                            // updates to submitting, error, message, the amount, the chosen
                            // account or refresh are made through those holders from within it.
                            scope.launch(
                                block = WithdrawalSubmission(
                                    api = api,
                                    parsed = parsed,
                                    method = method,
                                    token = token,
                                    error = error,
                                    message = message,
                                    selectedAccount = selectedAccount,
                                    amount = amount,
                                    refresh = refresh,
                                    submitting = submitting,
                                ),
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value && !submitting.value && methods.value.isNotEmpty(),
                content = WithdrawalButtonContent(submitting),
            )
        }
    }
}
