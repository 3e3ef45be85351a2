/*
 * Holds a binary expression tree for filtering text messages and evaluates it against one message.
 * Inner nodes carry AND or OR and two subtrees, and leaves carry a field name, a comparison
 * operator and a value. evaluate walks the tree depth-first with short-circuiting. toString and
 * toStringRestored render the tree as bracketed text, the latter turning special characters in
 * leaf values back into escape sequences through restoreEscape.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.StringTokenizer;

public class kxyTextMessageTree
{
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyTextMessageTree");

  private String m_operator;
  private String m_name;
  private String m_value;
  /**
   * Only the subtree constructor sets these, and leaves keep both null, so any node whose operator
   * is AND or OR must have been built with two non-null children.
   */
  private kxyTextMessageTree m_left, m_right;

  public kxyTextMessageTree(String p_operator, String p_name, String p_value) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "String, String, String");
    m_operator = p_operator;
    m_name = p_name;
    m_value = p_value;
    if (m_Ras1.isOn()) m_Ras1.ExitConstructor("String, String, String");
  }

  public kxyTextMessageTree(String p_operator, kxyTextMessageTree p_left, kxyTextMessageTree p_right) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.EntryConstructor(this, "String, kxyTextMessageTree, kxyTextMessageTree");
    m_operator = p_operator;
    m_left = p_left;
    m_right = p_right;
    if (m_Ras1.isOn()) m_Ras1.ExitConstructor("String, kxyTextMessageTree, kxyTextMessageTree");

  }

  /**
   * AND evaluates the right subtree only when the left is true, and OR only when the left is
   * false, so the right subtree may never run.
   */
  public boolean evaluate(kxyTextMessageFilter p_message)
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("evaluate");
    boolean myRc = true;

    if (m_operator.equals("OR") || m_operator.equals("AND"))
    {
	if (kxyServer.m_trace) 
	  kxyServer.m_stderr.println("Evaluating left operand");	

	myRc = m_left.evaluate(p_message);

	if (kxyServer.m_trace) 
	  kxyServer.m_stderr.println("Left Operand Evaluation Result: " + myRc);	

	if ((myRc && m_operator.equals("AND")) || 
	    (!myRc && m_operator.equals("OR")))
	{
	  if (kxyServer.m_trace) 
	    kxyServer.m_stderr.println("Evaluating right operand");	
	  myRc = m_right.evaluate(p_message);

	  if (kxyServer.m_trace) 
	    kxyServer.m_stderr.println("Right Operand Evaluation Result: " + myRc);	

	}
    }
    else 
    {
	// Only TextData leaves are tested; a leaf with any other name keeps the default result of
	// true.
	if (m_name.equals("TextData"))
	{
	  if (kxyServer.m_trace) {
	    kxyServer.m_stderr.println("Evaluating TextData" + m_operator + m_value);	
	  }

	  // Case-insensitive substring search over the whole message text, so a value of abc matches a
	  // message containing xAbCy.
	  int pos = p_message.m_message.toUpperCase().indexOf(m_value.toUpperCase());

	  // The == operator means the value must occur, and any other operator is taken as
	  // must-not-occur; a match at position 5 gives true for == and false otherwise.
	  myRc = (m_operator.equals("==")) ? (pos != -1) : (pos == -1);

	  if (kxyServer.m_trace) 
	    kxyServer.m_stderr.println("TextData Evaluation Result: " + myRc);
	}
	else
	if (kxyServer.m_trace) {
	  kxyServer.m_stderr.println(m_name + m_operator + m_value + " evaluated to: " + myRc);	
	}
    }

    if (m_Ras1.isOn()) m_Ras1.ExitBoolean("evaluate", myRc);
    return myRc;
  }

  public String toString()
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("toString");
    String myRc;

    if (m_operator.equals("OR") || m_operator.equals("AND"))
    {
	// Operands are bracketed with the operator and a line break between them, for example
	// [TextData == a] OR then [TextData == b] on the next line.
	myRc = "[" + m_left.toString() + "] " + m_operator + "\n[" + m_right.toString() + "]";
    }
    else 
    {
	myRc = "" + m_name + " " + m_operator + " " + m_value + "";
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("toString", myRc);
    return myRc;

  }

  public String toStringRestored() throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("toStringRestored");
    String myRc;

    if (m_operator.equals("OR") || m_operator.equals("AND"))
    {
	myRc = "[" + m_left.toStringRestored() + "] " + m_operator + "\n[" + m_right.toStringRestored() + "]";
    }
    else 
    {
	myRc = m_name + " " + m_operator + " " + restoreEscape(m_value);
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("toStringRestored", myRc);
    return myRc;
  }

  /**
   * Returns the value with backslash, double quote, newline, tab, carriage return and form feed
   * turned back into two-character escape sequences, leaving all other text unchanged.
   */
  public String restoreEscape(String p_inputString) throws kxyException
  {
    if (m_Ras1.isOn()) m_Ras1.Entry("restoreEscape");

    String myRc = "";
    // Delimiters come back as their own one-character tokens, so each special character can be
    // matched alone; for input a"b the tokens are a, " and b, and the output is a\"b.
    StringTokenizer myTokenizer = new StringTokenizer(p_inputString, "\\\"\n\t\r\f", true);

    String myToken;
    while (myTokenizer.hasMoreTokens())
    {
      myToken = myTokenizer.nextToken();
      if (myToken.equals("\\") || myToken.equals("\"") || myToken.equals("\n") 
       || myToken.equals("\t") || myToken.equals("\r") || myToken.equals("\f")) 
      {
	  // Each special character gains a leading backslash followed by itself or a letter, so a tab
	  // becomes \t and a backslash becomes \\.
	  myRc = myRc + "\\";
	  if (myToken.equals("\\")) 
	  {
	      myRc = myRc + "\\";
	  }
	  else if (myToken.equals("\"")) 
	  {
	      myRc = myRc + "\"";
	  }
	  else if (myToken.equals("\n")) 
	  {
	      myRc = myRc + "n";
	  }
	  else if (myToken.equals("\t")) 
	  {
	      myRc = myRc + "t";
	  }
	  else if (myToken.equals("\r")) 
	  {
	      myRc = myRc + "r";
	  }
	  else if (myToken.equals("\f")) 
	  {
	      myRc = myRc + "f";
	  }
      }
      else 
      {
	  myRc = myRc + myToken;
      }
    }

    if (m_Ras1.isOn()) m_Ras1.ExitString("restoreEscape", myRc);

    return myRc;
  }
}
