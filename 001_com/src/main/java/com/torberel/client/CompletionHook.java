package com.torberel.client;

/**
 * One-shot latch. Once signaled it stays signaled, and later await calls return at once.
 */
public class CompletionHook
{
  boolean signaled = false;

  public synchronized void await()
  {
    while (!signaled)
    {
      // Interrupts are swallowed, and waiting resumes until signal is called.
      try { wait(); }
      catch (InterruptedException e) { }
    }
  }
  
  public synchronized void signal()
  {
    signaled = true;
    notify();
  }
}
