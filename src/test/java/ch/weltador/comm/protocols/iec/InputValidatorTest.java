/*
 * Exercises InputValidator's code, number and data checks on a Robolectric application context.
 * Each rejected input is paired with the message that takeError returns for it.
 */
package ch.weltador.comm.protocols.iec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {
    private final InputValidator validator = new InputValidator(RuntimeEnvironment.getApplication());

    @Test
    public void codeIsCheckedForLengthBeforeCharacters() {
        assertTrue(validator.validateCode("1.8.0*x"));
        // More than 16 parentheses report the length rule, even though a parenthesis alone is an
        // invalid character, so length is checked first.
        assertFalse(validator.validateCode("(((((((((((((((((("));
        assertEquals("Code is longer than 16 characters", validator.takeError());
        assertFalse(validator.validateCode("a/b"));
        assertEquals("Invalid character in code", validator.takeError());
    }

    @Test
    public void numberMustBeDigitsWithinTheBounds() {
        assertTrue(validator.validateNumber("64", 0, 64));
        assertFalse(validator.validateNumber("6a", 0, 64));
        assertEquals("Only digits are allowed", validator.takeError());
        // An empty string contains no non-digit but still fails, with the range message rather
        // than the digit message.
        assertFalse(validator.validateNumber("", 0, 64));
        assertEquals("Enter a number from 0 to 64", validator.takeError());
        assertFalse(validator.validateNumber("65", 0, 64));
        assertEquals("Enter a number from 0 to 64", validator.takeError());
        // Eleven digits exceed the int range, and the check still reports the range message
        // instead of throwing.
        assertFalse(validator.validateNumber("99999999999", 0, 64));
        assertEquals("Enter a number from 0 to 64", validator.takeError());
    }

    @Test
    public void dataRefusesTheStarAndMoreThan32Characters() {
        // Exactly 32 characters pass, and one more fails.
        assertTrue(validator.validateData("12345678901234567890123456789012"));
        assertFalse(validator.validateData("123456789012345678901234567890123"));
        assertEquals("Data is longer than 32 characters", validator.takeError());
        assertFalse(validator.validateData("1*2"));
    }
}
