/*
 * One favorite grid entry, as built from the server reply.
 */
package com.renrevia.hairstyles

class FavoriteGridItem(val id: String, val type: Int, val thumbnail: String, val content: String)
