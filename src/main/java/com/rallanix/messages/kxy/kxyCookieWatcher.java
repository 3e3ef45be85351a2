package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

public class kxyCookieWatcher extends Thread {

  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyCookieWatcher");

  public kxyRPCBackend m_backend;
  public static long   m_waitTime   = (3600 * 1000);
  public static long   m_lifeTime   = (3600 * 1000) * 24 * 1;

  /**
   * A <code>kxyCookieWatcher</code> object is a thread used to manage cookies.  It
   * periodically asks the backend to validate the session cookies.
   * 
   */

  public kxyCookieWatcher() {
    if (m_Ras1.isOn()==true)
      m_Ras1.EntryConstructor(this);
    m_backend = null;
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitConstructor();
  }

  /**
   * Kicks off the cookie manager, which validates cookies periodically.
   * 
   */

  public void run() {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("run");
    checkForCookies();
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("run");
  }

  public synchronized void checkForCookies() {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("checkForCookies");
    try {
      for (;;) {
        this.wait(m_waitTime);
        try {
          m_backend.validateCookies();
        }
        catch (Exception thrown) {
          kxyServer.m_stderr.println(thrown);
        }
      }
    }
    catch (Throwable thrown) {
      kxyServer.m_stderr.println(thrown);
      if (m_Ras1.isOn()==true)
        m_Ras1.ExitVoid("checkForCookies");
    }
  }
  
}
