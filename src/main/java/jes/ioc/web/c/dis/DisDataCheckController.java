/*
 * Renders the data-check page by merging /vm/dis/dataCheck.js with the model itself and returning
 * the merged script under "content".
 */
package jes.ioc.web.c.dis;

import jes.utils.TextTemplateUtil;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 数据校验
 */
@Controller
public class DisDataCheckController {

	@RequestMapping(value = "dataCheck.do", params = { "f=*.DIS0202" })
	public String gotoPage(ModelMap map) {
		map.put("", "");
		map.put("content", TextTemplateUtil.mergingByClassPath("/vm/dis/dataCheck.js", map));

		return "nojspDownload";
	}
}
