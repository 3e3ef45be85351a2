/*
 * Wraps errors from the message editor, MQ calls, JMS calls and plain Java into one checked
 * exception with display-ready public fields: a type tag, an explanation, codes, a looked-up error
 * message and a CDATA-wrapped stack trace. Callers usually pass any Throwable through fill, which
 * reuses an existing instance, and then prepend context with insert. New application errors come
 * from format, which looks a message key up through kxyEdit and keeps the key. print and trace
 * write these fields and traces to the server's stderr stream.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;
import com.ibm.mq.MQException;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;

public class kxyException extends Exception
{
   /**
    * Shared tracer; every method checks isOn first, so entry and exit records are only written
    * when tracing is on.
    */
   private static RAS1Trace m_Ras1 = new RAS1Trace("kxyException");
   public static final String PQEDIT_EXCEPTION = "kxyEdit";
   public static final String MQSERIES_EXCEPTION = "MQSeries";
   public static final String JMS_EXCEPTION = "JMS";
   public static final String JAVA_EXCEPTION = "Java";
             
   /**
    * Holds one of the four type constants above: the Throwable constructor picks MQ, JMS or Java,
    * and the String constructor picks kxyEdit. The no-argument constructor leaves it null.
    */
   public String m_type;
   /**
    * insert prepends context here, so the text added last appears first.
    */
   public String m_explanation;
   /**
    * Holds the MQ completion code for a wrapped MQ error, or the message key when the exception is
    * built by format.
    */
   public String m_completionCode;
   public String m_partialCompletion;
   public String m_replaces;
   /**
    * Holds the MQ reason code or the JMS error code as text; for JMS it becomes "null" when the
    * provider gave no code.
    */
   public String m_reasonCode;
   public String m_errorMessage;
   public String m_newPort;
   /**
    * Holds the CDATA-wrapped stack trace of the wrapped cause when there is one, else of this
    * exception; set recomputes it.
    */
   public String m_trace;
   /**
    * trace sets this once the instance has been written, so later trace calls skip it.
    */
   public boolean m_stackTraced;
   /**
    * When non-null, the wrapped cause's stack trace replaces this exception's own in every
    * printing method.
    */
   public Throwable m_subError;
   /**
    * Holds the message key given to format; it is null otherwise.
    */
   public String m_key;

   /**
    * Type, explanation, codes and trace stay null, so print shows only its header line for such an
    * instance.
    */
   public kxyException()
   {
      if (m_Ras1.isOn())
         m_Ras1.EntryConstructor(this);

      m_key = null;
      m_subError = null;
      m_partialCompletion = null;
      m_replaces = null;
      m_stackTraced = false;
      
      if (m_Ras1.isOn())
         m_Ras1.ExitConstructor();
   }

   public kxyException(String message)
   {
      super(message);

      if (m_Ras1.isOn())
         m_Ras1.EntryConstructor(this, "String");

      m_type = PQEDIT_EXCEPTION;
      m_key = null;
      // toString gives the class name, then ": " and the message, so the explanation starts with
      // the class name.
      m_explanation = this.toString();
      m_completionCode = null;
      m_reasonCode = null;
      m_newPort = null;
      m_errorMessage = null;
      // m_subError is still null at this point, so the trace is of this exception itself.
      m_trace = getStackTraceString();
      m_subError = null;
      m_partialCompletion = null;
      m_replaces = null;
      m_stackTraced = false;

      if (m_Ras1.isOn())
         m_Ras1.ExitConstructor("String");
   }

   public kxyException(Throwable e)
   {
      if (m_Ras1.isOn())
         m_Ras1.EntryConstructor(this, "Exception");

      m_key = null;
      m_partialCompletion = null;
      m_replaces = null;
      m_stackTraced = false;
      
      // The cause is classified as MQ or JMS only when the editor's connection type allows it. For
      // example, with type "JMS" an MQException falls through to the Java branch and gets no
      // codes.
      boolean tryMQ = (kxyEdit.m_ConnectionType.equalsIgnoreCase("All") ||
                       kxyEdit.m_ConnectionType.equalsIgnoreCase(MQSERIES_EXCEPTION));
      boolean tryJMS = (kxyEdit.m_ConnectionType.equalsIgnoreCase("All") ||
                        kxyEdit.m_ConnectionType.equalsIgnoreCase(JMS_EXCEPTION));
      
      m_subError = e;
      // Adds a hint for encoding failures, e.g. "java.io.UnsupportedEncodingException: X. Check
      // JRE."
      m_explanation = e.toString() + (e instanceof UnsupportedEncodingException ? ". Check JRE." : "");
      // This must come after m_subError is set, so the trace shows the wrapped error rather than
      // this constructor's call site.
      m_trace = getStackTraceString();

      if (tryMQ && m_subError instanceof MQException)
      {
         m_type = MQSERIES_EXCEPTION;
         m_completionCode = Integer.toString(((MQException) m_subError).completionCode);
         m_reasonCode = Integer.toString(((MQException) m_subError).reasonCode);
         // Stays null when no text is found for the reason code.
         m_errorMessage = getErrorMessage(((MQException) m_subError).reasonCode);
      }
      else if (tryJMS && m_subError instanceof JMSException)
      {
         m_type = JMS_EXCEPTION;
         m_reasonCode = "" + ((JMSException) m_subError).getErrorCode();
      }
      else
         m_type = JAVA_EXCEPTION;

      if (m_Ras1.isOn())
         m_Ras1.ExitConstructor("Exception");
   }

   /**
    * Renders the relevant stack trace into memory and wraps it in an XML CDATA section. Returns an
    * empty string if rendering throws.
    */
   public String getStackTraceString()
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getStackTraceString");

      String stackTrace = "";

      try
      {
         ByteArrayOutputStream outstream = new ByteArrayOutputStream();
         // Autoflush pushes each println made by printStackTrace into the byte stream before
         // toString reads it.
         PrintWriter trace = new PrintWriter(outstream, true);

         if (m_subError != null)
            m_subError.printStackTrace(trace);
         else
            printStackTrace(trace);

         stackTrace = "<![CDATA[" + outstream.toString() + "]]>";
         trace.close();
         outstream.close();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getStackTraceString", stackTrace);

      return stackTrace;
   }

   /**
    * Static form of getStackTraceString for any Throwable; for a kxyException with a wrapped
    * cause, the cause's trace is used.
    */
   public static String getStackTrace(Throwable e)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getStackTrace(Exception)");

      String stackTrace = "";

      try
      {
         ByteArrayOutputStream outstream = new ByteArrayOutputStream();
         PrintWriter trace = new PrintWriter(outstream, true);

         if (e instanceof kxyException && ((kxyException) e).m_subError != null)
            ((kxyException) e).m_subError.printStackTrace(trace);
         else
            e.printStackTrace(trace);

         stackTrace = "<![CDATA[" + outstream.toString() + "]]>";
         trace.close();
         outstream.close();
      }
      catch (Exception e1)
      {
         e1.printStackTrace();
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getStackTrace(Exception)", stackTrace);

      return stackTrace;
   }

   /**
    * An existing kxyException is returned as is, with its fields and explanation kept, so layers
    * that each call fill and rethrow never nest wrappers.
    */
   public static kxyException fill(Throwable e)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("fill");

      kxyException result = (e instanceof kxyException) ? (kxyException) e : new kxyException(e);

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("fill", result);

      return result;
   }

   /**
    * Replaces the wrapped cause and recomputes m_trace; type, codes and explanation keep their old
    * values.
    */
   public kxyException set(Throwable e)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("set");

      m_subError = e;
      m_trace = getStackTraceString();

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("set", this);

      return this;
   }

   /**
    * Prepends the text looked up under the key through kxyEdit, or the key itself if the lookup
    * throws, followed by a space. Example: explanation "B" and a failing lookup of "A" give "A B".
    * Returns this for chaining.
    */
   public kxyException insert(String text)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("insert");

      String newEx;

      try
      {
         newEx = kxyEdit.getString(text);
      }
      catch (Exception e)
      {
         newEx = text;
      }
      m_explanation = newEx + " " + m_explanation;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("insert", this);

      return this;
   }

   /**
    * Formats the key with one argument; if that fails, the fallback text reads key(argument).
    */
   public kxyException insert(String text, String argument)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("insert");

      String newEx;

      try
      {
         Object args[] = { argument };
         newEx = kxyEdit.format(text, args);
      }
      catch (Exception e)
      {
         newEx = text + "(" + argument + ")";
      }
      m_explanation = newEx + " " + m_explanation;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("insert", this);

      return this;
   }

   /**
    * Uses two format arguments; the fallback text reads key(argument1, argument2).
    */
   public kxyException insert(String text, String argument1, String argument2)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("insert");

      String newEx;

      try
      {
         Object args[] = { argument1, argument2 };
         newEx = kxyEdit.format(text, args);
      }
      catch (Exception e)
      {
         newEx = text + "(" + argument1 + ", " + argument2 + ")";
      }
      m_explanation = newEx + " " + m_explanation;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("insert", this);

      return this;
   }

   /**
    * Creates a new exception whose message is the looked-up text. The key is stored in both m_key
    * and m_completionCode.
    */
   public static kxyException format(String text)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("format(String)");

      String newEx;

      try
      {
         newEx = kxyEdit.getString(text);
      }
      catch (Exception e)
      {
         newEx = text;
      }

      kxyException ret = new kxyException(newEx);
      ret.m_key = text;
      ret.m_completionCode = text;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("format(String)", ret);

      return ret;
   }

   /**
    * Example: when formatting fails, format("KXY_ERR_FILTER", "f1") carries the message
    * "KXY_ERR_FILTER(f1)".
    */
   public static kxyException format(String text, String argument)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("format(String, String)");

      String newEx;

      try
      {
         Object args[] = { argument };
         newEx = kxyEdit.format(text, args);
      }
      catch (Exception e)
      {
         newEx = text + "(" + argument + ")";
      }

      kxyException ret = new kxyException(newEx);
      ret.m_key = text;
      ret.m_completionCode = text;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("format(String, String)", ret);

      return ret;
   }

   public static kxyException format(String text, String argument1, String argument2)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("format(String, String, String)");

      String newEx;

      try
      {
         Object args[] = { argument1, argument2 };
         newEx = kxyEdit.format(text, args);
      }
      catch (Exception e)
      {
         newEx = text + "(" + argument1 + ", " + argument2 + ")";
      }

      kxyException ret = new kxyException(newEx);
      ret.m_key = text;
      ret.m_completionCode = text;

      if (m_Ras1.isOn())
         m_Ras1.ExitObject("format(String, String, String)", ret);

      return ret;
   }

   /**
    * Looks up the text under "RC" plus the code, so code 12 uses key "RC12". If the lookup throws
    * kxyException, a warning is written and null is returned.
    */
   public static String getErrorMessage(int rc)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("getErrorMessage");

      String result = null;

      try
      {
         result = kxyEdit.getString("RC" + rc);
      }
      catch (kxyException e)
      {
         kxyServer.m_stderr.println("WARNING, error message not found for reason code <" + rc + ">");
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitString("getErrorMessage", result);

      return result;
   }

   /**
    * When a cause exists, its trace is printed instead of this exception's own.
    */
   @Override
   public void printStackTrace()
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("printStackTrace");

      if (m_subError != null)
         m_subError.printStackTrace();
      else
         super.printStackTrace();

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("printStackTrace");
   }

   /**
    * Writes a trace only when server tracing is enabled. A kxyException is written at most once,
    * marked through m_stackTraced, while other throwables are written on every call.
    */
   public static void trace(Throwable e)
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("trace");

      if (kxyServer.m_trace)
      {
         boolean stackTrace = true;
         if (e instanceof kxyException)
         {
            if (((kxyException) e).m_stackTraced)
               stackTrace = false;
            else
               ((kxyException) e).m_stackTraced = true;
         }

         if (stackTrace)
            kxyServer.m_stderr.println("\n\nTracing exception:\n" + getStackTrace(e));
      }

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("trace");
   }

   /**
    * Writes each non-null field on its own labelled line to the server's stderr stream.
    */
   public void print()
   {
      if (m_Ras1.isOn())
         m_Ras1.Entry("print");

      kxyServer.m_stderr.println("\nkxyException");
      if (m_type != null)
         kxyServer.m_stderr.println("Type: " + m_type);
      if (m_explanation != null)
         kxyServer.m_stderr.println("Explanation: " + m_explanation);
      if (m_completionCode != null)
         kxyServer.m_stderr.println("CompletionCode: " + m_completionCode);
      if (m_reasonCode != null)
         kxyServer.m_stderr.println("ReasonCode: " + m_reasonCode);
      if (m_errorMessage != null)
         kxyServer.m_stderr.println("ErrorMessage: " + m_errorMessage);
      if (m_newPort != null)
         kxyServer.m_stderr.println("NewPort: " + m_newPort);
      if (m_trace != null)
         kxyServer.m_stderr.println("StackTrace: " + m_trace);

      if (m_Ras1.isOn())
         m_Ras1.ExitVoid("print");
   }
}
