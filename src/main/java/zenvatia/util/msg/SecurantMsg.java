package zenvatia.util.msg;

import java.util.Hashtable;
import java.util.Vector;

import zenvatia.util.exception.ExceptionUtil;
import zenvatia.util.tokenizer.CharacterTokenizer;

/**
 * Container object for messages: message id, type, help URL, message text and details.
 * The message text may contain parameter names enclosed in angle brackets; their values
 * are set with setParam and substituted when the message text is requested.
 */

public class SecurantMsg implements Cloneable {
    /**
     * These values are matched in toString and MsgUtil.getLogCmd, so changing them affects both.
     */
    public static final int INFORMATIONAL = 0;

    public static final int WARNING = 1;
    public static final int ERROR = 2;
    static final int INITIAL_CAPACITY = 4;
    private int myMsgType;
    private String myHelpURL;
    private String myMsg;
    private String myDetailMsg;
    private String myMsgId;
    private Vector myArray;

    private Hashtable myParamTable = new Hashtable(INITIAL_CAPACITY);

    public SecurantMsg(String msgId, int msgType, String helpURL,
			String aMsg, String aDetailMsg) {
	myMsgId = msgId;
	myMsgType = msgType;
	myHelpURL = helpURL;
	myDetailMsg = aDetailMsg;
	// The text is kept as tokens and rebuilt on every getMsg, so parameters set after construction
	// still apply.
	tokenizeMsg(aMsg);
    }

    public String getMsgId() {
	return myMsgId;
    }

    public void setMsgId(String msgId) {
	myMsgId = msgId;
    }

    public int getMsgType() {
	return myMsgType;
    }

    public void setMsgType(int msgType) {
	myMsgType = msgType;
    }
    public String getHelpURL() {
	return myHelpURL;
    }
    public void setHelpURL(String helpURL) {
	myHelpURL = helpURL;
    }
    public String getMsg() {
	return concatMsg();
    }
    public void setMsg(String aMsg) {
	tokenizeMsg(aMsg);

    }

    public String getDetails() {
	return myDetailMsg;
    }
    public void setDetails(String aDetailMsg) {
	myDetailMsg = aDetailMsg;
    }

    public void setThrowableAsDetails(Throwable t) {
	myDetailMsg = new StringBuffer()
	    .append("Details: ")
	    .append(t.toString())
	    .append("\n\nStack Trace: ")
	    .append(ExceptionUtil.getStackTrace(t))
	    .toString();
    } // end setThrowableAsDetails

    /**<code>Hashtable.clear</code> the parameter values. */

    public void clearAllParam() {
	myParamTable.clear();
    }

    // allow for null values
    public void setParam(String param, String value) {
	String tmpValue;

	if (value != null) {
	    tmpValue = value;
	} else {
	    // The "<null>" value is inserted as literal text and is not substituted again, since
	    // concatMsg makes one pass.
	    tmpValue = "<null>";
	} // end else

	// Hashtable rejects null keys, so a null param name throws NullPointerException.
	myParamTable.put(param, tmpValue);
    }

    public Object clone() {
        SecurantMsg aMsg = null;

        try {
	    aMsg = (SecurantMsg) super.clone();
	    // parameters set on the clone must not change this message
	    aMsg.myParamTable = (Hashtable) myParamTable.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable; if it were, clone would return
            // null.
            e.printStackTrace();
        }

        return aMsg;
    }

    public String toString() {
        String type = null;

        // Example: id GUI-00001, ERROR, text "Failed" give "GUI-00001-E: Failed".
        switch (this.getMsgType()) {
	    case INFORMATIONAL: type = "-I: ";

	    break;

        case WARNING: type = "-W: ";

	    break;

        case ERROR: type = "-E: ";

	    break;

        default:
	    break;

        }

        // end switch
        // type stays null for an unknown message type

        String retStr = new StringBuffer()
			                .append(getMsgId())
			                .append(type)
			                .append(getMsg())
			                .toString();

        // The details follow after a blank line.
        if (myDetailMsg != null) {
            retStr = new StringBuffer()
			                .append(retStr)
			                .append("\n\n")
			                .append(getDetails())
			                .toString();
        } // end if

        return retStr;
    } // end toString

    /** Split the message into literal text and the parameter names enclosed
      * in angle brackets.  Store in a vector so that concatMsg can substitute
      * parameter values later. */

    protected void tokenizeMsg(String aMsg) {
        CharacterTokenizer tokenizer = new CharacterTokenizer(aMsg, "<");

        myArray = new Vector();

        while (tokenizer.hasMoreTokens()) {
            myArray.add(tokenizer.next());
            // After literal text, the next token runs up to ">", which makes it a parameter name;
            // the delimiter then switches back to "<".
            tokenizer.setDelimiter(">");

            String token = tokenizer.next();

            // Only non-null tokens are stored.
            if (token != null) {
                try {
                    myArray.add(token);
                } catch (NumberFormatException e) {}
            }

            tokenizer.setDelimiter("<");
        }
    }

    /** Join the tokens, replacing each token that names a set parameter by its value. */
    protected String concatMsg() {
        // 200 is only the starting capacity; the buffer grows as needed.
        StringBuffer sb = new StringBuffer(200);

        for (int i = 0; i < myArray.size(); i++) {
            String str = (String) myArray.elementAt(i);
            // Every token is looked up, literal text included, so a literal run equal to a
            // parameter name is replaced too. Names with no value are appended as stored.
            String param = (String) myParamTable.get(str);

            if (param == null) {
                sb.append(str);
            } else {
                sb.append(param);
            }
        }

        return sb.toString();
    }
}
