package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class kxyConnection extends kxyBackend {
  
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyConnection");

  public Hashtable         m_queues;
  public kxyFilenameFilter m_fileFilter;

  /**
   * A <code>kxyConnection</code> object is the base class for JMS and MQ connections.
   * 
   */
  
  public kxyConnection(Hashtable parms)
  {
    if (m_Ras1.isOn()==true)
      m_Ras1.EntryConstructor(this);

    m_session     = (kxySession)parms.remove("Session");
    m_queues      = new Hashtable();
    if (this instanceof kxyMQSeriesConnection)
      m_fileFilter = new kxyFilenameFilter(".pmu");
    else
      m_fileFilter = new kxyFilenameFilter(".pju");
    
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitConstructor();

  }

  /**
   * Closes all queues in the list of queues and releases the session.
   * 
   */

  public void close() throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("close");
    try {
      Enumeration keys = m_queues.keys();
      while(keys.hasMoreElements() == true)
        ((kxyIQueue)m_queues.get(keys.nextElement())).close();
      m_session = null;
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("close");
  }
  
  /**
   * Add a queue object to list of queues.  If the queue object already exists an exception is thrown.
   * 
   * @param name             Queue name.
   * @param queue            Queue object.
   */

  public void add(String name, kxyIQueue queue) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("add");
    if (m_queues.get(name) != null)
        throw kxyException.format("KXY_ERR_Q_OPEN");
    m_queues.put(name, queue);
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("add");
  }

  /**
   * Remove a queue object from list of queues.
   * 
   * @param name             Queue name.
   */

  public void remove(String name)
  {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("remove");
    m_queues.remove(name);
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("remove");

  }
  
  /**
   * Get list of files.
   * 
   * @param params           Parameters with the file filter and the common directory flag.
   */
  
  public String[] getFiles(Hashtable params) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("getFiles");
    String             fileFilter = (String)params.get("FileFilter");
    String             commonDir  = (String)params.get("CommonDir");
    kxyFilenameFilter  filter;
    String[]           files;
    
    if (fileFilter.equals("*") == true)
      filter = m_fileFilter;
    else {
      if ((fileFilter.toLowerCase().endsWith(m_fileFilter.m_extension) == false) &&
          (fileFilter.toLowerCase().endsWith(".xml") == false))
        fileFilter = fileFilter + m_fileFilter.m_extension;
      filter = new kxyFilenameFilter(fileFilter);
      filter.m_equals = true;
    }

    try {

      String access;
      if (this instanceof kxyMQSeriesConnection)
        access = "MQ";
      else
        access = "JMS";
      
      String path;
      if (commonDir == null)
        path = kxyServer.m_profilePath + File.separator + "Users" + File.separator + m_session.m_uid +
               File.separator + "messages";
      else {
        path = kxyServer.m_loadPath;
        if (path == null)
          path = kxyServer.m_profilePath + File.separator + "Users" + File.separator + m_session.m_uid +
                  File.separator + "messages";
      }

      File file = new File(path);
      if (file.exists() == true)
        files = file.list(filter);
      else
        files = new String[0];
      kxyEdit.sort(files);    

    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
  
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitObject("getFiles", files);
    return files;

  }
  
}
