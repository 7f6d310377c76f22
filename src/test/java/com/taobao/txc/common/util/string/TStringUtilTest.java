package com.taobao.txc.common.util.string;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class TStringUtilTest {

    @Test
    public void splitsOnSemicolonsOutsideQuotesAndComments() {
        String sql = "update t set a='x;y' where id=1; ;delete from t where b=\"p;q\" -- c;d\n"
                + "and c=`e;f` /* g;h */;insert into t values('it\\'s;')  ;  ";
        assertEquals(Arrays.asList("update t set a='x;y' where id=1",
                "delete from t where b=\"p;q\" -- c;d\nand c=`e;f` /* g;h */",
                "insert into t values('it\\'s;')"), TStringUtil.splitMultiSql(sql));
    }
}
