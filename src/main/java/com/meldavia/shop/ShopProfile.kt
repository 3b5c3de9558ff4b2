/*
 * Holds the email and role that ShopClient.profile reads from /api/me.
 */
package com.meldavia.shop

data class ShopProfile(val email: String, val role: String)
