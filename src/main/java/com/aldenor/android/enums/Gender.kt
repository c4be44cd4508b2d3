/*
 * from is exact and case-sensitive: "female" and "2" give FEMALE, while "Female" gives None.
 * fromLabel throws NoSuchElementException where from would fall back to None.
 */
package com.aldenor.android.enums

/**
 * label is the server's and the database's text form, intValue the form the profile edit sends.
 */
enum class Gender(val label: String, val intValue: Int) {
    None("unknown", 0), MALE("male", 1), FEMALE("female", 2), Other("other", 3);

    companion object {
        /** Label or number as the server sends it; anything else is None. */
        fun from(value: String): Gender = values().firstOrNull { it.label == value || it.intValue.toString() == value } ?: None

        /** Throws for an unknown label. */
        fun fromLabel(label: String): Gender = values().first { it.label == label }
    }
}
