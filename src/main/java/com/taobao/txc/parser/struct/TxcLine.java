/*
 * Holds one row of a table image as an ordered list of fields for building and reading, plus a
 * fields array that is the only field data serialized to JSON. TxcRuntimeContext.encode copies the
 * list into the array, and decode copies it back.
 */
package com.taobao.txc.parser.struct;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class TxcLine {

	public TxcLine() {
	}

	@JSONField(serialize = false)
	private List<TxcField> fieldsList = new ArrayList<TxcField>();

	public TxcField[] fields;

	@JSONField(serialize = false)
	private TxcTableMeta tableMeta;
	
	public TxcField[] getFields() {
		return fields;
	}

	public void setFields(TxcField[] fields) {
		this.fields = fields;
	}

	public TxcTableMeta getTableMeta() {
		return tableMeta;
	}

	public void setTableMeta(TxcTableMeta tableMeta) {
		this.tableMeta = tableMeta;
	}
	
	public List<TxcField> getFieldsList() {
		return fieldsList;
	}

	public void addFields(TxcField field) {
		if (null == fieldsList)
			fieldsList = new ArrayList<TxcField>();
		fieldsList.add(field);
	}

	public void setFields(List<TxcField> fields) {
		this.fieldsList = fields;
	}
	
	/**
	 * Counts the list, not the array, so it reflects only fields held on the list side.
	 */
	public int fieldsNum() {
		return fieldsList.size();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (TxcField f : fieldsList) {
			sb.append(f.toString()).append(";");
		}
		return sb.toString();
	}
	
}
