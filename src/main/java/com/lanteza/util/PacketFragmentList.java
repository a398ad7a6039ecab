/*
 * Collects byte fragments into an ordered list and keeps the sum of their lengths in size. Every
 * add, remove and clear updates size under the list's own lock. toByteArray joins the fragments
 * into one array.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Sum of getLen() over the held fragments; it is read and written only while the fragments
	 * lock is held.
	 */
	protected int size = 0;
	protected long startTime = 0;
	protected long duration = 0;

	/**
	 * Locks this list first, then other's, and adds other's byte total.
	 */
	public void addPacketFragments(PacketFragmentList other)
	{
		synchronized(fragments)
		{
			synchronized(other.fragments)
			{
				fragments.addAll(other.fragments);
				this.size += other.size;
			}
		}
	}
	
	public void addPacketFragment(IPacketFragment fragment)
	{
		synchronized(fragments)
		{
			fragments.add(fragment);
			this.size += fragment.getLen();
		}
	}
	
	public void addPacketFragment(int idx,IPacketFragment fragment)
	{
		synchronized(fragments)
		{
			fragments.add(idx, fragment);
			this.size += fragment.getLen();
		}
	}

	/**
	 * An idx past the end returns null and changes nothing.
	 */
	public IPacketFragment removeFragment(int idx)
	{
		IPacketFragment fragment = null;
		synchronized(fragments)
		{
			if (idx < fragments.size())
			{
				fragment = fragments.remove(idx);
				this.size -= fragment.getLen();
			}
		}
		return fragment;
	}
	
	public void clearFragment()
	{
		synchronized(fragments)
		{
			fragments.clear();
			this.size = 0;
		}
	}

	public int size()
	{
		synchronized(fragments)
		{
			return this.size;
		}
	}
	
	/**
	 * Returns the live list, not a copy, and changes made through it do not adjust size.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	public List<IPacketFragment> getFragments()
	{
		List<IPacketFragment> snapshot = new ArrayList<IPacketFragment>();
		synchronized(fragments)
		{
			snapshot.addAll(fragments);
		}
		return snapshot;
	}
	
	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}
	
	/**
	 * A single fragment that fills its whole buffer is returned as that buffer unless forceCopy is
	 * set, so writes to the result reach the fragment. Otherwise fragments are copied end to end:
	 * lengths 3 and 5 give 8 bytes, with the second fragment starting at index 3.
	 */
	public byte[] toByteArray(boolean forceCopy)
	{
		byte[] fragmentBytes = null;
		
		synchronized(fragments)
		{
			int fragmentCnt = fragments.size();
			if (this.size > 0 && fragmentCnt > 0)
			{
				// if we have only one fragment then return the contained byte array, otherwise copy everything into a new array
				if (forceCopy || fragmentCnt != 1 || (fragments.get(0).getOffset() != 0 || fragments.get(0).getBuffer().length != fragments.get(0).getLen()))
				{
					fragmentBytes = new byte[this.size];
					int idx = 0;
					for(IPacketFragment fragment : fragments)
					{
						System.arraycopy(fragment.getBuffer(),fragment.getOffset(),fragmentBytes,idx,fragment.getLen());
						idx += fragment.getLen();
					}
				}
				else
				{
					fragmentBytes = fragments.get(0).getBuffer();
				}
			}
			else
			{
				// An empty list or a zero total gives a zero-length array, not null.
				fragmentBytes = new byte[0];
			}
		}
		
		return fragmentBytes;
	}

}
