/*
 * Serves relationships between report templates with display-ready names. getDatas loads every
 * relationship and uses the template lookup to fill in both template names. It also replaces each
 * relevance field id with that column's name. getDeptIdByName returns the id of the template found
 * by the given value.
 */
package jes.ioc.s.dis;

import java.util.List;

import jes.ioc.dao.dna.DnaReportRelationshipMapper;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.entity.dna.DnaReportRelationship;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 表关系服务
 * 
 * 

 */
@Service
public class DisReportTableRelationshipService{

	@Autowired
	private DnaReportRelationshipMapper reportRelationshipMapper;
	@Autowired
	private DisCommonService disCommonService;
	@Autowired
	private DisTemplateInfoService disTemplateInfoService;
	public List<DnaReportRelationship> getDatas() {
		List<DnaReportRelationship> datas=reportRelationshipMapper.getAllTableRela();
		for (DnaReportRelationship bc : datas) {
			String templateId=bc.getTemplateId1();
			bc.setTemplateId1(templateId);
			// The looked-up templates are used without a null check, so each relationship must
			// reference templates the lookup can find.
			DisTemplateInfo info=disCommonService.getTemplate(templateId);
			bc.setTemplateName1(info.getTemplateName());
			String templateId2=bc.getTemplateId2();
			bc.setTemplateId2(templateId2);
			DisTemplateInfo info2=disCommonService.getTemplate(templateId2);
			bc.setTemplateName2(info2.getTemplateName());
			DisTemplateColumn column1 = info.getColumn(bc.getRelevanceField1());
			// A field id with no matching column in the template is shown as an empty string
			// rather than the raw id.
			if(column1!=null){
				bc.setRelevanceField1(column1.getColumnName());
			}else{
				bc.setRelevanceField1("");
			}
			DisTemplateColumn column2 = info2.getColumn(bc.getRelevanceField2());
			if(column2!=null){
				bc.setRelevanceField2(column2.getColumnName());
			}else{
				bc.setRelevanceField2("");
			}
			
		}
		return datas;

	}

	public String getDeptIdByName(String name){
		DisTemplateInfo info=disCommonService.getTemplate(name);
		return info.getTemplateId();
	}
}
