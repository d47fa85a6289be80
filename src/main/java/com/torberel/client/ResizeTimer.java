/*
 * Background thread that runs a callback once a delay has passed since its start time, checking
 * every 300 ms, so the callback fires up to about 300 ms after the deadline. setStartTime pushes
 * the deadline back, so repeated calls postpone the callback. A shared MyBoolean cancels it before
 * firing and is set true after the loop ends normally or is interrupted.
 */
package com.torberel.client;

import javax.swing.JFrame;

public class ResizeTimer extends Thread
{
	/**
	 * Volatile because setStartTime is called from another thread while run keeps reading it.
	 */
	private volatile long startTime = 0;
	private long delay = 0;
	private MethodObject callback = null;
	private MyBoolean cancelFlag = null;
	private JFrame frame = null;
	
	public ResizeTimer(MyBoolean cancel, long delay, MethodObject mo, JFrame f)
	{
		this.delay = delay;
		callback = mo;
		cancelFlag = cancel;
		startTime = System.currentTimeMillis();
		frame = f;
	}
	
	public void run()
	{
		try
		{
			while(startTime + delay > System.currentTimeMillis() && !cancelFlag.value)
			{
				if(!cancelFlag.value) Thread.sleep(300);
			}
			
			if(!cancelFlag.value) callback.execute();
		}
		catch(InterruptedException e)
		{
			System.out.println("Resize interrupted");
			e.printStackTrace();
		}
		
		cancelFlag.value = true;
	}
	
	public void destroy()
	{
		// Setting the flag stops the polling loop within one sleep; join then waits for the
		// thread, including any callback already running.
		cancelFlag.value = true;
		
		try
		{
			this.join();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	public void setStartTime(long l)
	{
		startTime = l;
	}
	
	public interface MethodObject
	{
		public void execute();
	}
	
	public static class MyBoolean
	{
		public MyBoolean(boolean b)
		{
			value = b;
		}
		
		public boolean value = false;
	}
}
