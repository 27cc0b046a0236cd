package com.taobao.weex.ui.action;

/**
 * Stand-in for the Weex host's description of a component on the page: its reference.
 */
public class BasicComponentData {
    public final String mRef;

    public BasicComponentData(String ref) {
        mRef = ref;
    }
}
