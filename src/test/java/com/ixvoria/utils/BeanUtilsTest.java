/*
 * Tests the BeanUtils paging and property-filter helpers on plain beans, without Spring.
 */
package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;

import com.ixvoria.base.bean.Pageable;
import com.ixvoria.base.bean.account.AuthorityBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.data.domain.Sort;

public class BeanUtilsTest {

    /**
     * fillPageInfo turns the request parameters into a Pageable, then getJpaPageable makes the
     * Spring Data Pageable whose order on the sort property is read. A missing order gives null
     * and a NullPointerException.
     */
    private static Sort.Direction direction(String sort, String order) throws Exception {
        Pageable<Object> page = new Pageable<>();
        BeanUtils.fillPageInfo(ClientUtils.getPara("sort", sort, "order", order), page);
        return BeanUtils.getJpaPageable(page).getSort().getOrderFor(sort).getDirection();
    }

    @Test
    public void jpaPageableTakesItsDirectionFromTheOrder() throws Exception {
        assertEquals(Sort.Direction.DESC, direction("name", "desc"));
        assertEquals(Sort.Direction.ASC, direction("name", "asc"));
    }

    @Test
    public void filterByPropertyKeepsEveryBeanWhoseValueIsAFilter() throws Exception {
        List<AuthorityBean> beans = new ArrayList<>();
        for (String[] row : new String[][]{{"A:1", "x"}, {"A:2", "x"}, {"A:3", "y"}}) {
            AuthorityBean bean = new AuthorityBean();
            bean.setAuthority(row[0]);
            bean.setDescription(row[1]);
            beans.add(bean);
        }
        List<String> kept = new ArrayList<>();
        // Keeps beans whose description value is in the given set, here two of three. The order of
        // the result is not asserted, so it is sorted before comparing.
        for (AuthorityBean bean : BeanUtils.filterByProperty(Collections.singleton("x"), beans, "description")) {
            kept.add(bean.getAuthority());
        }
        kept.sort(null);
        assertEquals("[A:1, A:2]", kept.toString());
    }
}
