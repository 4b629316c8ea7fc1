package jes.dis.model;

public interface BaseBatchFunc {

	/**
	 * 一批之前执行的方法
	 * 
	 * @param bankField
	 * @param dataDate
	 * @param whereSql
	 */
	public void call(String bankField, String dataDate, String whereSql);

}
