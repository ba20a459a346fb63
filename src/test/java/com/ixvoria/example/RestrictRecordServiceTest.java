/*
 * Drives RestrictRecordService through the running app with record type 2, where increase(type,
 * identity, max, seconds) counts a hit and returns whether the identity is then restricted.
 */
package com.ixvoria.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoria.base.service.account.RestrictRecordService;
import com.ixvoria.utils.ClientUtils;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RestrictRecordServiceTest extends ExampleTestBase {

    private static final int TYPE = 2;

    @Autowired
    private RestrictRecordService service;

    private int count(String identity) {
        return service.findOneByProperties(ClientUtils.getPara("type", TYPE, "identity", identity)).getCount();
    }

    @Test
    public void restrictsAtTheMaximumCountUntilTheLockTimeHasPassed() throws Exception {
        // With max 2 and a lock of 1 second, the first call counts 1 and is not restricted, the
        // second reaches 2 and restricts, and a third stays restricted.
        assertFalse(service.increase(TYPE, "rule-a", 2, 1));
        assertFalse(service.isRestricted(TYPE, "rule-a"));
        assertTrue(service.increase(TYPE, "rule-a", 2, 1));
        assertTrue(service.increase(TYPE, "rule-a", 2, 1));
        assertTrue(service.isRestricted(TYPE, "rule-a"));
        assertFalse(service.isRestricted(TYPE, "rule-b"));

        // Once the one-second lock has passed, the restriction ends and the next increase starts
        // the count again at 1.
        Thread.sleep(1100);
        assertFalse(service.isRestricted(TYPE, "rule-a"));
        assertFalse(service.increase(TYPE, "rule-a", 2, 1));
        assertEquals(1, count("rule-a"));
    }

    @Test
    public void clearEndsTheRestrictionAndTheCount() throws Exception {
        service.increase(TYPE, "rule-c", 1, 60);
        assertTrue(service.isRestricted(TYPE, "rule-c"));
        service.clear(TYPE, "rule-c");
        assertFalse(service.isRestricted(TYPE, "rule-c"));
        assertEquals(0, count("rule-c"));
        // Clearing an identity that has no record must not throw.
        service.clear(TYPE, "rule-unknown");
    }
}
