package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;

import com.ixvoria.base.bean.Pageable;

import org.junit.Test;
import org.springframework.data.domain.Sort;

public class BeanUtilsTest {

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
}
