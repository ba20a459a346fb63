/*
 * Pageable for bean types, adding no members of its own.
 */
package com.ixvoria.base.bean;

public class PageBean<T extends BaseBean> extends Pageable<T> {

}
