/*
 * Exposes template import, export and configuration-check endpoints, all delegating to
 * DisTemplateExImportService. The export and check requests first turn the "ids" string into
 * template rows through DisTemplateInfoService and then pass those rows on. Import and check
 * results are sent back as JSON text, export results as an EasyResult4FormSubmit, and the file
 * download writes straight to the servlet response.
 */
package jes.ioc.web.c.dis;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jes.ioc.dao.dis.DisTemplateInfoMapper;
import jes.ioc.s.dis.DisTemplateColumnService;
import jes.ioc.s.dis.DisTemplateExImportService;
import jes.ioc.s.dis.DisTemplateInfoService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
* 模板导入导出
*/
@Controller
public class DisTemplateExImportController {
	
	@Autowired
	private DisTemplateExImportService disTemplateExImportService;	
	
	@Autowired
	private DisTemplateInfoMapper disTemplateInfoMapper;
	
	@Autowired
	private DisTemplateInfoService disTemplateInfoService;
	
	@Autowired
	private DisTemplateColumnService disTemplateColumnService;
		
	
	/**
	 * 将勾选的模板数据导出
	 * @param ids
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "exportTemplateInfo.ajax",params = {"f=*.DIS0102"})
	public EasyResult4FormSubmit exportTemplateInfo(@RequestParam("ids")String ids){
		// The whole "ids" string goes to the lookup unparsed, so its format is set by
		// getTemplateListByIds.
		List<Map<String, Object>> templateDataList = disTemplateInfoService.getTemplateListByIds(ids);
		
		return disTemplateExImportService.exportTemplateInfo(templateDataList);
	}
	
	/**
	 * 处理模板前台模板导出功能
	 * @param response
	 * @param request
	 * @param url
	 */
	@RequestMapping(value="exportTemplate.do",params = {"f=*.DIS0102"})
	public void exportTemplate(HttpServletResponse response,HttpServletRequest request,@RequestParam("url")String url){
		// The handler returns nothing and is given the response, so the service writes the
		// download itself and no view is rendered.
		disTemplateExImportService.exportTemplate(response,request,url);
	}
	
	
	/**
	 * 处理模板前台模板导入功能
	 * @param file
	 * @param params
	 * @return String 导入结果的JSON
	 */
	@ResponseBody
	@RequestMapping(value="importTemplate.do",params = {"f=*.DIS0102"})
	public String importTemplate(@RequestParam("file")MultipartFile file,@RequestParam Map<String,String> params){
		// Every request parameter is passed in the map alongside the uploaded file, and the
		// service result is turned into JSON text.
		return StringUtil.jsonFromObject(disTemplateExImportService.importTemplate(file,params));
	}
	
	/**
	 * 检查所选模板的配置信息
	 * @return String 检查结果的JSON
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@ResponseBody
	@RequestMapping(value="checkTemplateInfo.ajax",params = {"f=*.DIS0102"})
	public String compare(@RequestParam("ids")String ids){
		// Uses the same id lookup as exportTemplateInfo, but returns the check result as JSON
		// text.
		List<Map<String, Object>> templateDataList = disTemplateInfoService.getTemplateListByIds(ids);
		return StringUtil.jsonFromObject(disTemplateExImportService.checkTemplateInfo(templateDataList));
	}

}
