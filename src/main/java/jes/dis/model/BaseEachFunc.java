package jes.dis.model;

import java.util.Map;

public interface BaseEachFunc {
	/**
	 * 执行每条数据之前校验
	 * @param dataMap	数据
	 * @param dbBankField 用户维度字段
	 * @param dbWhereSql	用户维度表间关联
	 * @param verifyRuleConfig	检核配置
	 * @return	返回执行结果，true为执行检核，false检核通过 
	 */
	public boolean call(Map<String, Object> dataMap,String dbBankField,String dbWhereSql,String verifyRuleConfig);
}
