/*
 * Checks ValidateUtils on 18-character ID numbers, judged by their last, check character.
 */
package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoria.base.bean.ErrorMessage;

import org.junit.Test;

public class ValidateUtilsTest {

    @Test
    public void idNumbersByTheirCheckCharacter() {
        // A lowercase x check character is accepted, while a wrong check character or a letter
        // among the digits fails. assertValidIdNum then throws ErrorMessage with code 36.
        assertTrue(ValidateUtils.isValidIdNum("11010519491231002x"));
        assertFalse(ValidateUtils.isValidIdNum("110105194912310021"));
        assertFalse(ValidateUtils.isValidIdNum("11010519491231A02X"));
        try {
            ValidateUtils.assertValidIdNum("1101051949123100-X");
            fail();
        } catch (ErrorMessage e) {
            assertEquals(36, e.getStatusCode());
        }
    }
}
