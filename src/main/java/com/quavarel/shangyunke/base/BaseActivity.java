/*
 * Base for the app's activities: onCreate stores the activity itself in the protected context
 * field for subclasses, then inflates the layout whose id the subclass returns from getLayoutId.
 */
package com.quavarel.shangyunke.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
    }

    public abstract int getLayoutId();
}
