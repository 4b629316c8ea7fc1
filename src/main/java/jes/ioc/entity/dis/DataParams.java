/*
 * Collects one data query's parameters: data date, institution, table, an ordered column list and
 * an ordered key/value filter list, filled by setters and add calls and read back through getters.
 */
package jes.ioc.entity.dis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jes.tools.EasyMap;

public class DataParams{
	
	private String dataDate;
	private String instId;
	private String tableName;
	
	private List<String> cols=new ArrayList<String>();
	private List<Map<String,String>> filters=new ArrayList<Map<String,String>>();
	
	/**
	 * Each call appends a separate map with entries "key" and "value", so repeated keys are kept
	 * in call order.
	 */
	public void addFilter(String key,String value){
		filters.add(new EasyMap().putValue("key", key)
				.putValue("value", value));
	}
	
	public String getDataDate() {
		return dataDate;
	}
	public void setDataDate(String dataDate) {
		this.dataDate = dataDate;
	}
	public String getInstId() {
		return instId;
	}
	public void setInstId(String instId) {
		this.instId = instId;
	}
	public void addCol(String col){
		cols.add(col);
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * Returns the internal list itself, not a copy, so a caller's changes alter these parameters.
	 */
	public List<String> getCols() {
		return cols;
	}
	public List<Map<String, String>> getFilters() {
		return filters;
	}
	
	
}
