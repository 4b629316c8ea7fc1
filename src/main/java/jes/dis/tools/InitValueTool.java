/*
 * Turns an initial-value keyword into a string for a form field. getInitValue matches the keyword
 * against fixed names backed by the constructor's bank id, data date and format, the logged-in
 * user, date helpers, a database sequence, a per-column script query or a field of the current
 * row. Any other keyword is looked up in the DIS_INITVALUE dictionary, and the two-argument form
 * then adds left and right affixes. format serves both as the "Ymd" date-style switch and as the
 * sequence name. The customSql and parent: keywords need the five-argument constructor, which
 * supplies the column and the row.
 */
package jes.dis.tools;

import java.util.Map;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.pub.entity.Inst;
import jes.pub.runtime.DBType;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.JesScriptService;
import jes.utils.DateUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * 计算初始值工具类
 *
 */
public class InitValueTool
{
    private static final Logger logger = Logger.getLogger(InitValueTool.class);
    /** 标题数据的银行ID */
    public static String INIT_BANK_ID = "initBnakId";

    /** 标题数据的日期*/
    public static String INIT_DATA_DATE = "initDataDate";

    /** 子表关联key*/
    public static String SUBLISTKEY = "sublistKey";

    /** 所属银行*/
    private String bankId;
    
    /** 所属数据日期*/
    private String dataDate;
    /** 字段格式*/
    private String format;
    /** 列信息*/
    private DisTemplateColumn col;
    /** 当前行数据*/
    private Map<String, Object> dataMap;
    
    /**
     * 构造函数
     * @param bankId
     * @param dataDate
     * @param format
     */
    public InitValueTool(String bankId, String dataDate, String format)
    {
        this.bankId = bankId;
        this.dataDate = dataDate;
        this.format = format;
    }
    
    /**
     * 构造函数（自定义函数查询SQL需要）
     * @param bankId
     * @param dataDate
     * @param format
     * @param col 列信息
     * @param dataMap 当前行数据
     */
    public InitValueTool(String bankId, String dataDate, String format, DisTemplateColumn col, Map<String, Object> dataMap)
    {
        this.bankId = bankId;
        this.dataDate = dataDate;
        this.format = format;
        this.col = col;
        this.dataMap = dataMap;
    }
    
    /**
     * 获取初始化值
     * @param key
     * @return
     */
    public String getInitValue(String key)
    {
        // Unmatched sequence settings leave this default of ""; each other branch overwrites it.
        String returnKey = "";
        if("bankId".equals(key))
        {
            returnKey = bankId;
        }
        else if("dataDate".equals(key))
        {
            // With format "Ymd", hyphens are removed, so a date written YYYY-MM-DD becomes
            // YYYYMMDD; any other format returns the date as given.
            if("Ymd".equals(format))
                returnKey = dataDate.replaceAll("-", "");
            else
                returnKey = dataDate;
        }
        else if("userId".equals(key))
        {
            returnKey = LoginManager.getLogin().getUserId();
        }
        else if("userName".equals(key))
        {
            returnKey = LoginManager.getLogin().getUser().getUserName();
        }
        else if("userTel".equals(key))
        {
            returnKey = LoginManager.getLogin().getUser().getTel();
        }
        else if("userMobile".equals(key))
        {
            returnKey = LoginManager.getLogin().getUser().getMobile();
        }
        else if("bankName".equals(key))
        {
        	// Looks up the logged-in user's institution in the cached bank map, which is loaded
        	// through getInstMapper, and returns its name.
        	Map instMap = Login.getCachedBank(getInstMapper());
        	Inst inst = (Inst) instMap.get(LoginManager.getLogin().getInstId());
        	returnKey = inst.getInstName();
        }
        else if ("today".equals(key)) {
        	returnKey = DateUtil.getToday();
        }
        else if ("yesterday".equals(key)) {
        	if("Ymd".equals(format))
        		returnKey = DateUtil.getOffsetDay8(1);
        	else
        		returnKey = DateUtil.getOffsetDay(1);
        }
        else if ("nowTime".equals(key)) {
        	returnKey = DateUtil.getNowTime();
        }
        else if ("uuId".equals(key)) {
        	returnKey = StringUtil.getUUID();
        }
        else if ("sequence".equals(key)) {
        	returnKey = "";
        	String sql = null;
        	
			// Here format holds the sequence name. Oracle and SQL Server read the next value from
			// jes_dual; on other database types sql stays null and the result stays "".
			if(DBType.oracle.equals(JdbcSupportDAO.getDbType())){
				sql = "select "+format+".nextval from jes_dual";
			}else if(DBType.sqlserver.equals(JdbcSupportDAO.getDbType())){
				sql = "select NEXT VALUE FOR "+format+" from jes_dual";
			}
        	if(StringUtil.isNotBlank(sql))
        		returnKey = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class);
        }else if ("customSql".equals(key)) {//自定义SQL
        	// The query text is the jes_script entry named templateId_columnId with types DIS and
        	// INIT_DEFINE, expanded against the current row. A missing script or a failing query
        	// is logged and yields null instead of "", and this branch returns at once.
        	String scriptContent = JesScriptService.getInstance().getScriptContent(col.getTemplateId()
					+ "_" + col.getColumnId(), "DIS", "INIT_DEFINE");
        	returnKey = null;
        	if(StringUtil.isNotBlank(scriptContent)){
        		String sql = StringUtil.makeTruthString(scriptContent, dataMap);
        		try {
					returnKey = JdbcSupportDAO.getJdbcTemplate().queryForObject(sql, String.class);
				} catch (DataAccessException e) {
					logger.error("初始值-自定义sql，不能查出数据，固无法供初始值。SQL："+sql, e);
				}
        	}else{
        		logger.error("模板初始值自定义SQL在表jes_script没有配置");
        	}
        	return returnKey;
        }else if (StringUtil.isNotBlank(key) && key.startsWith("parent:") && null != dataMap) {//处理特殊类型的关联上级字段的数值
        	// For "parent:ORG_ID", the row's ORG_ID value is returned as text. "parent:" alone
        	// splits into one part and returns the key unchanged.
        	String[] kv = key.split(":");
        	if(kv.length > 1)
        		returnKey = StringUtil.convertToStr(dataMap.get(kv[1]));
        	else
        		returnKey = key;
        }else
        {
            // Unknown keywords fall back to the "key" field of the DIS_INITVALUE dictionary entry.
            // When no entry exists, the keyword itself is returned, so literal defaults pass
            // through.
            Map dictMap = DictionaryService.getInstance().getDictMapFromCache("DIS_INITVALUE");
            Map map = (Map) dictMap.get(key);
            if(null != map)
            {
                returnKey = (String) map.get("key");
            }
            else
            {
                returnKey = key;
            }
        }
        
        return returnKey;
    }
    
    /**
     * 获取初始化值,方法重载
     * @param key 规则如：getInitValue("bankId","left:01,right:_END")
     * @param spec
     * @return
     */
    public String getInitValue(String key ,String spec){
    	// Affixes are applied in spec order: with bankId "B9", spec "left:01,right:_END" gives
    	// "01B9_END". Entries without a colon or with another prefix are ignored.
    	String initKey = getInitValue(key);
    	String[] param = spec.split(",");
    	for(String str : param){
    		if(str.contains(":")){
    			if("left".equalsIgnoreCase(str.split(":")[0])){
    				initKey = str.split(":")[1] +initKey;
    			}else if ("right".equalsIgnoreCase(str.split(":")[0])){
    				initKey = initKey + str.split(":")[1];
    			}
    		}
    	}
    	return initKey;
    }
    
    public InstMapper getInstMapper(){
		// Resolves only inside a running Spring web application, where ContextLoader holds the
		// root context.
		WebApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
		return ctx.getBean(InstMapper.class);
	}
}
