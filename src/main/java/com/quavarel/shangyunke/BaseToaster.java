/*
 * Holds a Context for subclasses and wraps Toast.makeText(...).show() for short and long toasts;
 * subclasses must supply initialize(), which this class never calls itself.
 */
package com.quavarel.shangyunke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

public abstract class BaseToaster {

    protected Context context;

    public BaseToaster(Context context) {
        this.context = context;
    }

    @SuppressLint("ShowToast")
    protected void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("ShowToast")
    protected void showLongToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public Context getContext() {
        return context;
    }

    protected abstract void initialize();
}
