/*
 * Package-private interface for a message queue. It declares methods to send, schedule and remove
 * Message objects and Runnable callbacks, to obtain messages, and to query the queue. Most
 * signatures match methods of android.os.Handler. The names removeMessagesByWhat,
 * hasMessagesWithObject and postAtTimeDelayed have no same-named Handler method.
 */
package com.landicorp.android.eptapi.utils;

import android.os.Looper;
import android.os.Message;
import android.util.Printer;

interface MessageHandler 
{
    public boolean sendMessage( Message msg );

	public boolean sendEmptyMessage( int what );

	public boolean sendEmptyMessageDelayed( int what, long delayMillis );

	public boolean sendMessageDelayed( Message msg, long delayMillis );

	public Message obtainMessage();

	public Message obtainMessage( int what );

	public Message obtainMessage( int what, Object obj );

	public Message obtainMessage( int what, int arg1, int arg2 );

	public Message obtainMessage( int what, int arg1, int arg2,
			Object obj );

	public boolean post( Runnable r );

	public boolean postDelayed( Runnable r, long delayMillis );

	/**
	 * The token passed with the runnable is the same kind of object that removeCallbacks(Runnable,
	 * Object) and removeCallbacksAndMessages take.
	 */
	public boolean postAtTime( Runnable r, Object token,
			long uptimeMillis );

	public Looper getLooper();
	
	public void dispatchMessage( Message msg );
	
	public void dump( Printer pw, String prefix );
	
	public void removeMessages( int what, Object object );

	public void removeCallbacks( Runnable r, Object token );

	public void removeCallbacks( Runnable r );

	public void removeMessagesByWhat( int what );

	public void removeCallbacksAndMessages( Object token );

	public boolean hasMessages( int what );

	public boolean hasMessagesWithObject( int what, Object object );

	/**
	 * The uptimeMillis parameters are absolute times, while the delayMillis parameters elsewhere
	 * are relative delays.
	 */
	public boolean sendEmptyMessageAtTime( int what, long uptimeMillis );

	public boolean sendMessageAtFrontOfQueue( Message msg );

	public boolean sendMessageAtTime( Message msg, long uptimeMillis );

	public boolean postAtFrontOfQueue( Runnable r );

	public boolean postAtTimeDelayed( Runnable r, long delayMillis );
}
