package jes.ioc.entity.dis;

import java.util.List;
import java.util.Map;

import jes.pub.annotation.PluginDesc;

import org.springframework.web.multipart.MultipartFile;

/**
 * Every implementation must supply all six methods, since none has a default body, and adding a
 * method here breaks every existing plugin. Row data arrives in different shapes:
 * updateDataTrigger gets Map<String, Object>, deleteDataTrigger gets Map<String, String>, the
 * Excel triggers get a list of row maps, and InsertExcel gets the uploaded MultipartFile. Every
 * trigger also takes ssId first, ahead of the ids named in the method docs.
 */
@PluginDesc(name="BeforeUpdateDataPlugin",desc="\u8865\u5f55\u7cfb\u7edf\u6210\u529f\u66f4\u65b0\u6570\u636e\u540e\u6267\u884c\u63d2\u4ef6")
public interface DisUpdateDataPlugin {
	
	/**
	 * 补录系统修改数据成功后执行方法
	 * @param ttId 任务ID
	 * @param templateId 模板ID
	 * @param instId 机构ID
	 */
	@PluginDesc(name="updateDataTrigger",desc="\u8865\u5f55\u7cfb\u7edf\u6570\u636e\u4fee\u6539\u6210\u529f\u540e\u6267\u884c\u65b9\u6cd5")
	public void updateDataTrigger(String ssId,String ttId,String templateId,String instId,Map<String, Object> data);

	/**
	 * 补录系统修改数据成功后执行方法(带修改字段修改之前的数据和修改后数据)
	 * @param ttId 任务ID
	 * @param templateId 模板ID
	 * @param instId 机构ID
	 * @param oldData 修改之前的数据
	 * @param newData 修改之后的数据
	 * @param changedData 被修改的字段数据
	 */
	@PluginDesc(name="updateDataTriggerWithData",desc="\u8865\u5f55\u7cfb\u7edf\u6570\u636e\u4fee\u6539\u6210\u529f\u540e\u6267\u884c\u65b9\u6cd5(\u5e26\u4fee\u6539\u5b57\u6bb5\u4fee\u6539\u4e4b\u524d\u7684\u6570\u636e\u548c\u4fee\u6539\u540e\u6570\u636e)")
	public void updateDataTriggerWithData(String ssId,String ttId,String templateId,String instId,Map<String, Object> oldData,Map<String, Object> newData,Map<String,Object> changedData);
	
	/**
	 * 补录系统删除数据成功后执行方法
	 * @param ttId 任务ID
	 * @param templateId 模板ID
	 * @param instId 机构ID
	 */
	@PluginDesc(name="deleteDataTrigger",desc="\u8865\u5f55\u7cfb\u7edf\u6210\u529f\u5220\u9664\u6570\u636e\u540e\u6267\u884c\u65b9\u6cd5")
	public void deleteDataTrigger(String ssId,String ttId,String templateId,String instId,Map<String, String> data);
	
	/**
	 * Excel导入数据修改成功后执行方法
	 * @param ttId 任务ID
	 * @param templateId 模板ID
	 * @param instId 机构ID
	 */
	@PluginDesc(name="excelImportUpdateTrigger",desc="\u8865\u5f55\u7cfb\u7edfExcel\u5bfc\u5165\u4fee\u6539\u6570\u636e\u6267\u884c\u65b9\u6cd5")
	public void excelImportUpdateTrigger(String ssId,String ttId,String templateId,String instId,List<Map<String, Object>> dataMap);
	/**
	 * Excel导入数据删除成功后执行方法
	 * @param ttId 任务ID
	 * @param templateId 模板ID
	 * @param instId 机构ID
	 */
	@PluginDesc(name="excelImportDeleteTrigger",desc="\u8865\u5f55\u7cfb\u7edfExcel\u5bfc\u5165\u5220\u9664\u6570\u636e\u6267\u884c\u65b9\u6cd5")
	public void excelImportDeleteTrigger(String ssId,String ttId,String templateId,String instId,List<Map<String, Object>> dataMap);

	/**
	 * Excel导入excel中的数据到表中
	 */
	@PluginDesc(name="InsertExcel",desc="Excel\u5bfc\u5165\u5c06\u5bfc\u5165\u7684excel\u8bb0\u5f55\u5230\u8868\u4e2d")
	public void InsertExcel(MultipartFile file,Map<String, String> map);

}
