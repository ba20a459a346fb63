/*
 * Checks that beans compare by id, and that a bean without an id equals only itself, in either
 * comparison direction.
 */
package com.ixvoria.base.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvoria.base.bean.account.AuthorityBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BaseBeanTest {

    @Test
    public void beansAreEqualByIdAndAnUnsavedBeanOnlyToItself() {
        AuthorityBean saved = new AuthorityBean();
        saved.setId(5L);
        AuthorityBean sameId = new AuthorityBean();
        sameId.setId(5L);
        AuthorityBean unsaved = new AuthorityBean();
        assertTrue(saved.equals(sameId));
        assertFalse(saved.equals(unsaved));
        assertFalse(unsaved.equals(saved));

        // indexOf and remove rely on equals. The unsaved bean is therefore found only as itself,
        // at index 1, and removing it leaves just the saved bean.
        List<AuthorityBean> list = new ArrayList<>(Arrays.asList(saved, unsaved));
        assertEquals(1, list.indexOf(unsaved));
        assertTrue(list.remove(unsaved));
        assertEquals(Arrays.asList(saved), list);
    }
}
