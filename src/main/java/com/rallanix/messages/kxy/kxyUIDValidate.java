/*
 * Checks a user ID and password through a native routine from the kxylogin library. A static
 * initializer loads that library once, when the class is first used, and ends the process if
 * loading fails. validate is the normal entry point, and main offers a command-line test of the
 * same native call.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

public class kxyUIDValidate
{
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyUIDValidate");

  /**
   * Bound from the native library; when it returns false, the caller reads the buffer as the
   * reason for the failure.
   */
  private native boolean doValidate(String p_uid, String p_pwd, StringBuffer p_reason);
  public String m_reason;
  /**
   * When false, validate accepts every user ID and password without calling the native routine.
   */
  public static boolean m_enable = true;

  // Loads the native authentication library; the process exits if it cannot be loaded.
  static
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("static method for loading the <doValidate> DLL library");   

    try
    {
	// System.loadLibrary does not support extension so do not add ".dll"
	kxyServer.m_stderr.print("Loading library <kxylogin> ");   
	System.loadLibrary("kxylogin");
	kxyServer.m_stderr.println("successfully.");   
    }
    catch(Throwable t)
    {
	kxyServer.m_stderr.println(t.toString());   
	kxyServer.m_stderr.println("Error loading the authentication library.");   
	kxyServer.m_stderr.println("Please ensure that the library is in the path.");   
	// Exits instead of rethrowing, so no instance is ever used without the native method bound.
	System.exit(1);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("static method for loading the <doValidate> DLL library");   
  }

  public static void main(String[] p_arg)
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("main");   
    kxyUIDValidate myUidValidate = new kxyUIDValidate();
    StringBuffer myStringBuf = new StringBuffer("");

    // Needs at least two arguments, user ID then password; fewer raise an
    // ArrayIndexOutOfBoundsException.
    if (myUidValidate.doValidate(p_arg[0], p_arg[1], myStringBuf))
      kxyServer.m_stderr.println("Java validated");
    else
      kxyServer.m_stderr.println("Java failed:" + myStringBuf);
    
    if (m_Ras1.isOn()) m_Ras1.ExitVoid("main");   
  }

  public boolean validate(String p_uid, String p_pswd)
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("validate");   
    boolean myRc = true;
    StringBuffer myStringBuf = new StringBuffer("");

    if (m_enable && !doValidate(p_uid, p_pswd, myStringBuf))
    {
      // Written only on failure and left unchanged when a later call succeeds.
      m_reason = myStringBuf.toString();
      myRc = false;
    }

    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("validate", myRc);   
    return myRc;
  }
}
