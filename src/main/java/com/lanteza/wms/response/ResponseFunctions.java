/*
 * Queues ResponseFunction objects from any thread and writes them in arrival order to an output
 * stream in batches. add, clear and isPending lock the shared Vector; output removes one batch
 * under that lock and writes it after releasing it.
 */
package com.lanteza.wms.response;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class ResponseFunctions
{
	public static final String TAG = "";
	
	/**
	 * Shared between threads; every access here locks on it.
	 */
	private Vector pendingFunctions = new Vector();

	public void add(ResponseFunction func)
	{
		synchronized (pendingFunctions)
		{
			pendingFunctions.add(func);
		}
	}

	public void clear()
	{
		synchronized (pendingFunctions)
		{
			pendingFunctions.clear();
		}
	}

	public boolean isPending()
	{
		boolean isPendingState = false;

		synchronized (pendingFunctions)
		{
			isPendingState = pendingFunctions.size() > 0;
		}

		return isPendingState;
	}

	public int output(OutputStream outStream, int chunkSize)
	{
		int pos = 0;

		ArrayList updatePendingFunctions = new ArrayList();

		// take pending functions up to and including the first one marked doBreak
		synchronized (pendingFunctions)
		{
			// Example: a queue of [A, B with doBreak, C] takes A and B, and C waits for the next
			// call.
			while (pendingFunctions.size() > 0)
			{
				ResponseFunction func = (ResponseFunction) pendingFunctions.remove(0);
				updatePendingFunctions.add(func);
				if (func.doBreak)
					break;
			}
		}

		// Writing runs outside the lock so add is not blocked during output; functions already
		// taken are not put back if writing fails.
		try
		{
			int cnt = updatePendingFunctions.size();
			if (cnt > 0)
			{
				for (Iterator iter = updatePendingFunctions.iterator(); iter.hasNext();)
				{
					ResponseFunction func = (ResponseFunction) iter.next();
					pos += func.write(outStream, chunkSize);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(FLVUtils.replace(1927, ""), Base64.split("", 6) + ex.toString());
		}

		return pos;
	}
}
