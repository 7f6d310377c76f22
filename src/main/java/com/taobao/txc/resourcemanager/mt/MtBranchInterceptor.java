package com.taobao.txc.resourcemanager.mt;

import com.taobao.txc.common.CommitMode;
import com.taobao.txc.common.TxcContext;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * The MT advice that MTRelationShipManager's interceptorNames name. Inside a global transaction an
 * MtBranch method registers its branch (key = the branch name) and gets the xid and branch id as
 * its first two arguments (String, long).
 */
public class MtBranchInterceptor implements MethodInterceptor {

    /**
     * findAnnotation also searches interfaces, which is where MtResourceManager.init reads
     * MtBranch.
     */
    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        MtBranch mtBranch = AnnotationUtils.findAnnotation(invocation.getMethod(), MtBranch.class);
        // Outside a global transaction the call proceeds with the caller's own arguments.
        if (mtBranch != null && TxcContext.inTxcEnv()) {
            long branchId = MtResourceManager.getTxcResourceManager().register(mtBranch.name(), null,
                CommitMode.COMMIT_IN_PHASE2);
            Object[] args = invocation.getArguments();
            // Writing into this array changes what proceed() passes. The method must therefore
            // take (String, long) first.
            args[0] = TxcContext.getCurrentXid();
            args[1] = branchId;
        }
        return invocation.proceed();
    }
}
