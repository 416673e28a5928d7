package com.landicorp.android.eptapi.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.android.eptapi.utils.CardHandle;

/**
 * postRunnable picks the delivery path in this order: inline when direct is set, then the
 * CardHandle dispatcher, then a Handler.
 */
public abstract class AsyncCallback {

    private boolean direct = false;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private Handler handler = null;
    
    /**
     * Constructs a callback that is posted to the given looper.
     * 
     * @param handleLooper
     *            the looper to invoke callbacks on. The main looper uses the shared main-thread
     *            handler.
     */
    public AsyncCallback(Looper handleLooper) {
        // For the main looper, handler stays null, so getHandler falls back to the shared static
        // mainHandler.
        if (handleLooper != Looper.getMainLooper()) {
            handler = new Handler(handleLooper);
        }
    }
    
    /**
     * Here handler stays null; postRunnable uses the dispatcher instead of the main thread.
     */
    public AsyncCallback(CardHandle dispatcher) {
    	this.dispatcher = dispatcher;
    }

    /**
     * Constructs a callback that is posted to the main thread.
     */
    public AsyncCallback() {
        this(Looper.getMainLooper());
    }

    /**
     * Allow direct callback
     */
    protected final void enableDirect() {
        this.direct = true;
    }

    protected final Handler getHandler() {
        return handler == null ? mainHandler : handler;
    }
    
    private CardHandle dispatcher = null;
    
    protected final CardHandle getDispatcher() {
    	return dispatcher;
    }
    
    public final void dispatchParcel(Parcel p) {
    	postRunnable(new Runnable() {

			@Override
			public void run() {
				// The parcel is recycled as soon as onParcel returns, so subclasses must not keep
				// it.
				onParcel(p);
				p.recycle();
			}
		});
    }
    
    protected final void postRunnable(Runnable run) {
    	if (direct)
    		run.run();
    	else if (getDispatcher() != null)
            getDispatcher().post(run);
    	else getHandler().post(run);
    }
    
    public final void dispatchEvent() {
    	postRunnable(new Runnable() {

			@Override
			public void run() {
				onEvent();
			}
		});
    }

    public void onStart() {}

    public abstract int getType();

    protected abstract void onParcel(Parcel p);
    
    public abstract void onEvent();
}
