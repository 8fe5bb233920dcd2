package com.dorleto.app.core.util

object UsernameValidator {
    /**
     * Checks run in order and the first failure is returned, so "A b" reports the whitespace rule
     * rather than the case rule.
     */
    fun validate(raw: String): UsernameValidationResult {
        // 1. Blank safety check
        if (raw.isBlank()) {
            return UsernameValidationResult(false, "Username cannot be empty.")
        }

        // 2. Spaces check
        if (raw.any { it.isWhitespace() }) {
            return UsernameValidationResult(false, "Username cannot contain spaces or whitespaces.")
        }

        // 3. Length of the username must be between 3 to 30 characters
        if (raw.length < 3) {
            return UsernameValidationResult(false, "Username must be at least 3 characters long.")
        }
        // String.length counts UTF-16 units, so an emoji counts as two characters.
        if (raw.length > 30) {
            return UsernameValidationResult(false, "Username cannot exceed 30 characters.")
        }

        // 4. Check if it starts or ends with a dot
        if (raw.startsWith('.')) {
            return UsernameValidationResult(false, "Username cannot begin with a period (.).")
        }
        if (raw.endsWith('.')) {
            return UsernameValidationResult(false, "Username cannot end with a period (.).")
        }

        // 5. All characters must be lowercase
        if (raw.any { it.isUpperCase() }) {
            return UsernameValidationResult(false, "Username must be all lowercase (a-z).")
        }

        // Prohibit Main Reserved Symbols Like "-"
        if (raw.contains('-')) {
            return UsernameValidationResult(false, "Hyphens (-) are prohibited. Use underscores (_) instead.")
        }

        // 6. Only the following characters are allowed: a-z, 0-9, _, .
        val allowedRegex = "^[a-z0-9._]+$".toRegex()
        // The regex alone would also reject hyphens and non-ASCII letters; the earlier checks only
        // give more specific messages.
        if (!raw.matches(allowedRegex)) {
            return UsernameValidationResult(false, "Spaces, emojis, and special characters (like #, -, @, &) are strictly prohibited.")
        }

        return UsernameValidationResult(true, null)
    }
}
