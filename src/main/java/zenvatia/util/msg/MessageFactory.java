package zenvatia.util.msg;

import java.util.Hashtable;

/**
 * An abstract Hashtable sub-class to hold SecurantMsg objects keyed by message id.
 * createMsg returns clones of the stored messages, so parameters can be set on
 * the returned message without changing the stored template.
 */

public abstract class MessageFactory extends Hashtable {

    /**
     * Create a SecurantMsg for a given message id.
     * Default behavior is to look-up the message in this structure.  If no match,
     * copy message defined by SVR-00900 and substitute the failed msgId in
     * as a parameter, <msgid>
     */

    public SecurantMsg createMsg(String msgId) {
	SecurantMsg msg = ((msgId == null) ? null : ((SecurantMsg) get(msgId)));

	if (msg == null) {
	    msg = (SecurantMsg) (((SecurantMsg) get("SVR-00900")).clone());
            msg.setParam("msgid", msgId);
	} else msg = (SecurantMsg) (msg.clone());

	return msg;
    }

    /**
     * Return the branding text stored under the given key.
     */
    public abstract String getBrandingMsg(String msgid);

}
