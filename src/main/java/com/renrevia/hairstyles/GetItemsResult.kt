/*
 * Pairs the loaded grid items with the status code set by GetItems.
 */
package com.renrevia.hairstyles

class GetItemsResult(var itemList: ArrayList<GridItem>?, var resultCode: Int)
