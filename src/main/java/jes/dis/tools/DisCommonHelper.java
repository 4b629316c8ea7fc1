/*
 * Builds the key strings and SQL fragments that identify template records: buildPk joins
 * business-key values from a data row, and buildPkSqlFiled and buildPkSqlWhere produce the
 * matching column expression and WHERE condition. buildSublistKey, buildSublistKeySqlFiled and
 * getKeys do the same for child-list rows, either from a ${...} expression or from one column.
 * buildTargetFilter expands a template's target filter with parameter values and drops AND-clauses
 * whose variables are unset. The SQL builders read the database type from JdbcSupportDAO and
 * choose MySQL concat(...) or the || operator. getUserId supplies the login user and falls back to
 * SYSTEM.
 */
package jes.dis.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.ioc.entity.dis.DisTemplateColumn;
import jes.ioc.entity.dis.DisTemplateInfo;
import jes.ioc.s.vine.ActionService;
import jes.pub.runtime.DBType;
import jes.pub.runtime.LoginManager;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.ListUtil;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;

/**
 * DIS公共类
 *
 */
public class DisCommonHelper {
    private static final Logger logger = Logger.getLogger(DisCommonHelper.class);
    private static ActionService actionService;

    /**
     * 根据模板信息和数据封装实例主键
     * @param info 模板信息
     * @param data 数据
     * @return 主键
     */
    public static String buildPk(DisTemplateInfo info, Map<String, Object> data) {
        //定义返回结果
        StringBuffer buffer = new StringBuffer();
        //若有数据，则进行处理
        if(!StringUtil.isEmpty(data)) {
            //获取业务主键，循环作为拼接主键条件
            for(String key : info.getBusinessKeys()) {
                //获取主键对应的值
                Object obj = data.get(key);
                // Any missing business-key value makes the whole key empty rather than partial.
                // For example, keys [ID, DT] with data {ID=7} give "", while {ID=7, DT=X1} give
                // "7,X1". Keys are looked up with their configured case.
                if(obj == null) {
                    return "";
                }
                if(buffer.length() > 0) {
                    buffer.append(",");
                }

                buffer.append(obj);
            }
        }

        return buffer.toString();
    }

    /**
     * 组装SQL用的主键字段
     * @param info 模板信息
     * @param tableAlias 表别名
     * @return SQL用的主键字段
     */
    public static String buildPkSqlFiled(DisTemplateInfo info, String tableAlias) {
        // Columns are joined with the same comma separator that buildPk uses. With keys [ID, DT]
        // and alias t, MySQL gives concat(t.ID, ',', t.DT) and other databases give t.ID || ',' ||
        // t.DT. Column names are upper-cased, and the alias prefix is left out when the alias is
        // empty.
        boolean mysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
        StringBuffer pk = new StringBuffer();
        for(String key : info.getBusinessKeys()) {
            if(pk.length() > 0) {
                if(mysql) {
                    pk.append(", ',', ");
                } else {
                    pk.append(" || ',' || ");
                }
            }

            if(StringUtil.isNotEmpty(tableAlias)) {
                pk.append(tableAlias).append(".");
            }

            pk.append(key.toUpperCase());
        }

        // The wrapper is added last so all separators stay inside one concat call; a single key
        // still yields concat(t.ID).
        if(mysql) {
            pk.insert(0, "concat(").append(")");
        }

        return pk.toString();
    }

    /**
     * 组装SQL用的主键条件
     * @param info 模板信息
     * @param data 数据
     * @param tableAlias 表别名
     * @return SQL用的主键条件
     */
    public static String buildPkSqlWhere(DisTemplateInfo info, Map<String, Object> data, String tableAlias) {
        // Expects a non-null data map. Keys with empty values are skipped, so keys [ID, DT] with
        // alias t and data {ID=7, DT=O'K} give " t.ID = '7' and t.DT = 'O''K' ". If every value is
        // empty, the result is "" and no condition is produced.
        List<String> pks = info.getBusinessKeys();
        StringBuffer pk = new StringBuffer();
        for(String key : pks) {
            Object pkValue = data.get(key);
            if(StringUtil.isEmpty(pkValue)){//如果值为空，不加此条件
                continue;
            }
            
            if(pk.length() > 0) {
                pk.append("and");
            }
            pk.append(" ");

            if(StringUtil.isNotEmpty(tableAlias)) {
                pk.append(tableAlias).append(".");
            }

            pk.append(key.toUpperCase()).append(" = '").append(escapeSqlLiteral(pkValue)).append("' ");
        }

        return pk.toString();
    }

    /**
     * 转义SQL字符串常量中的特殊字符
     * @param value 值
     * @return 转义后的字符
     */
    private static String escapeSqlLiteral(Object value) {
        // Single quotes are doubled, so O'K becomes O''K and the value stays inside the quoted
        // literal.
        String text = String.valueOf(value);
        return text.replace("'", "''");
    }

    /**
     * 构造子表记录唯一主键
     * @param col 列信息
     * @param data 数据map
     * @return 主键字符
     */
    public static String buildSublistKey(DisTemplateColumn col, Map<String, Object> data) {
        // Returns "" when data is empty, when the column has no value, or when the expanded
        // getV3() expression consists only of underscores.
        String sublistKey = "";
        if(!StringUtil.isEmpty(data)){
            String expression = col.getV3();//列的联合主键公式
            if(StringUtil.isNotEmpty(expression)) {
                sublistKey =  StringUtil.makeTruthString(expression, data);//组装联合主键

                // An expansion made only of underscores, such as "_" or "__", is treated as no
                // key.
                if(sublistKey.replaceAll("_", "").length() == 0) {
                    sublistKey = "";
                }
            } else {
                String columnId = col.getColumnId();
                String valueType = col.getValueType();

                Object value = data.get(columnId);
                if(!StringUtil.isEmpty(value)) {
                    // Value types N and D are used verbatim. Other values get each single quote
                    // backslash-escaped, so O'K becomes O\'K, the same form EditorFactory puts
                    // into grid values.
                    if("N".equals(valueType) || "D".equals(valueType)) {
                        sublistKey = value.toString();
                    } else {
                        sublistKey = value.toString();
                        if(sublistKey.indexOf("'") >= 0) {
                            sublistKey = sublistKey.replaceAll("'", "\\\\'");
                        }
                    }
                }
            }
        }

        return sublistKey;
    }

    /**
     * 构造目标表变量并去掉以空值赋值的变量
     * @param info 模板信息
     * @param filterMap 参数map
     * @return 目标表过滤条件
     */
    public static String buildTargetFilter(DisTemplateInfo info, Map<String, ?> filterMap) {
        return buildTargetFilter(info, filterMap, true);
    }

    /**
     * 构造目标表变量并去掉以空值赋值的变量
     * @param info 模板信息
     * @param filterMap 参数map
     * @param isRemoveEmptyValue 是否去除空值条件
     * @return 目标表过滤条件
     */
    public static String buildTargetFilter(DisTemplateInfo info, Map filterMap, boolean isRemoveEmptyValue) {
        // Returns "" when the template has no target filter. A missing parameter map is replaced
        // by an empty one, so when empty values are removed every clause with a variable is
        // dropped.
        StringBuffer targetFilterBuffer = new StringBuffer();
        String targetFilter = info.getTargetFilter();
        if(StringUtil.isNotEmpty(targetFilter)) {
            //若无参数map，则new一个
            if(StringUtil.isEmpty(filterMap)) {
                filterMap = new HashMap<String, String>();
            }

            if (isRemoveEmptyValue) {
                //通过and切割条件
                String[] filters = targetFilter.split("(?i)\\bAND\\b");
                for(String filter : filters) {//循环处理条件
                    filter = filter.trim();
                    //查找出此条件中的变量
                    Set<String> variables = StringUtil.getVars(filter);
                    if(!StringUtil.isEmpty(variables)) {
                        boolean notNull = true;
                        for(String var : variables) {
                            Object obj = filterMap.get(var);
                            // A value of "_empty_" counts as unset, just like a null or empty
                            // value. One unset variable drops the whole clause.
                            if(StringUtil.isEmpty(obj) || "_empty_".equals(obj)) {//若参数map没有对此变量赋值则只过滤条件，并不生成新条件
                                notNull = false;
                                break;
                            }
                        }
                        
                        if(!notNull) {
                            continue;
                        } else {
                            if(targetFilterBuffer.length() > 0) {
                                targetFilterBuffer.append(" and ");
                            }
                            targetFilterBuffer.append(StringUtil.makeTruthString(filter, filterMap));
                        }
                    } else {
                        if(targetFilterBuffer.length() > 0) {
                            targetFilterBuffer.append(" and ");
                        }

                        targetFilterBuffer.append(filter);
                    }
                }
            } else {
                // Without removal, the whole filter is expanded in one call whatever values are
                // missing.
                targetFilterBuffer.append(StringUtil.makeTruthString(targetFilter, filterMap));
            }
        }

        return targetFilterBuffer.toString();
    }

    /**
     * 获取当前登录用户ID
     * @return userId
     */
    public static String getUserId() {
        String loginUserId = LoginManager.getLogin().getUserId();
        if(StringUtil.isEmpty(loginUserId)) {//用户ID为空时取值系统用户
            loginUserId = "SYSTEM";
        }

        return loginUserId;
    }

    /**
     * 组装SQL用的子表主键字段
     * @param col 子表列信息
     * @param tableAlias 表别名
     * @return SQL用的子表主键字段
     */
    public static String buildSublistKeySqlFiled(DisTemplateColumn col, String tableAlias) {
        // Uses the same source as buildSublistKey: the variable names inside getV3()'s expression,
        // or else the column id alone. With expression "${ORG}_${NO}" and alias t, MySQL yields
        // concat(t.ORG, '_', t.NO) and others yield t.ORG || '_' || t.NO. Unlike buildPkSqlFiled,
        // names are not upper-cased here.
        List<String> pks = null;
        String expression = col.getV3();//列的联合主键公式
        if(StringUtil.isNotEmpty(expression)) {
            pks =  getKeys(expression);//组装联合主键
        } else {
            String columnId = col.getColumnId();
            pks = ListUtil.makeList(new String[]{columnId});
        }

        boolean mysql = DBType.mysql.equals(JdbcSupportDAO.getDbType());
        StringBuffer pk = new StringBuffer();
        for(String key : pks) {
            if(pk.length() > 0) {
                if(mysql) {
                    pk.append(", '_', ");
                } else {
                    pk.append(" || '_' || ");
                }
            }

            if(StringUtil.isNotEmpty(tableAlias)) {
                pk.append(tableAlias).append(".");
            }

            pk.append(key);
        }

        if(mysql) {
            pk.insert(0, "concat(").append(")");
        }

        return pk.toString();
    }

    /**
     * 获取文本中${...}形式的变量名列表
     *
     * @param text 待匹配文本
     * @return 变量名列表，文本为空时返回空列表
     */
	public static Pattern pMakeTruthString = Pattern.compile("\\$\\{([\\u4e00-\\u9fa5\\w\\.#]+)\\}");
    /**
     * Returns names in order of appearance, duplicates included. Names may contain CJK ideographs,
     * word characters, dots and #; for example, "${A}_${b.c}_${A}" gives [A, b.c, A].
     */
    public static List<String> getKeys(String text) {
        List<String> v = new ArrayList<String>();
        //空数据返回空集合
        if(StringUtil.isEmpty(text)) {
            return v;
        }
    	Matcher m = pMakeTruthString.matcher(text);
        while(m.find()) {
            v.add(m.group(1));
        }
        return v;
    }
}
