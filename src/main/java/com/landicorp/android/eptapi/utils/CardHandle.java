package com.landicorp.android.eptapi.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * The public Handler behind MessageHandler: callbacks given one are posted to its looper. Only the
 * three members with names of their own are written here; Handler has the rest.
 */
public class CardHandle extends Handler implements MessageHandler
{
	public CardHandle(Looper looper)
	{
		super(looper);
	}

	public void removeMessagesByWhat( int what )
	{
		removeMessages(what);
	}

	public boolean hasMessagesWithObject( int what, Object object )
	{
		return hasMessages(what, object);
	}

	public boolean postAtTimeDelayed( Runnable r, long delayMillis )
	{
		return postDelayed(r, delayMillis);
	}
}
