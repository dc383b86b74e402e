/*
 * Adapts a Kotlin lambda to a Play Services OnSuccessListener, passing the task result straight
 * through.
 */
package com.dalnenex.profieldtech.ui.screens

import com.google.android.gms.tasks.OnSuccessListener

internal class LoginScreenOnSuccessListener(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
