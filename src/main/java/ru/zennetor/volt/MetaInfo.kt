/*
 * Holds the path and the header fields read from a patch file.
 */
package ru.zennetor.volt

class MetaInfo(path: String) {
    var path: String? = path
    var name: String? = null
    var patchVersion:String? = null
    var desc: String? = null
    var author: String? = null
    var engineVersion: Float = 0f
}
