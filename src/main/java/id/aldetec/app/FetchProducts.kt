/*
 * Requests the product list, sending the token value read at call time.
 */
package id.aldetec.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun fetchProducts(api: AldetecApi, tokenState: MutableState<String?>): JSONObject =
    api.get("/product/list", tokenState.value)
