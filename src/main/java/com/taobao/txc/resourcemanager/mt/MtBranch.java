package com.taobao.txc.resourcemanager.mt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MT service method as a branch. commitMethod and rollbackMethod name methods of the same
 * service taking (String xid, long branchId, String udata).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MtBranch {
    /**
     * Key of the branch table and of registration. A repeated name overwrites the earlier branch.
     */
    String name();

    String commitMethod();

    String rollbackMethod();
}
