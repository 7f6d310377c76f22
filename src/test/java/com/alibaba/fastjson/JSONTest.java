package com.alibaba.fastjson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.Date;
import org.junit.Test;

public class JSONTest {

    public static class Bean {
        public String name;
        @JSONField(serialize = false)
        public String secret;
        private int count;
        private Date when;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public Date getWhen() {
            return when;
        }

        public void setWhen(Date when) {
            this.when = when;
        }

        @JSONField(serialize = false)
        public String getHidden() {
            return "hidden";
        }
    }

    @Test
    public void roundTripsBeanWithSingleQuotesAndSkipsSerializeFalse() {
        Bean bean = new Bean();
        bean.name = "it's \"q\"";
        bean.secret = "s";
        bean.count = 3;
        bean.when = new Date(1700000000000L);

        String json = JSON.toJSONString(bean, SerializerFeature.UseSingleQuotes);
        assertFalse(json, json.contains("secret") || json.contains("hidden"));
        assertTrue(json, json.contains("'name':'it\\'s \"q\"'") && json.contains("'when':1700000000000"));

        Bean back = JSON.parseObject(json, Bean.class);
        assertEquals(bean.name, back.name);
        assertNull(back.secret);
        assertEquals(3, back.count);
        assertEquals(bean.when, back.when);
    }
}
