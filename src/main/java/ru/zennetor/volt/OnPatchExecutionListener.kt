/*
 * Callbacks that Volt hands to Entity before running a patch's actions.
 */
package ru.zennetor.volt

interface OnPatchExecutionListener {
    fun onStart()
    fun onExecute(message: String)
    fun onWarning(warning: String)
    fun onFailture(reason: String)
    fun onSuccess()
}
