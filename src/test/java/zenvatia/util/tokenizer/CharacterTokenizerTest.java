/*
 * Checks that replace puts the given string between the tokens, turning "a b c" into "a_b_c".
 */
package zenvatia.util.tokenizer;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterTokenizerTest {

    @Test
    public void replaceJoinsTheTokensWithTheReplacement() {
        assertEquals("a_b_c", new CharacterTokenizer("a b c").replace("_"));
    }
}
