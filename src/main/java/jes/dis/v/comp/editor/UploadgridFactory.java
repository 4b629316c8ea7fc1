/*
 * Builds a multi-file upload grid model. It forwards the current operator, starts with add and
 * delete turned off, and lets v1 switch them or other flags.
 */
package jes.dis.v.comp.editor;

import java.util.Map;

import jes.dis.v.comp.EditorFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;

/**
 * 多文件上传编辑器
 * <ul>
 * <li>v1:可逐项覆盖按钮开关，如 addBtn:Y</li>
 * </ul>
 */
public class UploadgridFactory extends EditorFactory {
	private static final Logger logger = Logger.getLogger(UploadgridFactory.class);

	@Override
	public Map<String, Object> getModel(DisTemplateColumn disTemplateColumn, Map<String, Object> paramMap, boolean isGrid) {
		Map<String, Object> rs = getBaseModel(disTemplateColumn, paramMap, isGrid);
		rs.put("operator", paramMap.get("operator"));
		rs.put("addBtn",false);
		rs.put("deleteBtn",false);
        String v1 = disTemplateColumn.getV1();
		
		if(StringUtils.isNotEmpty(v1)){
			// Splits on plain commas, and each entry needs a colon. Only the trimmed value Y sets
			// true. paramMap must not be null, since operator is read from it directly.
			String[] v1Array = v1.split(",");
			for(int i=0;i<v1Array.length;i++){
				String[] pair = v1Array[i].split(":");
				if("Y".equals(pair[1].trim())){
					rs.put(pair[0], true);
				}else{
					rs.put(pair[0], false);
				}
			}
		}
		return rs;
	}
}
