/*
 * Parses a line-based text filter into a kxyTextMessageTree once, in the constructor, and
 * evaluates that tree against message strings. parseNextLine turns one line at a time into
 * m_tokens, with parseTextData and parseOffsetLength handling the two condition kinds. A
 * recursive-descent parser (getExpression for OR, getTermen for AND, getFactor for brackets and
 * conditions) then consumes the tokens. getNextToken only peeks; the caller that accepts a token
 * removes it. Parsing records StartOffset and Length values in m_offset and m_length, and evaluate
 * stores the message in m_message before handing this filter to the tree.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.util.StringTokenizer;
import java.util.Vector;

public class kxyTextMessageFilter{

	private static RAS1Trace	m_Ras1=new RAS1Trace("kxyTextMessageFilter");
	public String m_message; // message to be analysed
	private String m_expression; // contains the filter expression
	private kxyTextMessageTree m_tree; // tree representation of expression
	private StringTokenizer m_tokenizer; //splits the string into lines
	private String m_tokenLine; //always contains the complete line that is currently parsed
	private String m_line; //contains the rest of the line that has not been parsed yet
	/**
	 * Operator that ended the previous line, or null; checked so an offset or length line cannot
	 * follow an OR.
	 */
	private String m_lastLogicOperator;
	private Vector m_tokens; //list of tokens that are found in the current line
	/**
	 * Stays -1 until a StartOffset condition is parsed; 0 is an accepted offset.
	 */
	public int m_offset; //the specified offset
	/**
	 * Stays -1 until a Length condition is parsed; a parsed length is always positive.
	 */
	public int m_length; //the specified length

	public kxyTextMessageFilter(String s) throws kxyException
	{
		if(m_Ras1.isOn())m_Ras1.EntryConstructor(this,"String");
		m_expression=s;
		init();
		// A malformed expression therefore fails at construction, and evaluate never parses.
		m_tree=parseFilter();
		if(m_Ras1.isOn())m_Ras1.ExitConstructor("String");
	}

	public boolean evaluate(String s)
	{
		if(m_Ras1.isOn())m_Ras1.Entry("evaluate");
		// Overwritten on each call; the tree can read the message through the filter passed to it.
		m_message=s;
		boolean evalresult=false;
		if(kxyServer.m_trace)
		{
			kxyServer.m_stderr.println("Evaluating Filter:\n"+this);
		};
		evalresult=m_tree.evaluate(this);
		if(kxyServer.m_trace)
		{
			kxyServer.m_stderr.println("Evaluation Result: "+evalresult);
		};
				if(m_Ras1.isOn())m_Ras1.ExitBoolean("evaluate", evalresult);
		return evalresult;
	}

	private String getNextToken() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("getNextToken");
		String s=null;
		// Tokens are refilled a line at a time and only after the current line's tokens are used
		// up; null means no non-blank lines remain.
		if(m_tokens.size()==0)
		{
			parseNextLine();
		};
		if(m_tokens.size()>0)
		{
			s=(String)m_tokens.get(0);
		};
				if(m_Ras1.isOn()) m_Ras1.ExitString("getNextToken", s);
		return s;
	}

	private kxyTextMessageTree parseFilter() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("parseFilter");
		String s=null;
		kxyTextMessageTree tree=null;
		tree=getExpression();
		// A token left over after a complete expression, such as an unmatched ")", makes the whole
		// filter invalid.
		s=getNextToken();
		if(s!=null)
			throw kxyException.format("KXY_ERR_FILTER",m_expression);
				if(m_Ras1.isOn()) m_Ras1.ExitObject("parseFilter", tree);
		return tree;
	}

	private kxyTextMessageTree getExpression() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("getExpression");
		String s=null;
		kxyTextMessageTree t=null;
		kxyTextMessageTree res=null;
		t=getTermen();
		s=getNextToken();
		// Each OR operand is a full getTermen result, so AND binds tighter, e.g. A AND B OR C
		// becomes OR(AND(A,B),C); OR chains nest to the right.
		if((s!=null)&&(s.equals("OR")))
		{
			//Get OR Expressions:
			m_tokens.removeElementAt(0);
			res=getExpression();
			res=new kxyTextMessageTree("OR",t,res);
		} else {
			//Get single Term:
			res=t;
		};
				if(m_Ras1.isOn()) m_Ras1.ExitObject("getExpression", res);
		return res;
	}
	private kxyTextMessageTree getTermen() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("getTermen");
		String s=null;
		kxyTextMessageTree t=null;
		kxyTextMessageTree res=null;
		t=getFactor();
		s=getNextToken();
		// AND chains nest to the right, e.g. A AND B AND C becomes AND(A, AND(B, C)).
		if((s!=null)&&(s.equals("AND")))
		{
			//Get AND Expressions:
			m_tokens.removeElementAt(0);
			res=getTermen();
			res=new kxyTextMessageTree("AND",t,res);
		} else {
			//Get single Factor:
			res=t;
		};
				if(m_Ras1.isOn()) m_Ras1.ExitObject("getTermen", res);
		return res;
	}

	private kxyTextMessageTree getFactor() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("getFactor");
		String s=null;
		kxyTextMessageTree res=null;
		s=getNextToken();
		if(s==null)
			throw kxyException.format("KXY_ERR_FILTER",m_expression);		
		// The closing ")" may sit on a later line, since getNextToken refills from the next line.
		if(s.equals("("))
		{
			//Get Expressions:
			m_tokens.removeElementAt(0); //remove opening bracket
			res=getExpression();
			//now the following token should be a closing bracket:
			s=getNextToken();
			if((s!=null)&&(s.equals(")")))
			{
				m_tokens.removeElementAt(0);
			} else {
				throw kxyException.format("KXY_ERR_FLT_EXPR",m_tokenLine);
			};
		} else {
			// The three tokens are the name, operator and value as laid down by parseTextData or
			// parseOffsetLength; the operator is passed to the tree first.
			String s1=null;
			String s2=null;
			s1=(String)m_tokens.remove(0);
			s2=(String)m_tokens.remove(0);
			s=(String)m_tokens.remove(0);
			res=new kxyTextMessageTree(s2,s1,s);
		};
				if(m_Ras1.isOn()) m_Ras1.ExitObject("getFactor", res);
		return res;
	}

	private void init() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("init");
		m_length=-1;
		m_offset=-1;
		m_lastLogicOperator=null;
		m_tokens=new Vector();
		m_tokenizer=new StringTokenizer(m_expression,"\n");
				if(m_Ras1.isOn()) m_Ras1.ExitVoid("init");
		return;
	}

	private void parseNextLine() throws kxyException
	{
						if(m_Ras1.isOn()) m_Ras1.Entry("parseNextLine");
		m_line="";
		boolean hasTokens=false;
		m_tokens.clear();
		//get the next line with some contents:
		while((m_tokenizer.hasMoreTokens())&&(m_line.equals("")))
		{
			m_tokenLine=m_tokenizer.nextToken();
			m_line=m_tokenLine.trim();
		};
		// With no non-blank line left, m_tokenLine becomes null and m_tokens stays empty.
		if(m_line.equals(""))
		{
			m_tokenLine=null;
		};
		if(m_tokenLine!=null)
		{
			if(kxyServer.m_trace)
			{
				kxyServer.m_stderr.println("Line to be parsed: "+m_tokenLine);
			};
			//now parse the line:
			hasTokens=false;
			//check for opening brackets:
			if(m_line.startsWith("("))
			{
				//add opening bracket:
				m_tokens.add("(");
				m_line=m_line.substring(1);
			};
			if(m_line.startsWith("TextData"))
			{
				parseTextData();
			} else {
				// hasTokens marks a StartOffset or Length condition, which may only be joined by
				// AND. Lines not starting with TextData also go to parseOffsetLength, which
				// accepts lines holding only ")", AND or OR.
				hasTokens=(m_line.startsWith("StartOffset"))||(m_line.startsWith("Length"));
				parseOffsetLength();
			};
			//check for closing brackets:
			if(m_line.startsWith(")"))
			{
				//add closing bracket:
				m_tokens.add(")");
				m_line=m_line.substring(1);
			};
			//now handle logic operator:
			if((hasTokens)&&(m_lastLogicOperator!=null)&&(m_lastLogicOperator.equals("OR")))
			{
				throw kxyException.format(
					"KXY_ERR_FLT_VAL","OR",m_tokenLine);
			};
			// Operators are only recognised at the end of the line after the condition and any ")"
			// are consumed, e.g. TextData=="x") AND yields TextData, ==, x, ), AND.
			if(m_line.endsWith("AND"))
			{
                                m_tokens.add("AND");
                                m_lastLogicOperator="AND";
			} else {
				if(m_line.endsWith("OR"))
				{
					//check whether or not tokens are present on this line:
					//(had to be done by now...):
					if(hasTokens)
					{
						throw kxyException.format(
							"KXY_ERR_FLT_EXPR",m_tokenLine);
					};
					m_tokens.add("OR");
					m_lastLogicOperator="OR";
				} else {
					m_lastLogicOperator=null;
				};
			};
		};
		if(m_Ras1.isOn()) m_Ras1.ExitVoid("parseNextLine");
		return;
	}

	private void parseTextData() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("parseTextData");
		String s=null;
		m_tokens.add("TextData"); //Store it for the Tree.
		//Check for Logical Operator:
		m_line=m_line.substring("TextData".length());
		if(m_line.startsWith("=="))
		{
                        m_tokens.add("==");
		} else {
			if(m_line.startsWith("!="))
			{
                                m_tokens.add("!=");
			} else {
				throw kxyException.format(
					"KXY_ERR_FLT_EXPR",m_tokenLine);
			};
		};
		//the value lies between the opening quote after the operator and the last quote
		int i = m_line.lastIndexOf("\"");
		// The operator must follow "TextData" directly, and the value starts three characters on,
		// past the operator and its opening quote. It ends at the last quote, so inner escaped
		// quotes are kept, e.g. TextData!="a\"b" AND gives the value a"b.
		s=replaceEscape(m_line.substring(3,i));
		m_tokens.add(s);
		m_line=m_line.substring(i+1).trim();
		if(m_Ras1.isOn()) m_Ras1.ExitVoid("parseTextData");
		return;
	}

	private void parseOffsetLength() throws kxyException
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("parseOffsetLength");
		String s=null;
		String s2=null;
		int digits=0;
		int i;
		s2="";
		//check for offset
		if(m_line.startsWith("StartOffset"))
		{
			s2="StartOffset";
		} else { if(m_line.startsWith("Length"))
			{
				s2="Length";
			} else {
				//no valid expression left:
				if((m_line.length()>0)&&(!m_line.startsWith(")"))&&(!m_line.equals("AND"))&&(!m_line.equals("OR")))
					throw kxyException.format(
						"KXY_ERR_FLT_EXPR",m_tokenLine);
                		return;
			}
		};
		//check if appeared before:
		if(((s2.equals("Length"))&&(m_length>0))||
				((s2.equals("StartOffset"))&&(m_offset>=0)))
			throw kxyException.format(
				"KXY_ERR_FLT_EXPR",s2);
		m_tokens.add(s2);
		m_line=m_line.substring(s2.length());
		if(m_line.startsWith("=="))
		{
			m_tokens.add("==");
			m_line=m_line.substring(2).trim();
		} else {
			throw kxyException.format(
				"KXY_ERR_FLT_EXPR",m_tokenLine);
		};
		// The number ends at the first ")", else at the first space, else at the line end. e.g.
		// StartOffset==5) reads 5, sets m_offset to 5 and leaves ")" on the line. Non-numeric text
		// makes Integer.parseInt throw NumberFormatException.
		if((i=m_line.indexOf(")"))==-1)
		{
			if((i=m_line.indexOf(" "))==-1)
			{
				i=m_line.length();
			}
		};
		s=m_line.substring(0,i);
		digits=Integer.parseInt(s);
		// Negative values are rejected for both kinds; zero is rejected only for Length.
		if((digits<0)||((s2.equals("Length"))&&(digits==0)))
		{
			throw kxyException.format(
				"KXY_ERR_FLT_VAL",s2,s);			
		};
		if(s2.equals("Length"))
		{
			m_length=digits;
		} else {
			m_offset=digits;
		};
		m_tokens.add(s);
		m_line=m_line.substring(i);
		if(m_Ras1.isOn()) m_Ras1.ExitVoid("parseOffsetLength");
		return;
	}

        public String replaceEscape(String aString) throws kxyException
        {
            if(m_Ras1.isOn()) m_Ras1.Entry("replaceEscape");
            String retStr = "";
            // Each backslash comes back as its own token, so the next token begins with the
            // escaped character. That character is translated for \\, \", \n, \t, \r and \f, and
            // the rest of the token is copied, e.g. a\tb becomes a, tab, b.
            StringTokenizer st = new StringTokenizer(aString, "\\", true);

            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                if (s.equals("\\")) {
                    s = st.nextToken();
                    if (s.startsWith("\\")) {
                        retStr += '\\';
                    }
                    else if (s.startsWith("\"")) {
                        retStr += '"';
                    }
                    else if (s.startsWith("n")) {
                        retStr += '\n';
                    }
                    else if (s.startsWith("t")) {
                        retStr += '\t';
                    }
                    else if (s.startsWith("r")) {
                        retStr += '\r';
                    }
                    else if (s.startsWith("f")) {
                        retStr += '\f';
                    }
                    s = s.substring(1);;
                    retStr += s;
                }
                else {
                    retStr += s;
                }
            }
            if(m_Ras1.isOn()) m_Ras1.ExitString("replaceEscape", retStr);
            return retStr;
        }


	@Override
	public String toString()
	{
		if(m_Ras1.isOn()) m_Ras1.Entry("toString");
		// Used by evaluate's trace output; the tree appears only once parsing has produced one.
		String result="";
		result+="Expression: "+m_expression;
		result+="\nStartOffset: "+m_offset;
		result+="\nLength: "+m_length;
		result+="\nMessage to be evaluated: "+m_message;
		if(m_tree!=null)
		{
			result+="\nTree Repesentation: "+m_tree;
		};
		if(m_Ras1.isOn()) m_Ras1.ExitString("toString", result);
		return result;
	}

}
