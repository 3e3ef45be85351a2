package com.rallanix.messages.kxy;

import com.rallanix.roma.kxm.KxmMessage;
import com.rallanix.trace.ras1.RAS1Trace;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Each operation sends one named request through executeRequest and reads the reply from
 * m_response.m_result right after it returns. Any Throwable, including a reply of the wrong type
 * that fails a cast, reaches the caller as a kxyException.
 */
public abstract class kxyRemoteConnection extends kxyRemoteBackend
    implements kxyIBackendConnection {
    //**********************
    //* RAS1 trace objects *
    //**********************

    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyRemoteConnection");

  /**
   *
   * Class constructor.
   *
   * Connect to a RPC backend.
   *
   */

  kxyRemoteConnection(kxySession p_session,
                      Hashtable  p_params)
    throws kxyException {

    //***********************
    //* Constructor tracing *
    //***********************

    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

    //********************
    //* Local structures *
    //********************

    Vector l_params = new Vector();

    //*************************
    //* Create the connection *
    //*************************

    try {
      // m_session is assigned first because the next line takes m_client from it.
      m_session = p_session;
      m_client  = m_session.m_client;

      // The request carries a single argument: the caller's table as the only element of a Vector.
      l_params.add(p_params);

      // This call goes to the client directly rather than through executeRequest, and m_id is set
      // only from its reply.
      kxyXML l_response = (kxyXML)m_client.execute("", "CreateConnection", l_params);
      // A false status turns the reply's error into a kxyException, and m_id is then left
      // unassigned.
      if (l_response.m_status == false) {
        throw kxyException.fill(l_response.m_error);
      }
      // The reply must be the connection id as a String. Anything else fails the cast and surfaces
      // as a kxyException.
      m_id = (String)l_response.m_result;
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //**************************
    //* Exit constructor trace *
    //**************************

    if (m_Ras1.isOn()) m_Ras1.ExitConstructor();
  }

  /**
   *
   * List the message files.
   *
   */

  public String [] getFiles(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("getFiles");

    //********************
    //* Local structures *
    //********************

    String [] l_files; 

    //*********************************************
    //* Execute the list message files operation. *
    //*********************************************

    try {
      executeRequest("ListMessageFiles", p_params);

      //*****************
      //* Build results *
      //*****************

      Vector l_rows = (Vector)m_response.m_result;

      // The reply is a Vector of names. An empty Vector yields a zero-length array, and a
      // non-String element fails the cast and surfaces as a kxyException.
      l_files = new String[l_rows.size()];

      for (int i = 0;i<l_rows.size();i++) l_files[i] = (String)l_rows.get(i);

    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for files *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitObject("getFiles", l_files);

    return l_files;
  }

  /**
   *
   * List the queues.
   *
   */

  public String [] getQueues(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("getQueues");

    //********************
    //* Local structures *
    //********************

    String [] l_queues; 

    //******************************
    //* Execute the listQueue RPC. *
    //******************************

    try {
      // p_params is passed through unchanged, and the reply is read the same way as in getFiles.
      executeRequest("ListQueues", p_params);

      //*****************
      //* Build results *
      //*****************

      Vector l_rows = (Vector)m_response.m_result;

      l_queues = new String[l_rows.size()];

      for (int i = 0;i<l_rows.size();i++) l_queues[i] = (String)l_rows.get(i);

    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitObject("getQueues", l_queues);

    return l_queues;
  }

  /**
   *
   * Create a queue.
   *
   */

  public void createQueue(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("createQueue");

    //*****************
    //* Create queue  *
    //*****************

    try {
      executeRequest("CreateQueue", p_params);
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("createQueue");
  }

  /**
   *
   * Delete a queue.
   *
   */

  public void deleteQueue(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("deleteQueue");

    //*****************
    //* Delete queue  *
    //*****************

    try {
      executeRequest("DeleteQueue", p_params);
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("deleteQueue");
  }

  /**
   *
   * Clear a queue.
   *
   */

  public void clearQueue(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("clearQueue");

    //**********************
    //* Execute clear RPCA *
    //**********************

    try {
      executeRequest("ClearQueue", p_params);
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("clearQueue");
  }

  /**
   *
   * Display queue statistics.
   *
   */

  public KxmMessage displayQueue(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("displayQueue");

    //********************
    //* Queue statistics *
    //********************

    KxmMessage l_message = null;

    //********************************
    //* Execute the displayQueue RPC *
    //********************************

    try {
      executeRequest("DisplayQueue", p_params);
      // The reply must already be a KxmMessage, and it is returned as received.
      l_message = (KxmMessage)m_response.m_result;
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("displayQueue");

    return l_message;
  }

  /**
   *
   * Refresh the queue statistics.
   *
   */

  public KxmMessage refreshQueues(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("refreshQueues");

    //********************
    //* Queue statistics *
    //********************

    KxmMessage l_message = null;

    //********************************
    //* Execute the refreshQueue RPC *
    //********************************

    try {
      executeRequest("RefreshQueues", p_params);
      l_message = (KxmMessage)m_response.m_result;
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //********************************
    //* Exit trace for refreshQueues *
    //********************************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("refreshQueues");

    return l_message;
  }

  /**
   *
   * Access a remote queue.
   *
   */

  public kxyIQueue accessQueue(Hashtable p_params)
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("accessQueue");

    //********************
    //* Local data       *
    //********************

    kxyIQueue l_queue;

    //**********************
    //* Get queue contents *
    //**********************

    try {
      executeRequest("AccessQueue", p_params);

      //*********************************
      //* Create the remote queue proxy *
      //*********************************

      String l_MDR     = (String)p_params.get("Namespace");
      // The reply holds the queue id at element 0 and the dead letter flag at element 1. A short
      // or null reply fails with a kxyException.
      String l_id      = (String)((Vector)m_response.m_result).get(0);
      // newRemoteQueue must return a kxyRemoteQueue, because the cast below needs one. The base
      // version returns null, which makes accessQueue fail with a kxyException.
      l_queue = newRemoteQueue(l_id, l_MDR);

      //********************************************************
      //* True if the local queue is the dead letter queue for *
      //* the remote Queue Manager.                            *
      //********************************************************

      String l_DLQ   = (String)((Vector)m_response.m_result).get(1);
      ((kxyRemoteQueue)l_queue).m_isDLQ = l_DLQ.equalsIgnoreCase("Yes");


    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //************************
    //* Exit trace for queue *
    //************************

    if (m_Ras1.isOn()) m_Ras1.ExitObject("accessQueue", l_queue);

    return l_queue;
  }

  /**
   *
   * Disconnect the remote connection.
   *
   */

  public void close()
    throws kxyException {

    //*****************
    //* Local trace   *
    //*****************

    if (m_Ras1.isOn()) m_Ras1.Entry("close");

    try {
      // The request carries no parameter table.
      executeRequest("CloseBackend", (Hashtable)null);
    } catch (Throwable e) {
      //****************************
      //* Rethrow a kxyExeception. *
      //****************************

      throw kxyException.fill(e);
    }

    //*******************
    //* Exit for method *
    //*******************

    if (m_Ras1.isOn()) m_Ras1.ExitVoid("close");
  }

/**
   * <p>Create a remote queue proxy.</p>
   */

  public kxyIQueue newRemoteQueue(String p_id,
                                  String p_MDR)
    throws kxyException {

    //***************
    //* Trace entry *
    //***************

    if (m_Ras1.isOn()) m_Ras1.Entry("newRemoteQueue");

    //**************************************************
    //* The base implementation creates no proxy.      *
    //**************************************************

    kxyIQueue l_queueBackend = null;

    //******************************
    //* Trace exit and return code *
    //******************************

    if (m_Ras1.isOn()) m_Ras1.ExitObject("newRemoteQueue", l_queueBackend);

    // Always null here. Only subclasses that override this can make accessQueue succeed.
    return l_queueBackend;
  }
}
