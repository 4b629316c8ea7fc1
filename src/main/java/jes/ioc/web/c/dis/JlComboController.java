/*
 * Two dictionary-backed endpoints for drop-downs, both reading jes_dictionary through the shared
 * JdbcTemplate. getJlcomboStore builds an option list for a dictionary type: base entries with V1
 * null, followed by entries chosen by the typed value. getjldata reads one entry's V1 as a
 * comma-separated list and splits it into two lists by a trailing asterisk.
 */
package jes.ioc.web.c.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class JlComboController {
	private static final Logger logger = Logger.getLogger(JlComboController.class);
	/**
	 * 下拉框动态加载
	 * */
	@ResponseBody
	@RequestMapping(value="getJlcomboStore.ajax")
	public Map<String, Object> getJlcomboStore(
			@RequestParam("val") String val ,
			@RequestParam("dictkey") String dictkey ){
		
		
		Map<String, Object> map=new HashMap<String,Object>();
		String sql="select DICT_KEY,DICT_VALUE,V2 from jes_dictionary where DICT_TYPE=? and V1 is null";
		// Base rows with V1 null are always returned first. This query runs outside the try, so a
		// failure here propagates instead of being logged.
		List<Map<String, Object>> list = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, dictkey);
		List<Map<String, Object>> list1=null;
		try {
			// An empty val appends rows marked '#N' without V2. Otherwise it appends rows whose V1
			// contains val, plus rows marked '#A'.
			if(StringUtil.isEmpty(val)){
				sql="select DICT_KEY,DICT_VALUE from jes_dictionary where DICT_TYPE=? and V1='#N'";
				list1 = JdbcSupportDAO.getJdbcTemplate().queryForList(sql,dictkey);
			}else{
				sql="select DICT_KEY,DICT_VALUE,V2 from jes_dictionary where DICT_TYPE=? and( V1 like ? or V1='#A')";
				list1 = JdbcSupportDAO.getJdbcTemplate().queryForList(sql,dictkey,"%"+val+"%");
			}
			// If the second query fails, the response still carries the base rows.
			list.addAll(list1);
		} catch (Exception e) {
			logger.error("字典查询失败",e);
		}
		map.put("datas", list);
		return map; 
	}
	
	/**
	 * 动态加载下拉框
	 * */
	@RequestMapping(value="getDisjlData.ajax",params="f=DIS.C01")
	@ResponseBody
	public  Map<String,Object> getjldata(@RequestParam("dictkey") String dictkey,@RequestParam("dictType") String dictType){
		
		String sql="select V1  from jes_dictionary where dict_type=? and dict_key=?";
		List<String> values = JdbcSupportDAO.getJdbcTemplate().queryForList(sql, String.class, dictType, dictkey);
		// Only the first row's V1 is used. No row, or an empty V1, yields isChange "NO" and no
		// lists.
		String value = values.isEmpty() ? null : values.get(0);
		Map<String, Object> map=new HashMap<String,Object>();
		List<String> btdate = new ArrayList<String>();//不跳日
		List<String> fbtdate = new ArrayList<String>();//跳日期
		if(StringUtil.isEmpty(value)){
			map.put("isChange", "NO");
		}else{
			// 2017-03-31,2017-04-01,2017-05-01*
			String[] list =value.split(",");
			for (int i = 0; i < list.length; i++) {
				// For a value "X,Y*", "Y*" is split on the asterisk and "Y" goes to btdate, while
				// "X" goes to fbtdate unchanged.
				if(list[i].endsWith("*")){
					String[] split = list[i].split("\\*");
					btdate.add(split[0]);
				}else{
					fbtdate.add(list[i]);
				}
			}
			map.put("btdate", btdate);
			map.put("fbtdate", fbtdate);
			map.put("isChange", "YES");
		}
		return map;
		
	}
}
