package com.taobao.txc.parser.hint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.taobao.txc.common.exception.TxcException;
import com.taobao.txc.common.util.string.TxcString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TddlHint {

	public static final String TDDL_HINT_HEAD = "/*+TDDL(";

	public static final String TDDL_HINT_TAIL = ")*/";

	public static final String TXC_XID = "TXC_XID";

    /**
     * sql中获取 tddl hint
     * 
     * @param sql
     * @return
     */
    public static String getTddlHint(String sql) {
    	// Returns whatever TxcString.getBetween finds between the head and tail markers; callers
    	// treat both null and empty as no hint.
    	return TxcString.getBetween(sql, TDDL_HINT_HEAD, TDDL_HINT_TAIL);
    }

    /**
     * remove tddl hint from sql
     * 
     * @param sql
     * @return
     */
    public static String removeTddlHint(String sql) {
    	// 从sql取得tddl hint，如果没有就直接返回
    	String hint = getTddlHint(sql);
    	// With no hint the input comes back untouched, not even trimmed.
    	if (hint == null || hint.isEmpty()) {
    		return sql;
    	}

    	// 去掉hint并返回
    	return TxcString.removeBetweenWithSplitor(sql, TDDL_HINT_HEAD, TDDL_HINT_TAIL).trim();
    }

    /**
     * 取得tddl hint map,用来管理hint
     * 
     * @param sql
     * @return
     */
    public static Map<String, String> getTddlHintMap(String sql) {
    	// 从sql取得tddl hint，如果没有就直接返回
    	String hint = getTddlHint(sql);
    	if (hint == null || hint.isEmpty()) {
    		return null;
    	}

    	// 将hint作为json解析，只取第一层，值统一转成字符串
    	Map<String, String> hintmap = new LinkedHashMap<String, String>();
    	try {
	    	// Only the top level is flattened: each value is stored as its toString text, so a
	    	// nested object stays in the map as a single string. Any failure while parsing or
	    	// converting is rethrown as a TxcException.
	    	Map<String, Object> hintJson = JSON.parseObject(hint, Map.class);
	    	for (String key : hintJson.keySet()) {

	    		Object obj = hintJson.get(key);
	    		hintmap.put(key, obj.toString());
	    	}
    	} catch (Exception ex) {
    		throw new TxcException(ex, "hint parse error");
    	}

    	return hintmap;
    }
    
    /**
     * 构造带hint的sql
     * 
     * @param maps
     * @param sql
     * @return
     */
    public static String buildHintSql(Map<String, String> maps, String sql) {
    	if (maps == null || maps.size() == 0) {
    		return sql;
    	}
    	
		// 去掉sql中的tddl hint
		sql = TddlHint.removeTddlHint(sql);
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append(TddlHint.buildTddlHint(maps));
    	sb.append(" ");
    	sb.append(sql);

    	return sb.toString();
    }
    
    
    /**
     * 根据map构造hint
     * 
     * @param maps
     * @return
     */
    public static String buildTddlHint(Map<String, String> maps) {
    	if (maps == null || maps.size() == 0) {
    		return "";
    	}

		StringBuilder sb = new StringBuilder();
		sb.append(TDDL_HINT_HEAD);
		// UseSingleQuotes writes keys and values in single quotes, the same style as the hints
		// this class reads.
		sb.append(JSON.toJSONString(maps, SerializerFeature.UseSingleQuotes));
		sb.append(TDDL_HINT_TAIL);
		return sb.toString();
    }
    
	/**
	 * get xid from hint, return null when not found.
	 * 
	 * @param sql
	 * @return xid
	 */
	public static String getTxcXid(String sql) {
		// Returns null when the SQL has no hint, or when the hint lacks TXC_XID or maps it to an
		// empty string.
		Map<String, String> maps = getTddlHintMap(sql);
		if (maps == null || maps.size() == 0) {
			return null;
		}
		
		String xid = "";
		try {
			xid = maps.get(TXC_XID);
			if (xid == null || xid.length() == 0) {
				return null;
			}
		} catch (Exception ex) {
			throw new TxcException(ex, "xid parse error");
		}

		return xid; 
	}
	
    /**
     * 加上TXC_XID hint
     * 
     * @param xid
     * @param sql
     * @return
     */
    public static String addTxcXid(String xid, String sql) {
    	// Existing keys keep their order, and an existing TXC_XID is replaced in place because the
    	// map is a LinkedHashMap; the %s format turns a null xid into the text "null".
    	Map<String, String> maps = getTddlHintMap(sql);
    	if (maps == null || maps.size() == 0) {
    		maps = new LinkedHashMap<String, String>();
    	}
    	
    	maps.put(TXC_XID, String.format("%s", xid));

    	return buildHintSql(maps, sql);
    }

    /**
     * 去除TXC_XID hint
     * 
     * @param sql
     * @return
     */
    public static String removeTxcXid(String sql) {
    	// Keys other than TXC_XID survive, and the hint is rebuilt from them.
    	Map<String, String> maps = getTddlHintMap(sql);
    	if (maps == null || maps.size() == 0) {
    		return sql;
    	}
    	
    	// If TXC_XID was the only key, the map becomes empty and the whole hint is removed.
    	maps.remove(TXC_XID);
    	if (maps.isEmpty()) {
    		return removeTddlHint(sql);
    	}

    	return buildHintSql(maps, sql);
    }
    
    /**
     * test
     * 
     * @param args
     */
    public static void main(String[] args) {
	    // Each sample gets an XID added, then removed, read back, parsed into a map and rebuilt,
	    // and every result is printed.
	    final List<String> sqls = new ArrayList<String>() {{
	    	add("/*+TDDL({'type':'direct','dbid':'EUNOMIA_GROUP'})*/    " +
	    					    "/* 1e1ea42514598375209111023d4eee/9// */ "
	    					  + "update indicator_category    "
	    					  + " a inner join category b on a.category_id = b.id "
	    					  + "set a.category_code=b.category_uniq_code;");
	    	add("/*+TDDL({'extra':{'FORCE_GROUPBY_SHARD_COLUMNS':true}})*/ SELECT a.aab001 AS aab001, COUNT(b.acb210) AS zzcount, date_format(a.aae396, '%Y-%m-%d') AS aae396, 0 AS mscount FROM ab01 a LEFT JOIN cb21 b ON a.aab001 = b.aab001 AND b.aae100 = 0 AND b.ycb211 = 0 AND b.ycb202 = 1 WHERE 1 = 1     AND a.aab019 = 10 GROUP BY a.aab001 ORDER BY aae396 DESC LIMIT 0, 9");
	    	add("/*+TDDL({'type':'direct','vtab':'AB01,AB02,ABB1','realtabs':['AB01_0000,AB02_0000,ABB1_0000'],'dbid':'LEAF_BIZ_1456816396752FQHHLEAF_BIZ_VENE_0000_RDS'})*/ select * from a");
	    }};

	    for (String sql : sqls) {
    		
    		String newSQL = TddlHint.addTxcXid("127.0.0.1:8080:8888883", sql);
    		
    		System.out.println("============================");
    		System.out.println("原始SQL       ：" + sql);
    		System.out.println("SQL with XID:  " + newSQL);
    		
    		System.out.println("SQL del   XID:  " + TddlHint.removeTxcXid(newSQL));
    		System.out.println("XID         ：" + TddlHint.getTxcXid(newSQL));
    		
    		Map<String, String> m = TddlHint.getTddlHintMap(newSQL);
    		for (String key : m.keySet()) {
    			System.out.println("获取hint      ：" + key + "------" + m.get(key));
    		}
    		
    		System.out.println("根据map，构建TDDL hint：" + TddlHint.buildTddlHint(m));
    		System.out.println("取消TDDL hint，得到原始SQL：" + TddlHint.removeTddlHint(newSQL));
	}
    }
    

}
