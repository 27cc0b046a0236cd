package com.taobao.weex.ui.component;

/**
 * Stand-in for the Weex host's parent container of a component; the plug-ins only pass it on.
 */
public class WXVContainer {
}
