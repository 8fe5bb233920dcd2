/*
 * Maps the message retention setting of a conversation between its wire strings and enum
 * constants, with a display label and description for each. Gson uses the @SerializedName strings.
 * The companion parsers handle values that arrive as plain strings.
 */
package com.dorleto.app.data.model

import com.google.gson.annotations.SerializedName

enum class RetentionPolicy(
    val value: String,
    val displayName: String,
    val description: String
) {
    @SerializedName("AFTER_VIEWING")
    AFTER_VIEWING(
        value = "AFTER_VIEWING",
        displayName = "After Viewing",
        description = "Messages disappear shortly after they are viewed."
    ),

    /**
     * The constant name HOURS_24 differs from the wire string. The annotation keeps Gson on
     * "24_HOURS", and value holds the same string.
     */
    @SerializedName("24_HOURS")
    HOURS_24(
        value = "24_HOURS",
        displayName = "24 Hours",
        description = "Messages disappear 24 hours after they are viewed."
    ),

    @SerializedName("7_DAYS")
    DAYS_7(
        value = "7_DAYS",
        displayName = "7 Days",
        description = "Messages disappear 7 days after they are viewed."
    ),

    @SerializedName("NEVER")
    NEVER(
        value = "NEVER",
        displayName = "Never",
        description = "Messages stay in chat until manually removed."
    );

    companion object {
        /**
         * Accepts both the wire string and the constant name, so "DAYS_7" and "7_DAYS" both give
         * DAYS_7. A null or any other string throws IllegalArgumentException.
         */
        fun fromString(value: String?): RetentionPolicy {
            return when (value) {
                "AFTER_VIEWING" -> AFTER_VIEWING
                "24_HOURS", "HOURS_24" -> HOURS_24
                "7_DAYS", "DAYS_7" -> DAYS_7
                "NEVER" -> NEVER
                else -> throw IllegalArgumentException("Unknown retention policy contract value: $value")
            }
        }

        /**
         * Same mapping as fromString, but it returns null instead of throwing.
         */
        fun fromStringOrNull(value: String?): RetentionPolicy? = when (value) {
            "AFTER_VIEWING" -> AFTER_VIEWING
            "24_HOURS", "HOURS_24" -> HOURS_24
            "7_DAYS", "DAYS_7" -> DAYS_7
            "NEVER" -> NEVER
            else -> null
        }
    }
}
