import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.UnsupportedEncodingException;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import netscape.javascript.JSObject;

/**
 * Applet hex editor. The text and hex fields show the same window of hexData, and each byte takes
 * two columns in both, so a caret position carries over from one field to the other.
 */
public class kxyhexed extends JApplet implements KeyListener,ChangeListener,MouseListener {

    private myTextField hexText =
    new myTextField(72, this);
    private myTextField text =
    new myTextField(72, this);
    private JTextField Count =      new JTextField(72);
    private JTextField Status =      new JTextField(60);
    private JTextField totalsz =   new JTextField(7);
    private JTextField curpos =   new JTextField(7);
    private JTextField curtxt =   new JTextField(2);
    private JTextField curhex =   new JTextField(2);
    /**
     * Edit state read by the document: -1 idle or programmatic, 0 after a key release, 1 key press
     * or copy, 2 delete, backspace or cut, 3 arrow key, 4 paste.
     */
    private int lastEvent     = -1;
    private int sliderMax     =100;
    private boolean allText;
    private boolean b_BS;
    private boolean b_ascii=true;
    private boolean scrollChange =false;
    private boolean b_fatalError = false;
    private JTextField pastesrc=null;
    private int pstart=0;
    private int pend=0;
    /**
     * Escape character i is shown as the two characters at 2i in escapeStrs, and the paste
     * decoding relies on that pairing.
     */
    private String escapeChars="\t\n\r" ;      
    private String escapeStrs="\\t\\n\\r" ;      

    
    public class myTextField extends JTextField {
        private kxyhexed cp;
        public myTextField (int i, kxyhexed cp) {
            super(i);
            this.cp=cp;
            ((myDocument)getDocument()).setcp(this.cp);
        }
        protected Document createDefaultModel() {return new myDocument(cp,this);}
        public class myDocument extends PlainDocument {
            private kxyhexed m_cp;
            private myTextField m_f;
            public void setcp(kxyhexed cp) {m_cp=cp;}
            public myDocument(kxyhexed cp,myTextField f) {
                super();
                m_cp=cp;m_f=f;
            }
            public void remove(int offset, int length)  {
                // Under key release, key press, copy and paste the field's own removal is dropped;
                // only the state 2 path below changes hexData, and the window is then redrawn from
                // it.
                if ((lastEvent == 0)||(lastEvent == 1)||(lastEvent == 4)){
                    return;
                }
                else {
                    System.out.println("remove - "+ offset + " " + length + "last:" + lastEvent);
                    JTextField nonsrc = null; //receiver
                    JTextField source = null; //sender
                    int off=offset;
                    int start=0;
                    int end=0;
                    System.out.println("remove - "+ offset + " " + length + "last:" + lastEvent);
                    // Idle and arrow-key states remove text as-is, which lets setText in
                    // setCurHexText clear the field.
                    if ((lastEvent ==-1) || (lastEvent == 3)) {
                        try {
                            super.remove(offset,length);            
                        }
                        catch(Exception e) {
                        // ignored
                        }
                            
                        return;
                    }
                    // Reset before redrawing so the setText calls inside setCurHexText take the
                    // plain path and do not re-enter this edit path.
                    lastEvent=-1;
                    System.out.println("remove ==== "+ m_f);
                    if (m_f == text) {
                        source = text;
                        nonsrc = hexText;
                    }
                    else {
                        if (m_f == hexText) {
                            nonsrc = text;
                            source = hexText;
                        }
                        else {
                            try {
                                super.remove(offset,length);
                            }
                            catch(Exception e) {
                            // ignored
                            }
                            return;
                        }
                    }
                    Document d = source.getDocument();
                    int curpos = source.getCaretPosition();
                    int doff = offset;
                    int len = length;
                    boolean redraw=false;
                    if (source == text) {
                        // The text-side range is widened to whole bytes: offset 3, length 1
                        // becomes offset 2, length 2.
                        if (offset % 2 == 1) {
                            doff--;
                            len++;
                        }
                        if (len % 2 == 1) 
                            len++;
                        if (doff+len > source.getText().length())
                            len=source.getText().length() - doff;
                    
                    }
                    else 
                        if (source == hexText) {
                        
                        }
                    // Field offsets are relative to the window, which starts hCurpos bytes, that
                    // is hCurpos*2 digits, into hexData.
                    hexData.delete(doff+hCurpos*2, doff+hCurpos*2 + len);
                    setCurHexText();
                    int tpos = curpos;
                    if (curpos>hexText.getText().length()) 
                        curpos=hexText.getText().length();
                    else {
                        // Backspace steps the hex caret back one digit and the text caret back one
                        // byte of two columns; both stop at 0.
                        if (b_BS) curpos--;
                        if (curpos<0) curpos=0;
                    }
                    if (tpos>text.getText().length()) 
                        tpos=text.getText().length();
                    else {
                        if (b_BS) tpos-=2;
                        if (tpos<0) tpos=0;
                    }
                    hexText.setCaretPosition(curpos);
                    text.setCaretPosition(tpos);
                    // Keeps both fields scrolled to the same column so the bytes stay lined up.
                    nonsrc.setScrollOffset(source.getScrollOffset());
                    updateOffset(redraw,false);
                    setStatus("");
                }
            }                
            public void insertString(int offset, String str, AttributeSet a)
            throws BadLocationException {
                boolean redraw=false;
                int len;
                try {
                    if (str == null)
                        return;
                    // Only inserts without attributes are handled; any other insert is dropped.
                    if (a != null)
                        return;
                    // In the arrow-key state inserts go straight to the field.
                    if (lastEvent == 3) {
                        super.insertString(offset,str,a);
                        return;
                    }
                    len = str.length();
                    for (int i=0;i<len;++i) {
                        // Every character must appear in the ASCII table, even in the hex field
                        // and in EBCDIC mode; one bad character rejects the whole insert.
                        if (asciisymbols.indexOf(str.charAt(i)) < 0) {
                            setStatus("Invalid character(s) entered.");
                            lastEvent=-1;
                            return;
                        }
                    }
                    // State 0 inserts nothing, and state 2 inserts nothing because removal is
                    // handled separately. Idle inserts go straight in; only key press, copy and
                    // paste reach the conversion below.
                    if (lastEvent != 0) {
                        if ((lastEvent != 1)&&(lastEvent != 4)) {
                            if (lastEvent != 2)
                                super.insertString(offset,str,a);
                        }
                        else {
                            String dst = null;
                            StringBuffer sb = new StringBuffer();
                            if (lastEvent == 4) {
                                // pasted text from the text field carries escape pairs and padding blanks
                                if (pastesrc==text) { 
                                    // Undoes the two-column display form, using the selection from
                                    // the last copy or cut. At an even column a backslash starts
                                    // an escape pair that maps back to its control character, and
                                    // a blank is dropped; odd columns hold the character. " A\t"
                                    // over columns 0..4 becomes 'A' followed by a tab.
                                    int j=0;
                                    for (int i=pstart;i<pend;i++) {
                                        if (i % 2 == 1) { 
                                            sb.append(str.charAt(j));
                                        }
                                        else {                                          
                                            char c=str.charAt(j);
                                            if (c == '\\') {
                                                sb.append(escapeChars.charAt(escapeStrs.indexOf(str.substring(j,j+2))/2));
                                                i++;j++;
                                            }
                                        }
                                        j++;
                                    }
                                    str=sb.toString();
                                }
                            }
                            if (m_f == m_cp.text) {                              
                                System.out.println("text:" + str+ ":len:"+offset);
                                StringBuffer s1 = new StringBuffer("");  
                                // getHex yields "-1" for a character not in the table, and '°'
                                // fills unmapped positions, so either one rejects the insert.
                                dst=getHexStr(str,s1,m_cp.b_ascii);
                                if ((dst.indexOf("-1") >= 0) || (str.indexOf('°') >= 0)) {
                                    setStatus("Invalid character entered.");
                                }
                                else {
                                    // Rounds down to a byte boundary: offset 5 inserts at digit
                                    // hCurpos*2+4.
                                    int o=offset-(offset % 2);                              
                                    hexData.insert(hCurpos*2+o, dst);
                                    offset=o+(dst.length()+(o % 2));
                                    // Moves the window forward when the caret passes its width:
                                    // offset 90 with hWidthx 82 advances hCurpos by 4 bytes and
                                    // leaves the caret at 82.
                                    if (offset>hWidthx) {
                                        hCurpos+=(offset-hWidthx)/2;
                                        offset=hWidthx;
                                        redraw=true;
                                    }
                                }
                                // Reset before setCurHexText so its setText calls take the plain
                                // path.
                                lastEvent=-1;
                                setCurHexText();
                                hexText.setCaretPosition(offset);
                                text.setCaretPosition(offset);
                                hexText.setScrollOffset(text.getScrollOffset());
                                updateOffset(redraw,false);
                            }
                            else if (m_f == m_cp.hexText) {
                                System.out.println("m_f == m_cp.hexText");
                                len=str.length();
                                for (int i=0;i<len;++i) {
                                    // Only 0-9 and a-f in either case are accepted; the digits are
                                    // stored in uppercase.
                                    char c=Character.toLowerCase(str.charAt(i));
                                    if (((c<'0')||(c>'9'))
                                    && ((c<'a')||(c>'f')))
                                    {
                                        setStatus("Invalid hex character "+ str.charAt(i)+" entered.");
                                        return;
                                    }
                                }
                                lastEvent=-1;
                                hexData.insert(hCurpos*2+offset, str.toUpperCase());
                                offset+=str.length();
                                // The hex field allows one digit past hWidthx before the window
                                // moves.
                                if (offset > hWidthx+1) {
                                    hCurpos+=(offset-hWidthx)/2;
                                    offset=hWidthx;redraw=true;
                                }
                                setCurHexText();
                                hexText.setCaretPosition(offset);
                                // A caret past the end of the text field is pulled back one
                                // column.
                                if (offset>text.getText().length()) offset--;
                                text.setCaretPosition(offset);
                                hexText.setScrollOffset(text.getScrollOffset());
                                updateOffset(redraw,false);
                            }
                            else {
                                super.insertString(offset,str,a);
                            }
                            setStatus("");
                        }
                    }
                    lastEvent=-1;
                }
                catch (Throwable e) {
                    // Any failure here, not only running out of memory, sets the fatal flag, after
                    // which setStatus does nothing.
                    setStatus("Out of memory");b_fatalError=true;
                }
            }
        }
    /**
     * Widens the selection to whole bytes and clips it to the field: selection 3..6 becomes 2..6.
     * pstart and pend are kept for the next paste.
     */
    private void normalizeSel() {
        System.out.println("normalizeSel "); 
        pstart=getSelectionStart();
        pend=getSelectionEnd();
        int len=pend-pstart;
        if (pstart % 2 == 1) { pstart--;len++;}
        if (len % 2 == 1) len++;
        if (pstart + len > myTextField.this.getText().length()) {
            len = myTextField.this.getText().length() - pstart;
        }
        pend=pstart+len;
        setSelectionStart(pstart);
        setSelectionEnd(pend);
    }

    public void  cut() {
        System.out.println("cut");
        normalizeSel();
        setStatus(""+(pend-pstart)+" hex digits cut to clipboard");
        pastesrc=this;
        lastEvent=2;
        super.cut();
    }
    public void  copy() {
        System.out.println("copy");
        normalizeSel();
        setStatus(""+(pend-pstart)+" hex digits copied to clipboard");
        pastesrc=this;
        lastEvent=1;
        super.copy();   
    }
    public void  paste() {
        System.out.println("Paste");
        if (getSelectionStart() != getSelectionEnd())  {
            // The removal of the selection that paste issues is dropped under state 4, and the
            // redraw after the insert clears the selection, so the selection is taken out first
            // under state 2, leaving the clipboard alone, and the paste goes in at its start.
            int start=getSelectionStart();
            lastEvent=2;
            replaceSelection("");
            setCaretPosition(Math.min(start,getText().length()));
            lastEvent=4;
            super.paste();
            // The count shown comes from the last copy or cut, not from this paste.
            setStatus(""+(pend-pstart)+" hex digits pasted from clipboard");
        }
        else {
            setStatus(""+(pend-pstart)+" hex digits pasted from clipboard");
            lastEvent=4;
            super.paste();  
        }
    }
    
    }//class myTextField

    /**
     * A character's position in this table is its byte value in ASCII mode; '°' marks positions
     * with no character. getHex takes the first match, so a repeated character resolves to its
     * lowest position.
     */
    String asciisymbols =  "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\t\n\u00b0\u00b0\r\u00b0\u00b0"
    + "\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0"
    + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
    /**
     * Same layout for EBCDIC mode, used when b_ascii is false.
     */
    String ebcdicsymbols  =
       "\u00b0\u00b0\u00b0\u00b0\u00b0\t\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\r\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\n\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0 \u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0.<(+\u00b0&\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0!$*);\u00b0-/\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0|,%_>?\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0:#@'=\"\u00b0abcdefghi\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0jklmnopqr\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0~stuvwxyz\u00b0\u00b0\u00b0[\u00b0\u00b0\u00b0^\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0`\u00b0\u00b0\u00b0]\u00b0\u00b0{ABCDEFGHI\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0}JKLMNOPQR\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0\\\u00b0STUVWXYZ\u00b0\u00b0\u00b0\u00b0\u00b0\u00b00123456789\u00b0\u00b0\u00b0\u00b0\u00b0\u00b0";
    
    private int loc=0;
    private String temp;
    private char resAscii;        
    private Font fontHeading;
    private Font fontValue;
    private Color bgColor;
    private Color bglb;
    private Color bgdb;
    private JSObject doc;
    private JButton button = new JButton("Return result to form");
    private JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, sliderMax, 0);
    private String[] args = new String[3];
    int bgRed = 255;
    int bgGreen = 255;
    int bgBlue = 255;
    private JLabel totL            = new JLabel("               Total Bytes      ", JLabel.LEADING);
    private JLabel curL            = new JLabel("               Current Position ", JLabel.LEADING);
    private JLabel stat            = new JLabel(" Status        ", JLabel.LEADING);
    private JLabel sliderH         = new JLabel("               ", JLabel.LEADING);
    private JLabel asc             = new JLabel(" Text          ", JLabel.LEADING);
    private JLabel hex             = new JLabel(" Hexadecimal   ", JLabel.LEADING);
    private JLabel offsetHeading   = new JLabel(" Offset        ", JLabel.LEADING);
    private JLabel dummy2          = new JLabel("              Current text ", JLabel.LEADING);
    private JLabel dummy4          = new JLabel("              Current hex  ", JLabel.LEADING);
    private JLabel dummy5          = new JLabel("                               ", JLabel.LEADING);
    private JLabel dummy6          = new JLabel("                               ", JLabel.LEADING);
    private JLabel offsetValue     = new JLabel("0");
    private int asciiLength=0;
    private StringBuffer shortTxt = new StringBuffer("");
    /**
     * Whole data as hex digits, two per byte; the fields show only a window of it.
     */
    StringBuffer hexData=new StringBuffer("");
    /**
     * Index of the first byte shown in the window.
     */
    int hCurpos=0;
    int hWidth=41;
    /**
     * Window width in digits; setCurHexText shows hWidth+1 bytes, 84 digits when hWidth is 41.
     */
    int hWidthx=hWidth*2;

    /**
     * Updates the status text and the cursor, current-byte and total counters; does nothing after
     * a fatal error.
     */
    public void setStatus(String str) {
        System.out.println("setStatus "+ str);
        int maxpos                    =0;
        JTextField srcTxt=text;
        int hexLen=hexData.length();
        if (b_fatalError) return;
        maxpos=text.getCaretPosition();
        int hexpos=hexText.getCaretPosition();
        // An empty status also warns when hexData holds an odd number of digits, since getValues
        // drops the last one.
        if (str =="") {
          if (hexData.length() % 2 == 1) 
               str="Odd number of hexadecimal digits. Last digit will be lost.";
            Status.setText(str);            
        }
        else {
            Status.setText(str);            
        }
        int c=maxpos;
        // Rounds the caret down to a byte and makes it absolute: caret 7 with hCurpos 10 gives
        // digit 26, byte 13.
        if (c%2 ==1) c-=1;
        maxpos=c+hCurpos*2;
        // Shows the full byte if two digits remain, or only the single digit if the data ends in
        // an odd one.
        if (maxpos<hexLen-1) {
            String s=hexData.substring(maxpos,maxpos + 2);
            curhex.setText(s);
            curtxt.setText(getTextStr(s,b_ascii,true));                                     
        }
        else if  (maxpos < hexLen) {
            curhex.setText(hexData.substring(maxpos,maxpos + 1));
            curtxt.setText("");                                     
        }
        else {
            curhex.setText("");
            curtxt.setText("");
        }
        totalsz.setText(String.valueOf(hexLen/2)) ;
        curpos.setText(String.valueOf(maxpos/2)) ;
    }
    public String getHex(char c,boolean ascii) {
        System.out.println("getHex "+ c+"   "+ ascii);
        String resultHex="";
        String sbuf ="";
        int offset=0;
        char c1;
        if (ascii) {
          offset=asciisymbols.indexOf(c);
         }
         else {
          System.out.println("EBCIC");
          offset=ebcdicsymbols.indexOf(c);
         }
         // The position is written as two uppercase hex digits; a missing character yields -1,
         // written "-1" with no padding.
         sbuf=Integer.toString(offset,16).toUpperCase();
         if (sbuf.length()==1) sbuf="0"+sbuf;
         return (sbuf);
    }
    public void setHexTextStr(String str,boolean ascii) {
        System.out.println("getHexStr "+ str +"  "+ text+ "  "+ ascii);
        try {
            hexData.setLength(0);
            char c;
            int curpos=0;
            int len=str.length();
            // Everything up to and including the first ':' is skipped; without a ':' the whole
            // string is converted.
            int i=str.indexOf(':');
            for (i++;i<len;i++) {
                c=str.charAt(i);
                // getHex gives "-1" for a character missing from the table; '?' is loaded instead.
                String h=getHex(c,ascii);
                hexData.append(h.equals("-1") ? getHex('?',ascii) : h);
            }
        }
        catch (Throwable e) {
         setStatus("Out of memory");b_fatalError=true;
        }
    }
    /**
     * Returns the hex digits for str and fills tbuf with the same two-column display form that
     * getTextStr builds.
     */
    public String getHexStr(String str,StringBuffer tbuf, boolean ascii) {
        System.out.println("getHexStr "+ str +"  "+ tbuf+ "  "+ ascii);
        StringBuffer sbuf=new StringBuffer("");
        tbuf.setLength(0);
        char c;
        int curpos=0;
        int len=str.length();
        int i=0;
        int off=0;
        for (i=0;i<len;i++) {
            c=str.charAt(i);
            sbuf.append(getHex(c,ascii));
            int o1=escapeChars.indexOf(c);
            if (o1>=0) {
                tbuf.append(escapeStrs.substring(o1*2,o1*2+2));
            }
            else {
                tbuf.append(" ");
                tbuf.append(c);
            }
        }
        System.out.println("getHexStr sbuf="+ sbuf.toString());
        return sbuf.toString();
    }
    public void setCurHexText() {        
        // The redraw is programmatic, so its setText calls take the plain path whatever key state
        // is left, for instance 0 after a key release.
        lastEvent=-1;
        // The window ends at hCurpos*2 + hWidth*2 + 2, clipped to the data.
        int len=hCurpos * 2 + hWidth * 2 + 2;
        if (len > hexData.length()) len=hexData.length();
        hexText.setText(hexData.substring(hCurpos * 2,len));
        System.out.println("hexText is "+ hexText.toString());
        String tbuf=getTextStr(hexText.getText(),b_ascii,true);
        // The text field is rebuilt from the window with padding, so its columns match the hex
        // digits one to one.
        text.setText(tbuf);
        System.out.println("text is "+ text.toString());
    }
    public String getTextStr(String str , boolean ascii,boolean f) {                      
        System.out.println("getTextStr "+ str  +"  "+ ascii);
        StringBuffer sbuf=new StringBuffer("");
        try {
            char c;
            char c1,c2;
            int curpos=0;
            String tbuf="";
            int len=str.length();
            String sbuf1;
            int i=0;
            int off=0;
            // A trailing odd digit is ignored.
            if (len % 2 == 1) len--;
            for (i=0;i<len;i+=2) {
                c1=Character.toLowerCase(str.charAt(i));
                c2=Character.toLowerCase(str.charAt(i+1));
                System.out.println("c1 =  "+ str.charAt(i));
                // Two hex digits become one value: "4A" gives 4*16 + 10 = 74. The input is taken
                // as valid hex.
                if (c1 >= 'a') {
                   off=((c1-'a'+10)*16);
                }
                else {
                  off=((c1-'0')*16);
                }
                if (c2 >= 'a') {
                   off=off + (c2-'a' + 10);
                }
                else {
                  off=off + (c2-'0');
                }
                if (ascii) {
                    // In ASCII mode, values of 127 and above show as '°'.
                    if ((off < 127) && (off>=0)) {
                       c=asciisymbols.charAt(off);
                       int o1=escapeChars.indexOf(c);
                       // With f set each byte takes two columns, either an escape pair or a blank
                       // and the character; without f each byte is one character.
                       if ((o1>=0) && f)
                            sbuf1=escapeStrs.substring(o1*2,o1*2+2);
                         else { if (f) sbuf1 = " ";else sbuf1="";sbuf1+=c;}
                    }
                    else {
                        if (f) sbuf1 = " ";else sbuf1="";sbuf1+="°";
                    }
                }
                else {
                   c=ebcdicsymbols.charAt(off);
                System.out.println("cval =  "+ c);
                   int o1=escapeChars.indexOf(c);
                   if ((o1>=0)&&(f))
                        sbuf1=escapeStrs.substring(o1*2,o1*2+2);
                    else {if (f) sbuf1=" ";else sbuf1="";sbuf1+=c;}
                }
                sbuf.append(sbuf1);
                System.out.println("sbuf =  "+ sbuf.toString());
            }
            return sbuf.toString();
        }
        catch (Throwable e) {
         // Returns null after marking the fatal state.
         setStatus("Out of memory");b_fatalError=true;return(null);
        }
    }

    public void init() {
        try {
            // Page window, used for the LoadCheck call at the end of init.
            doc = JSObject.getWindow(this);
        } catch (Exception e) {
            System.out.println("Error: "+e);
        }

                          
        Status.setHorizontalAlignment(JTextField.LEFT);
        Count.setHorizontalAlignment(JTextField.LEFT);
        curpos.setHorizontalAlignment(JTextField.RIGHT);         
        totalsz.setHorizontalAlignment(JTextField.RIGHT);         
        // Optional applet parameters for the background colour, each 0-255.
        if (getParameter("bg_red") != null) {                                       
            bgRed = Integer.parseInt(getParameter("bg_red"));
        }                                                                       
        if (getParameter("bg_green") != null) {                                     
            bgGreen = Integer.parseInt(getParameter("bg_green"));
        }                                                                       
        if (getParameter("bg_blue") != null) {                                      
            bgBlue = Integer.parseInt(getParameter("bg_blue"));
        }                                                                       
        bgColor=new Color(bgRed,bgGreen,bgBlue);
        bglb =new Color(225,225,255);
        bgdb =new Color(51,102,153);
        fontHeading=new Font("Monospaced", Font.BOLD,  14);
        fontValue=new Font("Monospaced", Font.PLAIN,  12);
        slider.setBackground(bglb);        
                                                                                
        // Map heading font to headings
        dummy2.setFont(fontHeading);
        dummy4.setFont(fontHeading);
        dummy5.setFont(fontHeading);
        dummy6.setFont(fontHeading);
        totL.setFont  (fontHeading);
        curL.setFont  (fontHeading);
                                                                                
        // curhex                                                              
        curhex.setEditable(false);                                                  
        curhex.enableInputMethods(false);                                          
        curhex.setEnabled(false);                                                   
        curhex.setFont(fontHeading);                                         
        curhex.setBackground(bglb);                   

        // totalsz                                                              
        totalsz.setEditable(false);                                                  
        totalsz.enableInputMethods(false);                                          
        totalsz.setEnabled(false);                                                   
        totalsz.setFont(fontHeading);                                         
        totalsz.setBackground(bglb);                   

        // curtxt                                                              
        curtxt.setEditable(false);                                                  
        curtxt.enableInputMethods(false);                                          
        curtxt.setEnabled(false);                                                   
        curtxt.setFont(fontHeading);                                         
        curtxt.setBackground(bglb);                   

        // curpos                                                              
        curpos.setEditable(false);                                                  
        curpos.enableInputMethods(false);                                          
        curpos.setEnabled(false);                                                   
        curpos.setFont(fontHeading);                                         
        curpos.setBackground(bglb);                   
                                                                                
        // Status                                                              
        Status.setEditable(false);                                                  
        Status.enableInputMethods(false);                                          
        stat.setFont(fontHeading);                                          
                                                                                
        // Count                                                               
        Count.setEditable(false);                                                   
        Count.enableInputMethods(false);                                           
        Count.setEnabled(false);                                                    
        Count.setFont(fontHeading);                                   
                                                                                
        // asc                                                                 
        asc.setFont(fontHeading);                                    
                                                                                
        // hex                                                                 
        hex.setFont(fontHeading);                                      
                                                                                
        // offsetHeading                                                       
        offsetHeading.setFont(fontHeading);                        
                                             
        // sliderH                                                       
        sliderH.setFont(fontHeading);                        
                                             
        // text                                                                
        text.setFont(fontHeading);                              
                                                                                
        // hexText                                                             
        hexText.setFont(fontHeading);                            
                                                                                
        // colors                                                                 
        hexText.setBackground(Color.white);
        text.setBackground(Color.white);
        Count.setBackground(bgColor);                                         
        Status.setBackground(bglb);                                         
        Count.setForeground(bgdb);                                         
        stat.setForeground(bgdb);                                         
        asc.setForeground(bgdb);                                         
        sliderH.setForeground(bgdb);                                         
        hex.setForeground(bgdb);                                         
        offsetHeading.setForeground(bgdb);                                         

        // "1" until getValues sets the all-text flag.
        args[2]="1";
        Container contentPane = getContentPane();
        JPanel a=new JPanel();
        a.setLayout(new BoxLayout(a,BoxLayout.X_AXIS));                                     
        a.add(sliderH);                                     
        a.add(slider);                                     
        JPanel b=new JPanel();
        b.setLayout(new BoxLayout(b,BoxLayout.X_AXIS));                                     
        b.add(offsetHeading);      
        b.add(Count);        
        JPanel c=new JPanel();
        c.setLayout(new BoxLayout(c,BoxLayout.X_AXIS));                                     
        c.add(asc);                                     
        c.add(text);                                     
        JPanel d=new JPanel();
        d.setLayout(new BoxLayout(d,BoxLayout.X_AXIS));                                     
        d.add(hex);                                     
        d.add(hexText);                                     
        JPanel e=new JPanel();e.setLayout(new BoxLayout(e,BoxLayout.X_AXIS));                                     
        JPanel bb=new JPanel();bb.setLayout(new BoxLayout(bb,BoxLayout.X_AXIS));                                     
        JPanel cc=new JPanel();cc.setLayout(new BoxLayout(cc,BoxLayout.X_AXIS));                                     
        JPanel f=new JPanel();f.setLayout(new BoxLayout(f,BoxLayout.X_AXIS));                                     
        f.add(curL,0);                                     
        f.add(curpos,1);                                     
        f.add(dummy2,2);                                     
        f.add(curtxt,3);                                     
        f.add(dummy5,4);                                     
        JPanel ff=new JPanel();ff.setLayout(new BoxLayout(ff,BoxLayout.X_AXIS));                                     
        ff.add(totL,0);                                     
        ff.add(totalsz,1);                                     
        ff.add(dummy4,2);                                     
        ff.add(curhex,3);                                     
        ff.add(dummy6,4);                                     
                                                                                
        JPanel fff=new JPanel();fff.setLayout(new BoxLayout(fff,BoxLayout.X_AXIS));                                     
        fff.add(stat);                                     
        fff.add(Status);                                     
                                                                                 
        JPanel h=new JPanel();h.setLayout(new BoxLayout(h,BoxLayout.X_AXIS));                  
        
        // Set up colors of panels for the color scheme.          
        contentPane.setBackground(bgColor);                               
        a.setBackground(bgColor);                               
        b.setBackground(bgColor);                               
        c.setBackground(bgColor);                               
        d.setBackground(bgColor);                               
        e.setBackground(bgColor);          
        bb.setBackground(bgColor);          
        f.setBackground(bgColor);          
        fff.setBackground(bgColor);          
        cc.setBackground(bgColor);          
        ff.setBackground(bgColor);          
        h.setBackground(bgColor);                               

        // Ten of the eleven rows are filled and the last stays empty; panels bb, e and cc hold
        // nothing.
        contentPane.setLayout(new GridLayout(11,1));
        contentPane.add(bb,0);
        contentPane.add(a,1);
        contentPane.add(b,2);
        contentPane.add(c,3);
        contentPane.add(d,4);
        contentPane.add(e,5);
        contentPane.add(f,6);
        contentPane.add(ff,7);
        contentPane.add(cc,8);
        contentPane.add(fff,9);
                                                                                
        // Add listeners                                             
        text.addMouseListener(this);                                               
        hexText.addMouseListener(this);                                             
        text.addKeyListener(this); 
        hexText.addKeyListener(this); 
        slider.addChangeListener(this);                                             
        setStatus("");
        args[0]="0";
        // Calls the page's LoadCheck with args[0] set to "0".
        doc.call("LoadCheck", args);
    }
   
    /**
     * Rebuilds the ruler and slider only when redraw is set; otherwise the call changes nothing.
     */
    public void updateOffset(boolean redraw,boolean fromSlider) {
        System.out.println("updateOffset ");  
        int o=hCurpos;
        if (redraw) {
            o=hCurpos;
            StringBuffer tbuf=new StringBuffer("");

            // Ruler: pads to the next multiple of 10 bytes at two columns per byte, then puts "|"
            // and the byte offset every 10 bytes.
            while (o % 10 != 0) { o++;tbuf.append("  ");}
            
            int p=o;
            while (o - hCurpos < hWidth) {
                if (o % 10 == 0) {
                    tbuf.append("|");
                    tbuf.append(String.valueOf(o));
                }
                int off=o-hCurpos;
                int len=tbuf.length();
                // Pads so each mark starts 20 columns after the previous one: hCurpos 3 gives 14
                // blanks, then "|10", then 17 blanks, so "|20" lands at column 34.
                off = 20 - (len - off * 2);
                while (off  > 0) {
                    tbuf.append(" ");
                    off--;
                }
                o+=10;
            }                                                                                                                                                                    
            Count.setText(tbuf.toString())  ;                                                                    
            Count.setCaretPosition(0);
            // 1000 digits with hWidthx 82 gives 13.
            sliderMax=(int)(hexData.length() / hWidthx + 1);      
            slider.setMaximum(sliderMax);
            if (!fromSlider) {
                int value = 0;
                if (hexData.length()>0) {
                    // hCurpos counts bytes while hexData counts digits, hence the factor 2:
                    // hCurpos 191 of 1000 digits with maximum 13 gives 4.
                    value=(int)(((float)hCurpos/(hexData.length()))*(2.0 * sliderMax));     
                }      
                // Marks the ChangeEvent raised by setValue so stateChanged ignores it.
                scrollChange=true;   
                System.out.println("Set slider: "+value);
                slider.setValue(value);
            }
            
        }
    }
    public void keyReleased(KeyEvent e) {
        // Until the next key press, edits reaching the document are ignored.
        lastEvent=0;  
        int keyCode       = e.getKeyCode();                                                                 
        if (keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_LEFT) {              
            setStatus(""); 
            int curpos = 0;              
            JTextField source = null; //source
            JTextField nonsrc = null; //receiver                                    
            Document d = null; //source                                               
            source = (JTextField)e.getSource();                                       
            d =  source.getDocument();                                                
            curpos = source.getCaretPosition();                                       
            if (source == text) {                                                     
                nonsrc = hexText;                                             
            }                                                                         
            else if  (source == hexText) {                                            
                nonsrc = text;                                                
            }
            else return;                                                              
            // Moves the other caret only when the position fits in that field.
            if (curpos < 0 || curpos >= nonsrc.getText().length()) ;                               
            else                                                                        
                nonsrc.setCaretPosition(curpos);                                                      
            nonsrc.setScrollOffset(source.getScrollOffset());                                          
                                                                                
        }
        updateOffset(false,false);
        
    }// keyReleased
    
    public void keyTyped(KeyEvent e) {
    }
    
     public void keyPressed(KeyEvent e) {
        System.out.println("keyPressed " + e.getKeyCode());  
        JTextField nonsrc = null; //receiver        
        boolean redraw=false;                                          
         // Backspace and Delete set state 2 so the following removal edits hexData; other keys set
         // 1 so typed characters are converted.
         b_BS=false;    
         lastEvent=1;  
        int keyCode       = e.getKeyCode();                                                                 
        JTextField source = (JTextField)e.getSource();                                       
        Document d = source.getDocument();                                       
        int len=source.getText().length();                                       
        int caret = source.getCaretPosition();                                 
        if (keyCode==KeyEvent.VK_DELETE)  
            lastEvent=2;        
        if (keyCode==KeyEvent.VK_BACK_SPACE) {
           // At caret 0 there is nothing to erase, so the state stays 1; either way the method
           // returns before the status and ruler updates.
           if (caret>0) {  
           lastEvent=2;        
           b_BS=true;
           }
           return;
    } else {        
        if (keyCode==KeyEvent.VK_RIGHT || keyCode==KeyEvent.VK_LEFT) { 
            // State 3 lets the caret move without the document treating the changes as edits.
            lastEvent=3;        
             setStatus(""); 
            source = (JTextField)e.getSource();                                       
            d =  source.getDocument();                                                
            if (source == text) {                                                     
                nonsrc = hexText;                                             
            }                                                                         
            else if  (source == hexText) {                                            
                nonsrc = text;                                                
            }
            else return;                                                              
            int doff;
            doff=0;
            caret=source.getCaretPosition();
            doff=caret;
            // Rounds the caret down to a byte; caret1 and caret2 are one and two columns on in the
            // key's direction.
            if (caret % 2 == 1) 
                doff--;
            
            int caret1=doff+(int)((keyCode==KeyEvent.VK_RIGHT) ? 1 : -1);
            int caret2=caret1+(int)((keyCode==KeyEvent.VK_RIGHT) ? 1 : -1);
            // At the window's left edge the window moves back one byte instead of the caret.
            if (doff==0 && (keyCode==KeyEvent.VK_LEFT)) {
                if (hCurpos!=0) {hCurpos--;setCurHexText();nonsrc.setCaretPosition(0);redraw=true;}
                source.setCaretPosition(0);
            }
            else if (doff==hWidthx && (keyCode==KeyEvent.VK_RIGHT)) {

                // At the right edge the window moves forward one byte unless its end already meets
                // the data; both carets are clamped to hWidthx-1 and to their field length.
                if ((hCurpos+hWidth)*2!=hexData.length()) {hCurpos++;
                setCurHexText();int x=hWidthx-1;int y=source.getText().length();source.setCaretPosition(y<x?y:x);
                          x=hWidthx-1;y=nonsrc.getText().length();nonsrc.setCaretPosition(y<x?y:x);redraw=true;
                }
            }
            else  {
                if (caret1 <= source.getText().length()) source.setCaretPosition(caret1);                            
                if (caret2 <= source.getText().length()) nonsrc.setCaretPosition(caret2);            

            }
            
        } // left right                                       

       } 
    setStatus("");
    updateOffset(redraw,false);
    }
         
     /**
      * getValue1..3 return what getValues last stored: the text, the hex digits and the status
      * flag.
      */
     public String getValue1() {
       return args[0];
    }
    public String getValue2() {
        return args[1];
    }
    public String getValue3() {
        return args[2];
    }
    public void getValues() {
        System.out.println("getValues ");
        String str = null;
        String savestr = null;
        int curpos= hexData.length();
        String tbuf=null;
        int len =0;
        try {
            // Drops a trailing odd digit from hexData itself, not only from the result.
            if (curpos % 2 ==1) hexData.setLength(curpos-1);

            args[1]=hexData.toString();
            // Text without padding, one character per byte.
            str=getTextStr(args[1],b_ascii,false);
            allText=true;
            
            // The flag is "1" only if every byte maps to a character and no carriage return is
            // present, and "0" otherwise; it is "2" when the conversion fails.
            if ((str.indexOf('°')>=0)||(str.indexOf('\r')>=0)) allText=false;
            args[0]=str;
            if (allText) 
                args[2]="1";
            else
                args[2]="0";
            System.out.println(":"+args[0]+":"+args[1]+":"+args[2]);
            
        }catch (Throwable e) {
            args[2]="2";
            args[0]="Out of memory.";                   
        }
    }

    /**
     * arg is a mode letter ('D' for text to convert, anything else for hex digits), a read-only
     * flag ('T'), the code page number, ':', then the data. "HF37:0A1B" loads hex 0A1B under code
     * page 37.
     */
    public void performConversion(String arg) {
        System.out.println("performConversion "+ arg);  
    
        Document d =text.getDocument();
        Document d1 = hexText.getDocument();
        int curpos          = 0;
        int pos             = 0;
        int lim             = 0;
        int x               = 0;
        int y               = 0;
        StringBuffer tbuf   = null;
        int len,l1;
        String str,str1;
      b_ascii=true;
      lastEvent=-1;
       try {
        // An argument of one character or less only clears both fields.
        if ((arg!=null)&& (arg.length()>1)) {
            System.out.println("input:"+arg+":");
            
            readOnly=arg.substring(1,2);
            if (readOnly.equals("T")) {
             text.setEditable(false);
             hexText.setEditable(false);
            }
            int codePage= Integer.parseInt(arg.substring(2,arg.indexOf(":")));
            StringBuffer sb=new StringBuffer("");
            String cpl=arg.substring(2,arg.indexOf(":"));
            // Padded to at least three digits: 37 becomes "cp037".
            if (cpl.length() < 3) cpl="0"+cpl;
            String codePage1="cp"+cpl;
            byte[] buf1= {32};
            try {
                // ASCII mode if byte 32 decodes to a space in that charset.
                if ((new String(buf1,codePage1)).equals(" "))
                    b_ascii=true;
                else
                b_ascii=false;
            }
            catch (UnsupportedEncodingException ex) {
               // For charsets the runtime lacks, these code pages select the EBCDIC table; all
               // others keep ASCII.
               if (( codePage == 37) ||(codePage == 258) ||(codePage == 273) ||(codePage == 280) ||(codePage == 281)) {
                  b_ascii=false;
               }
               else if  (( codePage == 285) ||(codePage == 290) ||(codePage == 297) ||(codePage == 1047) ||(codePage == 500)) {
                    b_ascii=false;
                }
            }
            
            if (arg.charAt(0)=='D')
                setHexTextStr(arg,b_ascii);
            else {
                hexData.append(arg);
                System.out.println("hexData is "+ arg);

                int off=0;
                // Removes everything up to and including the first ':'; without one, all of
                // hexData is removed.
                while (off<(hexData.length())) 
                    if (hexData.charAt(off++)==':') break;

                hexData.delete(0,off);

            }
            // Every load starts at the first byte, with both carets and scroll offsets at 0.
            hCurpos=0;
            setCurHexText();
            text.setCaretPosition(0);
            hexText.setCaretPosition(0);
            text.requestFocus();
            text.setScrollOffset(0);
            hexText.setScrollOffset(0);
            setStatus("");            
            updateOffset(true,false);
        }
        else {
            hexText.setText("");
            text.setText("");            
        }
    } catch (Throwable e) 
          {
            System.out.println("Exception:"+e);
            e.printStackTrace();
            setStatus("Out of memory");b_fatalError=true;
        }
    }

    public void stateChanged(ChangeEvent e) {
        JSlider slider=(JSlider)e.getSource();
        // Consumes the one event that updateOffset marked.
        if (scrollChange)  {
            scrollChange=false;
            return;            
        }
        // Moves the window only once dragging stops.
        if (!slider.getValueIsAdjusting())    {
           int v = slider.getValue();
           int v1 = hexData.length() / 2;    
           // Inverse of the mapping in updateOffset: value 5 of 13 over 500 bytes gives 192 - 1 =
           // 191, clamped to 0..bytes-1.
           hCurpos=(int)((float)v/sliderMax * v1) - 1;                         
           if (hCurpos >= v1) hCurpos=v1-1;
           if (hCurpos<0) hCurpos=0;                            
           setCurHexText();
           text.setCaretPosition(0);
           hexText.setCaretPosition(0);
           hexText.setScrollOffset(0);
           text.setScrollOffset(0);
           Count.setScrollOffset(0);
           

        }        
        setStatus("");            
        // fromSlider is true so the slider value is not written back.
        updateOffset(true,true);        
    }        
   
        
    public void mouseClicked(MouseEvent evt) {         
         JTextField source=null;
         JTextField nonsrc=null;
         Object src        =evt.getSource();
         if (src instanceof JTextField) 
            source=(JTextField)src;
         else 
            return;
         if (source == text) {              
            nonsrc=hexText;
         }
         else if (source == hexText) {              
            nonsrc=text;
         }
         else return;                                    
         int curpos = source.getCaretPosition();                                       
         // Clamps by one column when the other field is shorter.
         if (curpos > nonsrc.getText().length()) {
           curpos--;           
         }
         nonsrc.setCaretPosition(curpos);                                        
         setStatus("");
 
    }
    public void mouseEntered(MouseEvent evt) {}
    public void mouseExited(MouseEvent evt) {}
    public void mousePressed(MouseEvent evt) {}
    public void mouseReleased(MouseEvent evt) {
        // Release also aligns the carets, so a drag-selection ends with both fields at the same
        // position.
        mouseClicked(evt);
     }  //mouseReleased()
    
    private String readOnly;
}
