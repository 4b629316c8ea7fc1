/*
 * Builds the client-side editor model for a template column by item type. A shared map links item
 * types to factory instances: combo and treepicker are registered at class load, and any other
 * type is loaded by reflection on first use and then cached. getColumnModel and getFieldModel
 * route through getEditorModel to the subclass's getModel, which can start from getBaseModel for
 * common attributes such as value, validation, read-only state, hiding and length limits. In form
 * mode, setValue fills the value from the row, or when it is absent, from the row's initial bank
 * id and data date or from InitValueTool.
 */
package jes.dis.v.comp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jes.dis.tools.InitValueTool;
import jes.dis.v.comp.editor.ComboFactory;
import jes.dis.v.comp.editor.TreepickerFactory;
import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.s.dis.DisCommonService;
import jes.pub.runtime.JesConfig;
import jes.subsystem.s.DictionaryService;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * 编辑组件factory抽象类
 *
 */
public abstract class EditorFactory
{
	private static final Logger logger = Logger.getLogger(EditorFactory.class);
    private static DisCommonService disCommonService;
    /**
     * getColumnModel calls this with isGrid true and no row; getFieldModel calls it with isGrid
     * false and the row.
     */
    abstract public Map<String,Object> getModel(DisTemplateColumn col, Map<String, Object> dataMap, boolean isGrid);
    /** item_type 与 Factory 对应*/
    private static Map<String, EditorFactory> editorfactory = Collections.synchronizedMap(new HashMap<String, EditorFactory>());

    static
    {
        editorfactory.put("combo", new ComboFactory());
        editorfactory.put("treepicker", new TreepickerFactory());
    }
    
    /**
     * 取得当前列的model(for grid)
     * @param disTemplateColumn
     * @return
     */
    public static Map<String, Object> getColumnModel(DisTemplateColumn disTemplateColumn) {
    	return getEditorModel(disTemplateColumn, null, true);
    }
    
    /**
     * 取得当前列的model(for form)
     * @param disTemplateColumn
     * @param dataMap 封装数据
     * @return
     */
    public static Map<String, Object> getFieldModel(DisTemplateColumn disTemplateColumn, Map<String,Object> dataMap) {
    	return getEditorModel(disTemplateColumn, dataMap, false);
    }
    
    /**
     * 取得当前列的model统一调用
     * @param disTemplateColumn
     * @param dataMap 封装数据
     * @param isGrid 是否为grid
     * @return
     */
    private static Map<String, Object> getEditorModel(DisTemplateColumn disTemplateColumn, Map<String,Object> dataMap, boolean isGrid){
    	// An unregistered type is resolved to a class in jes.dis.v.comp.editor named after the
    	// StringUtil.capitalize form of the type plus Factory, and the instance is cached. If the
    	// class cannot be loaded or instantiated, the error is logged and null is returned.
    	EditorFactory ed = editorfactory.get(disTemplateColumn.getItemType());
        if (ed == null)
        {
        	try
        	{
        		ed = (EditorFactory) Class.forName("jes.dis.v.comp.editor." + StringUtil.capitalize(disTemplateColumn.getItemType()) + "Factory").newInstance();
        		editorfactory.put(disTemplateColumn.getItemType(), ed);
        	}
        	catch (Exception e)
        	{	logger.error("getEditorModel(DisTemplateInfoAndColumn) - disTemplateColumn.getItemType()=" + disTemplateColumn.getItemType() + "", e);
        	}
        }
        
        if (ed != null)
        {
            return ed.getModel(disTemplateColumn, dataMap, isGrid);
        }
        else
        {
        	return null;
        }
    }
    
    /**
     * 取得组件的基础model（包含指定类型默认渲染器修改包装）
     * @param col 列信息
     * @param dataMap 数据
     * @param isGrid 是否为grid
     * @return
     */
    public Map<String, Object> getBaseModel(DisTemplateColumn col, Map<String, Object> dataMap, boolean isGrid)
    {
        Map<String, Object> model = new HashMap<String, Object>();
        String columnId = col.getColumnId();
        if (isGrid)
        {
            // Grid models get a value only when a row is supplied; getColumnModel passes none, so
            // its models carry no value key. Text values have single quotes backslash-escaped (O'K
            // becomes O\'K), value types N and D are kept as they are, and a null becomes "".
            if (dataMap != null)
            {
                Object value = dataMap.get(columnId);
                
                if (value != null)
                {
                	if (!"N".equals(col.getValueType()) && !"D".equals(col.getValueType()))
                	{
	                    int j = ((String)value).indexOf("'");
	                    if (0 <= j)
	                    {
	                        model.put("value", ((String)value).replaceAll("'", "\\\\'"));
	                    }
	                    else
	                    {
	                    	model.put("value", value);
	                    }
                	}
                	else
                	{
                		model.put("value", value);
                	}
                }
                else
                {
                    model.put("value", "");
                }
            }
        }
        else
        {
            model.put("columnName", col.getDisplayName());
            setValue(col, dataMap, model);
        }

        model.put("templateId", col.getTemplateId());
        model.put("columnId", columnId);
        model.put("ssId", col.getSsId());
        // The row-level data date and bank id come from the DIS_DATA_DATE and DIS_BANK_ID columns.
        if(null != dataMap)
        {
	        model.put("dataDate", dataMap.get("DIS_DATA_DATE"));
	        model.put("bankId", dataMap.get("DIS_BANK_ID"));
        }
        
        if (!col.nullable() ) 
        {
        	model.put("allowBlank", false);
        }

        if (!StringUtil.isEmpty(col.getMaxLength()))
        {
        	model.put("maxLength", col.getMaxLength());
        }
        
        if (!StringUtil.isEmpty(col.getMinLength()))
        {
        	model.put("minLength", col.getMinLength());
        }

        // A non-editable column is read-only, unless it is a business-key column (getBusinessKey
        // "Y") whose value is still blank.
        if (!col.editable())
        {
        	if(!"Y".equals(col.getBusinessKey()) || StringUtil.isNotBlank(StringUtil.convertToStr(model.get("value"))))
        	    model.put("readOnly", true);
        }
        
        //公共字段隐藏控制
        String commonHideType = JesConfig.getConfigValue(col.getSsId() +".COMMON_FIELD_HIDE", "");
        // Only columns whose id starts with DIS can be hidden, by substring match on the config
        // value <ssId>.COMMON_FIELD_HIDE. With "DIS_BANK_ID,DIS_DATA_DATE", the column DIS_BANK_ID
        // is hidden, and so would be a column named DIS_BANK.
        if ((col.getColumnId()).startsWith("DIS") && StringUtil.isNotBlank(commonHideType) && commonHideType.contains(col.getColumnId())) {
        	model.put("hidden", true);
        }

        //校验规则
        String validationType = col.getVerifyType();
        if (!StringUtil.isBlank(validationType))
        {
        	Map validationMap = DictionaryService.getInstance().getDictMapFromCache("DIS_VALIDATION");
        	
            // An unknown validation type adds nothing. A known one adds the dictionary entry's
            // "v2" as regex and its "value" plus ",格式不正确" as the message.
            if (validationMap.containsKey(validationType))
            {
            	Map validationInfo = (Map) validationMap.get(validationType);
            	
            	model.put("regex", validationInfo.get("v2"));
            	model.put("regexText", (String) validationInfo.get("value") + ",格式不正确");
            }
        }
        
        // bytelength comes from the config key JES_BYTE_CODE and is 2 when that key is unset.
        model.put("bytelength", JesConfig.getConfigValue("JES_BYTE_CODE", 2L));
        
        return model;
    }
    
    private void setValue(DisTemplateColumn col, Map<String, Object> dataMap, Map<String, Object> model)
    {
    	if (null != dataMap)
        {
            // A null row leaves the model without a value. A missing column value is taken from
            // initBnakId for bank columns, from initDataDate for data-date columns, and otherwise
            // from the column's initial value. That initial value is evaluated by InitValueTool
            // with the item-type arguments as format, and a non-blank getV2() is passed as the
            // left/right affix spec. A column with neither a value nor an initial value gets no
            // value key.
            Object value = dataMap.get(col.getColumnId());
            
            if (null == value)
            {
                if (col.bankColumn())
                {
                    model.put("value", dataMap.get(InitValueTool.INIT_BANK_ID));
                }
                else if (col.dataDateColumn())
                {
                    model.put("value", dataMap.get(InitValueTool.INIT_DATA_DATE));
                }
                else
                {
                    if (!StringUtil.isBlank(col.getInitValue()))
                    {
                        InitValueTool initValueTool = new InitValueTool((String)dataMap.get(InitValueTool.INIT_BANK_ID), (String)dataMap.get(InitValueTool.INIT_DATA_DATE), col.getItemTypeArguments(), col, dataMap);
                        if(StringUtil.isBlank(col.getV2()))
                            model.put("value", initValueTool.getInitValue(col.getInitValue()));
                        else
                            model.put("value", initValueTool.getInitValue(col.getInitValue(), col.getV2()));
                    }
                }
            }
            else
            {
                try
                {
                	// Present values follow the grid rule: single quotes are backslash-escaped
                	// except for value types N and D. A cast or any other failure sets the value
                	// to "0" and logs the column id.
                	if (!"N".equals(col.getValueType()) && !"D".equals(col.getValueType()))
                	{
	                    int j = StringUtil.convertToStr(value).indexOf("'");
	                    if (0 <= j)
	                    {
	                        model.put("value", ((String)value).replaceAll("'", "\\\\'"));
	                    }
	                    else
	                    {
	                    	model.put("value", value);
	                    }
                	}
                	else
                	{
                		model.put("value", value);
                	}
                }
                catch(ClassCastException e)
                {
                    model.put("value", "0");
                    logger.error("数据类型转换错误" + " - col=" + col.getColumnId() + "", e);
                }
                catch(Exception e)
                {
                    model.put("value", "0");
                    logger.error("setValue(DisTemplateColumn col, Map<String, Object> dataMap, Map<String, Object> model) - col=" + col.getColumnId() + "", e);
                }
            }
        }
    }

    /**
     * The field is static, so one DisCommonService is shared by every factory subclass.
     */
    public static DisCommonService getDisCommonService()
    {
        return disCommonService;
    }

    public static void setDisCommonService(DisCommonService disCommonService)
    {
        EditorFactory.disCommonService = disCommonService;
    }
}
