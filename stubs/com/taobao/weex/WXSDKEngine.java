package com.taobao.weex;

/**
 * Stand-in for the uni-app (Weex) host's engine: only the module base class the plug-ins extend.
 * The host creates a module, sets mWXSDKInstance and calls destroy when the page goes away.
 */
public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
