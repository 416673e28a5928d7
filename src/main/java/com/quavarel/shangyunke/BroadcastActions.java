/*
 * Local broadcast action that makes MainActivity load the broadcast's url extra.
 */
package com.quavarel.shangyunke;

public class BroadcastActions {

    public static final String ACTION_SWITCH_BQCODE = "com.quavarel.shangyunke.SWITCH_BQCODE";

}
