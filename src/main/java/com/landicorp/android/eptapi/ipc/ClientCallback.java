/*
 * Callbacks that binder objects use to report a force-quit and to bracket each incoming call with
 * the caller's pid.
 */
package com.landicorp.android.eptapi.ipc;

interface ClientCallback {
    void onForceQuit();

    void setCallingPid(int pid);

    void clearCallingPid();
}
