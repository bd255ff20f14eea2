/*
 * Immutable record for one grid entry, built from four response strings.
 */
package com.renrevia.hairstyles

data class GridItem(val id: String, val type: Int, val thumbnail: String, val content: String)
