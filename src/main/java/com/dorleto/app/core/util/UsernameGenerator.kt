/*
 * Builds a random name by picking one of 32 adjectives and one of 32 nouns uniformly, then
 * appending a three-digit number, all joined by underscores (for example "cosmic_lynx_100"). That
 * gives 32 × 32 × 900 = 921,600 possible names, and nothing checks for uniqueness, so repeats can
 * occur.
 */
package com.dorleto.app.core.util

import kotlin.random.Random

/**
 * Generator for random stranger names:
 * Format: [adjective]_[noun]_[number]
 */
object UsernameGenerator {

    private val ADJECTIVES = listOf(
        "cosmic", "solar", "lunar", "silver", "golden", "neon", "velvet",
        "shadow", "mystic", "phantom", "silent", "swift", "brave", "wild",
        "frost", "amber", "echo", "stellar", "blaze", "obsidian", "turbo",
        "zenith", "apex", "crimson", "vivid", "electric", "emerald", "sapphire",
        "iron", "nova", "aura", "quantum"
    )

    private val NOUNS = listOf(
        "lynx", "falcon", "wolf", "tiger", "fox", "eagle", "hawk", "panther",
        "leopard", "otter", "badger", "viper", "bear", "panda", "raven",
        "cheetah", "dragon", "jaguar", "phoenix", "cobra", "sparrow",
        "nomad", "voyager", "ranger", "specter", "seeker", "hunter", "drifter",
        "pilot", "rider", "knight", "scout"
    )

    /**
     * Returns a random stranger name
     */
    fun generateRandomStrangerName(): String {
        val adj = ADJECTIVES[Random.nextInt(ADJECTIVES.size)]
        val noun = NOUNS[Random.nextInt(NOUNS.size)]
        // The upper bound is exclusive, so the number is always between 100 and 999 and always has
        // three digits.
        val num = Random.nextInt(100, 1000)
        return "${adj}_${noun}_$num"
    }
}
