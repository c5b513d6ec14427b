package com.belvetec.ang.dto

/**
 * One plan of the panel's plan list (GET /user/plan/fetch). Prices are in cents, null where the
 * plan cannot be bought for that period.
 */
data class V2Plan(
    val id: Int?,
    val name: String?,
    val month_price: Int?,
    val quarter_price: Int?,
    val half_year_price: Int?,
    val year_price: Int?
)
