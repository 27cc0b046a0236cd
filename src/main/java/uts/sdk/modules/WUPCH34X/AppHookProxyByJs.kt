/*
 * Exposes onCreate as onCreateByJs, which only forwards to the inherited init.
 */
package uts.sdk.modules.WUPCH34X

import android.app.Application

open class AppHookProxyByJs : AppHookProxy() {
    open fun onCreateByJs(application: Application) {
        onCreate(application)
    }
}
