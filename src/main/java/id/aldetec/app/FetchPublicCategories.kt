/*
 * Requests public categories with a GET that sends no token.
 */
package id.aldetec.app

import org.json.JSONObject

internal suspend fun fetchPublicCategories(api: AldetecApi): JSONObject =
    api.get("/categories/public")
