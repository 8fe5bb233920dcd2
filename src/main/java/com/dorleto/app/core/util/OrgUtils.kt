package com.dorleto.app.core.util

import java.util.Locale

/**
 * Utility providing organizational matching rules and email verification
 */
object OrgUtils {

    /**
     * Common generic mail provider domains excluded from organizational verification
     */
    val GENERAL_EMAIL_DOMAINS = setOf(
        "gmail.com",
        "googlemail.com",
        "yahoo.com",
        "yahoo.co.in",
        "yahoo.co.uk",
        "hotmail.com",
        "outlook.com",
        "live.com",
        "msn.com",
        "icloud.com",
        "me.com",
        "mac.com",
        "aol.com",
        "zoho.com",
        "proton.me",
        "protonmail.com",
        "mail.com",
        "gmx.com",
        "yandex.com"
    )

    // Known organization names
    private val KNOWN_ORG_NAMES = mapOf(
        "stanford.edu" to "Stanford University",
        "mit.edu" to "Massachusetts Institute of Technology",
        "harvard.edu" to "Harvard University",
        "berkeley.edu" to "UC Berkeley",
        "csjmu.ac.in" to "CSJM University Kanpur",
        "iitk.ac.in" to "IIT Kanpur",
        "iitb.ac.in" to "IIT Bombay",
        "du.ac.in" to "Delhi University",
        "ox.ac.uk" to "University of Oxford",
        "cam.ac.uk" to "University of Cambridge"
    )

    /**
     * Verifies if an email string follows valid format: user@domain.ext
     */
    fun isValidEmailFormat(email: String?): Boolean {
        if (email.isNullOrBlank()) return false
        val regex = """^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\.[a-zA-Z]{2,}$""".toRegex()
        // Input is trimmed and lowercased before matching, so surrounding spaces and upper case
        // are accepted.
        return regex.matches(email.trim().lowercase())
    }

    /**
     * Extracts domain from email address (e.g. "user@stanford.edu" -> "stanford.edu")
     */
    fun extractOrgDomain(email: String?): String? {
        if (!isValidEmailFormat(email)) return null
        // email is non-null here because isValidEmailFormat rejects null. The pattern allows
        // exactly one "@", so the split gives two parts.
        val parts = email!!.trim().lowercase().split("@")
        return if (parts.size == 2) parts[1].trim() else null
    }

    /**
     * Returns true if the email is valid and not from a generic mail provider domain
     */
    fun isOrganizationEmail(email: String?): Boolean {
        val domain = extractOrgDomain(email) ?: return false
        // Exact match only; a subdomain of a listed provider is not in the set and counts as an
        // organization.
        return domain !in GENERAL_EMAIL_DOMAINS
    }

    /**
     * Maps domain to a readable organization name
     * e.g. "stanford.edu" -> "Stanford University", "ox.ac.uk" -> "University of Oxford"
     */
    fun getCleanOrgName(domain: String?): String {
        // Null or blank domains map to "Campus".
        if (domain.isNullOrBlank()) return "Campus"
        val clean = domain.trim().lowercase()

        // Exact lookup, so a subdomain such as "cs.stanford.edu" falls to the default and becomes
        // "Cs University".
        if (KNOWN_ORG_NAMES.containsKey(clean)) {
            return KNOWN_ORG_NAMES[clean]!!
        }

        // Capitalize the first domain segment as default
        // e.g. "my-organization.org" -> "My-organization Org"
        val parts = clean.split(".")
        // split always yields at least one element; "example.com" becomes "Example Org".
        val namePart = parts.firstOrNull() ?: clean
        val capitalizedName = namePart.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

        // Give friendly suffix if .edu, .ac.in or .ac.uk
        return when {
            clean.endsWith(".edu") || clean.endsWith(".ac.in") || clean.endsWith(".ac.uk") -> "$capitalizedName University"
            else -> "$capitalizedName Org"
        }
    }
}
