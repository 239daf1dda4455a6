package id.aldetec.app

import org.json.JSONObject

/**
 * Called without a token argument, unlike the product list request.
 */
private suspend fun fetchPublicCategories(api: AldetecApi): JSONObject =
    api.get("/categories/public")
