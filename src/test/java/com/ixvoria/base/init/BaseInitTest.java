/*
 * Checks how BaseInit.getAuthDescStr turns a code of the form service:group:action into a
 * description, using a stub that supplies the service name and one group description.
 */
package com.ixvoria.base.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class BaseInitTest {

    private final BaseInit init = new BaseInit() {
        @Override
        public Map<Integer, String> getExtendErrorMessage() {
            return null;
        }

        @Override
        protected String getServiceName() {
            return "账户";
        }

        @Override
        protected Map<String, String> getAuthDesc() {
            return Collections.singletonMap("AUT", "权限");
        }
    };

    @Test
    public void authorityDescriptions() {
        assertEquals("账户:权限:创建", init.getAuthDescStr("ACC:AUT:C"));
        assertEquals("账户:权限:读取", init.getAuthDescStr("ACC:AUT:R"));
        assertEquals("账户:权限:修改", init.getAuthDescStr("ACC:AUT:U"));
        assertEquals("账户:权限:删除", init.getAuthDescStr("ACC:AUT:D"));
        // C, R, U and D map to fixed action words; any other action is kept as written.
        assertEquals("账户:权限:EXPORT", init.getAuthDescStr("ACC:AUT:EXPORT"));
        // A group missing from getAuthDesc yields null, and a code without an action keeps only
        // the service part and its colon.
        assertNull(init.getAuthDescStr("ACC:XYZ:C"));
        assertEquals("账户:", init.getAuthDescStr("ACC:AUT"));
    }
}
