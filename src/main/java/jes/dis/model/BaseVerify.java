package jes.dis.model;

import java.util.Map;

/**
 * 检核接口
 *
 */
public interface BaseVerify {
	
	/**
	 * 检核具体方法
	 * @param dataMap		传入参数，为加工后的数据
	 * @param assignParam	配置的自定义参数
	 * @return	返回检核结果，没有异常返回""
	 */
	public String verify(Map<String,Object> dataMap, String assignParam);
}
