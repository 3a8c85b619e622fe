/*
 * Splits a string into the pieces between occurrences of a delimiter string, using a cursor over a
 * copy of the input that has one delimiter appended. next returns the piece at the cursor and
 * moves the cursor past the following delimiter. hasMoreTokens, asArray and replace all read
 * through that shared cursor, and replace resets it first.
 */
package zenvatia.util.tokenizer;

import java.util.Vector;

public class CharacterTokenizer 
{
	private int currentPosition;
    private String tokened;
    private String delimeter;
    private boolean debug=false;

    public CharacterTokenizer (String s)
    {
        setDelimiter(" ");
        parse(s) ;
    }

    public CharacterTokenizer (String s, String d)
    {
        setDelimiter(d);
        parse(s);
    }

    public void parse (String s)
    {
        // The appended delimiter ends the last piece like the others: "a b" becomes "a b ", so
        // next gives "a" then "b". An empty input gives one empty token.
        tokened = s + delimeter ;
        reset();
    }

    public void setDelimiter(String s)
    {
        delimeter = s;
    }

    public void setDebug(boolean b)
    {
        debug = b;
    }

    public boolean hasMoreTokens() 
    {
        return (nextToken()!=-1);
    }

    private int nextToken()
    {
        return tokened.indexOf(delimeter,currentPosition);
    }

    public String replace(String newString)
    {
        String retStr = new String("");
        reset();
        while (hasMoreTokens())
        {
            retStr += next();
            if (hasMoreTokens())
                retStr += newString;
        }
        return retStr;
    }

    public String next()
    {
        String col = null;

        if (hasMoreTokens())
        {
            int nextPos = nextToken();
            col=tokened.substring(currentPosition,nextPos);
            // Skipping the whole delimiter length keeps multi-character delimiters from leaking
            // into the next piece.
            nextPos += delimeter.length();
            currentPosition=nextPos;
            if(debug) System.out.println(col);
        }
        return col;
    }

    public String[] asArray()
    {
        // Collects only the pieces after the current cursor, because nothing resets it here.
        Vector cols = new Vector();
        while (hasMoreTokens())
            cols.addElement(next());
        cols.trimToSize();
        String[] colRA = new String[cols.size()];
        cols.copyInto(colRA);
        return colRA;
    }

    public void reset()
    {
        currentPosition=0;
    }
}
