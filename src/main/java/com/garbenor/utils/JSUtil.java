/*
 * Prepares JavaScript URL strings for a web page. Two fixed scripts bind the click of the
 * gocomsearch element to window.orglistener.openOrg, and the helper methods fill in placeholders,
 * apply regex replacements and join lists.
 */
package com.garbenor.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * js transform utility class
 * 
 */
public class JSUtil {
	private final static String LOG_TAG = "gocomjs";
	/**
	 * Makes gocomnextspr editable, writes the #data# placeholder into its value, binds the search
	 * click and then alerts the value; addOrgUser fills in #data#.
	 */
	public static String jsUsersByClick = "javascript:"
			+ "(function(){document.getElementById("
			+ "\"gocomnextspr\").removeAttribute(\"readonly\"); "
			+ "document.getElementById(\"gocomnextspr\").setAttribute(\"value\",\"#data#\"); "
			+ "document.getElementById(\"gocomsearch\").onclick=function(){window.orglistener.openOrg(this)}; "
			+ " var id = document.getElementById(\"gocomnextspr\").value; alert(id);})()";

	public static String jsListenerOrgSearch = "javascript:"
			+ "(function(){document.getElementById(\"gocomsearch\").onclick=\"\"; "
			+ " document.getElementById(\"gocomsearch\").onclick=function(){window.orglistener.openOrg(this)}; "
			+ "var id = document.getElementById(\"gocomnextspr\").value; alert(id);})()";

	/**
	 * 对js字符串进行处理 一、将map中的key对应的值用value替换（支持正则表达式） 二、实现的ＯＡ界面中的搜索框点击监听
	 * 
	 * @param matcherJSStr
	 * @param repMap
	 */
	public static final String addOASearchClickListner(String matcherJSStr,
			Map<String, String> repMap) {
		// Returns null when repMap is null or empty. Otherwise each key is applied as a regex to
		// the running result in keySet order, so later keys see earlier replacements. Values are
		// raw replacement strings in which $1 refers to a captured group.
		String strNoBlank = null;
		if (repMap != null && repMap.size() > 0) {
			strNoBlank = matcherJSStr;
			for (String key : repMap.keySet()) {
				Pattern p = Pattern.compile(key);
				Matcher m = p.matcher(strNoBlank);
				strNoBlank = m.replaceAll(repMap.get(key));
			}
		}
		return strNoBlank;
	}

	/**
	 * 替换字符串中#data#
	 * @param data
	 */
	public static String addOrgUser(String data)
	{
		String dataRes = "";
		Pattern p = Pattern.compile("#data#");
		Matcher m = p.matcher(jsUsersByClick);
		// data is inserted as literal text, including any '$' or '\'.
		dataRes = m.replaceAll(Matcher.quoteReplacement(data));
		return dataRes;
	}
	
	public static String listToString(List<?> list, char separator) { 
	    StringBuilder sb = new StringBuilder(); 
	    for (int i = 0; i < list.size(); i++) { 
	        sb.append(list.get(i)).append(separator); 
	    } 
	    // nothing appended, so there is no trailing separator to drop
	    if (sb.length() == 0) {
	        return "";
	    }
	    // Drops the single trailing separator: the list [a, b] with ',' builds "a,b," and returns
	    // "a,b".
	    return sb.toString().substring(0, sb.toString().length() - 1); 
	}
}
