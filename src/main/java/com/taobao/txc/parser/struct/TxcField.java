/*
 * Holds one column of a row image: its name, an int type code and a value, with Date values stored
 * as JSON text. Helpers match the column name against a primary key or against a list of sharding
 * keys.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.JSON;
import com.alibaba.txc.parser.recognizer.mysql.lexer.MySQLKeywords;

import java.util.Date;
import java.util.List;

public class TxcField {

	public String name;
	public int type;
	public Object value;

	public String getName() {
		return name;
	}
	public void setName(String attrName) {
		this.name = attrName;
	}

	public int getType() {
		return type;
	}
	public void setType(int attrType) {
		this.type = attrType;
	}
	
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = jsonObjectSerialize(value);
	}
	
	public static Object jsonObjectSerialize(Object value) {
		if (null == value) {
			return null;
	    }

		// isAssignableFrom also matches Date subclasses such as java.sql.Timestamp; any other
		// value is stored as given.
		if (Date.class.isAssignableFrom(value.getClass())) {
			return JSON.toJSONString(value);
		} else {
			return value;
		}
	}
	
	public boolean isKey(String pkname) {
		return name.equalsIgnoreCase(pkname);
	}
	
	public boolean isShardingKey(List<String> shardingKeys) {
		if (null == shardingKeys) {
			return false;
		}

		for (String shardingKey : shardingKeys) {
			String name = shardingKey;
			// A key listed in the MySQL keyword table is wrapped in backquotes before the
			// case-insensitive compare, so it matches a field name that was stored quoted.
			if (MySQLKeywords.DEFAULT_KEYWORDS.isKeyword(shardingKey.toUpperCase())) {
				name = "`" + shardingKey + "`";
			}
			if (name.equalsIgnoreCase(this.name)) {
				return true;
			}
		}

		return false;
	}
	
	public String toString() {
		return String.format("[%s,%s,%s]", name, String.valueOf(type), String.valueOf(value));
	}
}
