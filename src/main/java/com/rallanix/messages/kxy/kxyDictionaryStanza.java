/*
 * Holds a dictionary stanza whose entry attribute is a list of strings, with methods to read the
 * list, append to it and remove one value from it.
 */
package com.rallanix.messages.kxy;

import com.rallanix.roma.kbxrom.Attribute.kbxStringListAttr;
import com.rallanix.roma.kbxrom.Ldap.kbxFreeFormStanza;
import com.rallanix.roma.kbxrom.Ldap.kbxLDAPAttribute;
import com.rallanix.trace.ras1.RAS1Trace;

public class kxyDictionaryStanza extends kbxFreeFormStanza
{
  
  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyDictionaryStanza");

  public kbxStringListAttr m_entryAttr;

  /**
   * A <code>kxyDictionaryStanza</code> object extends the <code>kbxFreeFormStanza</code>
   * class.  It holds a "dictionary" stanza with a list of "entry" values.
   * 
   */

  public kxyDictionaryStanza(String objectName) {
    super(objectName, "dictionary");
    if (m_Ras1.isOn()==true)
      m_Ras1.EntryConstructor(this);
    // The entry list is created here and attached to the stanza, so later add and remove calls
    // change the stanza's own attribute.
    m_entryAttr = new kbxStringListAttr("entry");
    addAttr(m_entryAttr);
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitConstructor();
  }

  public String[] getValues(){
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("getValues");
    String[] valueList = m_entryAttr.getList();
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitObject("parseFilter", (String[])valueList);
    return valueList;
  }
  
  public void addAttr(kbxLDAPAttribute attr){
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("addAttr");
    super.addAttr(attr);
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("addAttr");
  }
  
  /**
   * Values are appended with no duplicate check.
   */
  public void addValue(String name){
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("addValue");
    m_entryAttr.addElement(name);
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("addValue");
  }
  
  public void removeValue(String value){
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("removeValue");
    String[] valueList = m_entryAttr.getList();
    // Matching ignores case and stops at the first hit, so a value added twice needs two calls to
    // remove; the index found in the getList copy is used as the element position.
    for(int i=0; i<valueList.length; i++){
      if(valueList[i].equalsIgnoreCase(value)){
        m_entryAttr.removeElementAt(i);
        break;
      }
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("removeValue");
  }
  
}
