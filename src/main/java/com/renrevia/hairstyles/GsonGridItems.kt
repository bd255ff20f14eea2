/*
 * Gson target: the items array, where each entry is a list of strings.
 */
package com.renrevia.hairstyles

data class GsonGridItems(val items: ArrayList<List<String>>)
