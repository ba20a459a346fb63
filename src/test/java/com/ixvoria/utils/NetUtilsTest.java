/*
 * Checks that the download header keeps a quoted plain filename and a percent-encoded UTF-8
 * filename* for a name with a space.
 */
package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetUtilsTest {

    @Test
    public void downloadNameKeepsItsSpacesInFilenameStar() throws Exception {
        assertEquals("attachment; filename=\"a b.pdf\"; filename*=utf-8''a%20b.pdf", NetUtils.genContentDisposition("a b.pdf"));
    }
}
