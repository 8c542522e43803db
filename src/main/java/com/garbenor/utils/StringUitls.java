/*
 * Static text helpers for an Android app. They cover cutting text to a number of lines, Java
 * serialization to and from Base64 text, whole-string checks against Android's Patterns, escaping
 * ampersands and line breaks as XML entities, joining and splitting lists, keyword highlighting
 * with HTML font tags, file-extension checks, a sort that places Chinese-led strings by pinyin
 * initial, and writing a text log to external storage. Some methods depend on others: replaceStr
 * finishes with reverseSpecialString, getColorText escapes through filterSpecialKey, and
 * mixtureSort takes initials from getAlphabet. The pairs insertNewLineSign/getbackNewLineSign and
 * escapeReplace/escapeReplaceReverse map the same substitutions in opposite directions.
 */
package com.garbenor.utils;

import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenor.gocom.GCApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class StringUitls {
	public static String splitString = "!+++++!";
	

	/**
	 * 
	 * 方法描述：根据传入的行数返回指定行数的string
	 */
	public static String getStringWithLines(String detailString,int lines) {
		// Trimming first means leading and trailing blank lines are not counted, and only "\r\n"
		// separates lines, so text using bare "\n" counts as one line. Text with at most `lines`
		// lines comes back trimmed but otherwise unchanged. Otherwise the first `lines` lines are
		// kept, each followed by "\r\n". For example, "a\r\nb\r\nc" with lines=2 gives
		// "a\r\nb\r\n".
		String finalString = detailString.trim();
		StringBuilder sBuilder = new StringBuilder();
		String[] detailStringsStrings = finalString.split("\r\n");
		if (detailStringsStrings.length>lines) {
			//超出指定行数
			int count=lines;
			for(int i=0;i<count;i++){
				sBuilder.append(detailStringsStrings[i]);
				sBuilder.append("\r\n");
			}
			finalString = sBuilder.toString();
		}
		return finalString;
	}
	/**
	 * 
	 * 方法描述：将Object对象里面的数据，转换成String类型
	 */
	public static String getStringFromObject(Object objSource) {
		// Java-serializes the object and Base64-encodes the bytes. With Base64.DEFAULT the output
		// is wrapped with line breaks every 76 characters. A write failure is only printed, and
		// whatever bytes the buffer holds are still encoded.
		ByteArrayOutputStream oos1 = new ByteArrayOutputStream();// 读出字节
		ObjectOutputStream oos2; // 读出对象
		try {
			oos2 = new ObjectOutputStream(oos1);
			oos2.writeObject(objSource);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String addressBookBase64 = new String(Base64.encode(oos1.toByteArray(),
				Base64.DEFAULT));
		return addressBookBase64;
	}
	/**
	 * 
	 * 方法描述：将Base64编码的string转换成对象
	 */
	public static Object getObjectFromString(String addressBooks) {
		// Reads back one object written by getStringFromObject. Stream and class-lookup failures
		// are printed and yield null, so callers must null-check before casting. Malformed Base64
		// makes Base64.decode throw IllegalArgumentException, which is not caught here.
		Object addressBooksObject = null;
		byte[] byteArray = Base64.decode(addressBooks, Base64.DEFAULT);
		ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
		try {
			ObjectInputStream obs = new ObjectInputStream(bais);
			addressBooksObject = obs.readObject();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return addressBooksObject;
	}
	/**
	 * 
	 * 方法描述：验证IP地址是否有效
	 */
	public static boolean isValidateIp(String ipString) {
		// matches() requires the entire string to fit the pattern, so surrounding spaces or extra
		// text fail. The email and domain checks below work the same way.
		Pattern pattern = Patterns.IP_ADDRESS;
		Matcher matcher = pattern.matcher(ipString);
		//finding
		return matcher.matches();
	}
	/**
	 * 
	 * 方法描述：验证邮箱是合法有效的
	 */
	public static boolean isValidateEmail(String email) {
		Pattern pattern = Patterns.EMAIL_ADDRESS;
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	/**
	 * 
	 * 方法描述：验证domain是否有效
	 */
	public static boolean isValidateDomain(String domain) {
		Pattern pattern = Patterns.DOMAIN_NAME;
		Matcher matcher = pattern.matcher(domain);
		return matcher.matches();
	}
	
	/**
	 * 
	 * 方法描述：将字符串中的&和换行符替换成xml转义字符
	 */
	public static String replaceStr(String sourceStr){
		String destinationString;
		destinationString = sourceStr;
		// Ampersands are escaped before the line breaks so the "&#10;" and "&#13;" entities
		// inserted next are not escaped again.
		if (destinationString.contains("&")) {
			destinationString = destinationString.replace("&", "&amp;");
		}
		// replaceAll takes a regex, but "\n" and "\r" have no special meaning there, so it acts as
		// a plain replacement.
		if (destinationString.contains("\n")) {
			destinationString = destinationString.replaceAll("\n", "&#10;");
		}
		if (destinationString.contains("\r")) {
			destinationString = destinationString.replaceAll("\r", "&#13;");
		}
		// Undoes the double escaping of entities that were already present, e.g. "a&lt;b\n"
		// becomes "a&amp;lt;b&#10;" and then "a&lt;b&#10;".
		destinationString = reverseSpecialString(destinationString);
		return destinationString;
	}
	/**
	 * 
	 * 方法描述：将字符串中的换行符替换成转义字符
	 */
	public static String insertNewLineSign(String sourceStr){
		// Unlike replaceStr, this leaves ampersands alone. getbackNewLineSign restores the text
		// exactly only if it held no literal "&#10;" or "&#13;" beforehand; for example "a\nb"
		// becomes "a&#10;b" and then "a\nb" again.
		String destinationString = sourceStr;
		if (destinationString.contains("\n")) {
			destinationString = destinationString.replaceAll("\n", "&#10;");
		}
		if (destinationString.contains("\r")) {
			destinationString = destinationString.replaceAll("\r", "&#13;");
		}
		return destinationString;
	}
	/**
	 * 
	 * 方法描述：将字符串中的转义字符替换成换行符
	 */
	public static String getbackNewLineSign(String sourceStr){
		String destinationString = sourceStr;
		if (destinationString.contains("&#10;")) {
			destinationString = destinationString.replaceAll("&#10;", "\n");
		}
		if (destinationString.contains("&#13;")) {
			destinationString = destinationString.replaceAll("&#13;", "\r");
		}
		return destinationString;
	}
	
	/**
	 * 
	 * 方法描述：还原被重复转义的&lt; &gt; &quot; &apos;
	 */
	public static String reverseSpecialString(String destinationString){
		// Only these four named entities are restored, so other double-escaped forms such as
		// "&amp;#10;" keep their "&amp;".
		String resultString = destinationString;
		if (resultString.contains("&amp;lt;")) {
			resultString = resultString.replace("&amp;lt;", "&lt;");
		}
		if (resultString.contains("&amp;gt;")) {
			resultString = resultString.replace("&amp;gt;", "&gt;");
		}
		if (resultString.contains("&amp;quot;")) {
			resultString = resultString.replace("&amp;quot;", "&quot;");
		}
		if (resultString.contains("&amp;apos;")) {
			resultString = resultString.replace("&amp;apos;", "&apos;");
		}
		return resultString;
	}
	
	/**
	 * 
	 * 方法描述：使用xml解析接受的字符串，还原被转译的字符串
	 */
	public static String reverseEscapeStr(String sourceStr){
		String destinationString = sourceStr;
		// Null or empty input is returned as is. Only "&amp;" is turned back into "&".
		if (!TextUtils.isEmpty(destinationString)) {
			// This does not undo replaceStr completely, because "&#10;" and "&#13;" are left as
			// entities.
			if (destinationString.contains("&amp;")) {
				destinationString = destinationString.replace("&amp;","&");
			}
		}
		return destinationString;
	}
	

	
	
	/**
	 * 判断是否包含敏感词汇
	 * @param message
	 */
	public static boolean isContainKeys(String message,List<String> keyWordsList){
		// Once a keyword matches, later iterations skip the contains test. An empty keyword
		// matches every message. A null or empty list gives false with no toast. A hit shows a
		// Toast through the application context, which needs a thread with a Looper, normally the
		// main thread.
		Boolean isCanSend = false;
		if (keyWordsList!=null&&keyWordsList.size()!= 0) {
			for (int i = 0; i < keyWordsList.size(); i++) {
				 if (!isCanSend) {
					 isCanSend =  message.contains(keyWordsList.get(i));
				}
			}
			if (isCanSend) {
				//如果出现敏感词汇，提示用户重新输入
				Toast.makeText(GCApplication.getApp(), "发送内容含敏感词汇，请重新输入", Toast.LENGTH_SHORT).show();
			}
		}
		return isCanSend;
	}
	
	/**
	 * 将list用splitStr拼接成字符串
	 * @param list
	 * @param splitStr
	 */
	public static String getStringFromList(List<String> list,String splitStr){
		// The separator goes between items only, so ["a","b"] with "," gives "a,b". A null or
		// empty list gives "", and a null item is written as "null".
		String result = "";
		if (list!=null&&list.size()!= 0) {
			StringBuilder sBuilder = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				if (i<list.size()-1) {
					sBuilder.append(list.get(i)+splitStr);
				}else {
					sBuilder.append(list.get(i));
				}
			}
			result = sBuilder.toString();
		}
		
		return result;
	}
	/**
	 * 
	 * 方法描述：将字符串分割成list,按照splitStr字符
	 * @param   listString ：type,type1|type2,type3
	 * @param   splitStr:|
	 */
	public static List<String> getListFromString(String listString,String splitStr){
		// String.split treats splitStr as a regular expression, so "|" or "." must be escaped to
		// split literally, and trailing empty pieces are dropped. A non-empty input yields the
		// fixed-size Arrays.asList view, on which add and remove throw; empty or null input yields
		// a modifiable ArrayList.
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(listString)) {
			list = Arrays.asList(listString.split(splitStr));
		}
		return list;
	}
	
	
	/**
	 * 替换字符串中的方括号
	 * 
	 * @param str
	 */
	public static String escapeReplace(String str) {
		// The round trip with escapeReplaceReverse holds only when the original text contains
		// neither "%25" nor "%50", since the reverse turns every such code into a bracket.
		str = str.replace("[", "%25");
		str = str.replace("]", "%50");
		return str;
	}

	/**
	 * 还原被替换的方括号
	 * 
	 * @param str
	 */
	public static String escapeReplaceReverse(String str) {
		str = str.replace("%25", "[");
		str = str.replace("%50", "]");
		return str;
	}
	
	 /**
     * 详情模块，内容处理
     * @param v
     * @param content
     * @param show_len
     */
    public static String dealDetailString(TextView v,String content,float show_len) {
    	// Truncates text to fit a pixel width measured with the TextView's own paint, appending
    	// "..." when cut. In Java "\b" is the backspace character, so newlines and backspaces both
    	// become spaces before measuring.
    	String temp = "";
    	TextPaint tpaint = v.getPaint();
    	String str_content = content;
    	if(str_content != null)
    	{
    		str_content = str_content.replaceAll("\n", " ");
    		str_content = str_content.replaceAll("\b", " ");
    	}
    	str_content = str_content == null ? temp : str_content;
    	float len = 0;
    	int s_len = 0;
    	if(!TextUtils.isEmpty(str_content))
    	{
    		len = tpaint.measureText(str_content);
    		s_len = str_content.length();
    	}
		// Each pass drops one trailing character and remeasures until the width is within show_len
		// minus the width of "...", so i ends as the count of characters removed. For example,
		// with show_len 100 and "..." measuring 12, characters are dropped until the text measures
		// at most 88.
		int i = 0;
		for(; i< s_len; i++ )
		{
			if(len > show_len - tpaint.measureText("..."))
    		{
				str_content = str_content.substring(0, str_content.length()-1);
        		len = tpaint.measureText(str_content);
    		}
			else
			{
				break;
			}
		}
    	// When nothing was cut, the original content is returned with its newlines intact, and a
    	// null content comes back as null.
    	if(i > 0)
    	{
    		str_content = str_content + "...";
    	}
    	else
    	{
    		str_content = content;
    	}
    	return str_content;
    }
    
    
    /** 
     * 过滤特殊字符
	 * @throws PatternSyntaxException 
     */ 
    public static String getStringFilter(String str) throws PatternSyntaxException{                  
           // Spaces are removed first, then every character in the class below. The pattern is
           // compiled on each call, hence the declared PatternSyntaxException.
           String regEx="[\u03a9`~!@#$%^&*()+=|{}':;'\uff0c,\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\\-\u2026\u2026\u2026\u300a\u00d7\u2718^^\u261e\u2605\u261c$\u2016\u304b\u56cd\u2121*^^*\u2299\u25bd\u2299\u2299\ufe4f\u2299*\u265e\u2192\u2192\u2190\u2190\u300b^\u00a5\u20ac\ufe49\u2013\u256d(\u256f\u03b5\u2570)\u256e\uff20\uff20\u03c0\u03c0\u2013\\-\u3002\u0648\u02ca\u03a9\u02cb\u0669\u03a9\u03c9]"; 
           Pattern p = Pattern.compile(regEx);                  
           Matcher m = p.matcher(str.replace(" ", ""));                  
           return m.replaceAll("");                  
    }
    
	/**
	 * 
	 * 方法描述：判断字符串中是否包含汉字
	 */
	public static boolean containsChineseChar(String string_to_test) {
		boolean flag = false;
		// The range is the basic CJK ideograph block, and find() lets a single such character
		// anywhere in the string suffice.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(string_to_test);
		if (m.find()) {
			flag = true;
		}
		return flag;
	}
	
	
	/**
	 * 根据key 关键字高亮显示
	 * @param key
	 * @param content
	 */
	public static String getColorText(String key, String content) {
        // 默认忽略大小写
        Matcher matcher = Pattern.compile(filterSpecialKey(key), Pattern.CASE_INSENSITIVE).matcher(content);
        // The case-insensitive search locates the text as it is actually cased in the content.
        // That text is escaped again and its first case-sensitive occurrence is wrapped in a font
        // tag. In replaceFirst a backslash escapes the next character, so the escaped form prints
        // as the literal text. For example, key "ab" with content "xABy" gives "x<font
        // color=#13a7ff>AB</font>y".
        if(matcher.find()) {
            String reg = matcher.group(0);
            reg = filterSpecialKey(reg);
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(content);
            content = m.replaceFirst("<font color=#13a7ff>"+reg+"</font>");
        }
        return content;
    }
	
	 /**
     * 返回带有转义字符的关键字。
     * @param key
     */
    public static String filterSpecialKey(String key) {
        // The backslash comes first in the array, so backslashes added for later characters are
        // not escaped a second time. For example, "a.b" becomes "a\.b".
        String[] fbsArr = { "\\", "$", "(", ")", "*", "+", "[", "]", ".", "?", "^", "{", "}", "|" };
        for (String key1 : fbsArr) {
            if (key.contains(key1)) {
                key = key.replace(key1, "\\" + key1);
            }
        }
        return key;
    }
    
	/**
	 * 
	 * 方法描述：判断当前的url所指向的文件是否是图片
	 */
	public static boolean isPicture(String pInput) {
		// The part after the last dot is compared case-insensitively. "photo.JPG" passes, a name
		// ending in "." gives an empty extension and fails, and with no dot lastIndexOf is -1, so
		// the whole string is compared.
		boolean result = false;
		if (!TextUtils.isEmpty(pInput)) {
			String tmpName = pInput.substring(pInput.lastIndexOf(".") + 1,
					pInput.length());
			if (!TextUtils.isEmpty(tmpName)) {
				String[] imgeArray = { "jpg", "png", "bmp", "dib", "gif",
						"jfif", "jpe", "jpeg", "tif", "tiff", "ico" };
				for (int i = 0; i < imgeArray.length; i++) {
					if (imgeArray[i].equals(tmpName.toLowerCase(Locale.ROOT))) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 判断是否是GIF图片
	 * @param pInput
	 */
	public static boolean isGifPicture(String pInput){
		// Uses the same extension extraction as isPicture but accepts only "gif".
		boolean result = false;
		if (!TextUtils.isEmpty(pInput)) {
			String tmpName = pInput.substring(pInput.lastIndexOf(".") + 1,
					pInput.length());
			if (!TextUtils.isEmpty(tmpName)) {
				if ("gif".equals(tmpName.toLowerCase(Locale.ROOT))) {
					result = true;
				}
			}
		}
		return result;
		
	}
	
	/**
     * 混合排序，汉字按拼音首字母参与排序
     * @param strList待排序list
     * @return null,当集合中有空串时
     */
    public static List<String> mixtureSort(List<String> strList) {
    	// A Chinese-led string is prefixed with its pinyin initial and "&" so the Locale.CHINA
    	// collator orders it among Latin strings. For example, ["b","张","a"] becomes
    	// ["b","z&张","a"], sorts to a, b, z&张 and returns ["a","b","张"]. Any empty string makes
    	// the method return null.
    	List<String> firstStrList = new ArrayList<String>();
    	List<String> prefixedList = new ArrayList<String>();
    	for (int i = 0; i < strList.size(); i++) {
    		String str = strList.get(i);
    		if (str.length() == 0) {
    			return null;
    		}
			if (str.substring(0, 1).matches("[\\u4e00-\\u9fa5]+")) {
				//先转换成首字母
				str = StringUitls.getAlphabet(str) + "&" + str;
				prefixedList.add(str);
			}
			firstStrList.add(str);
		}
    	Collections.sort(firstStrList, Collator.getInstance(Locale.CHINA));
    	List<String> finalList = new ArrayList<String>();
    	for (int i = 0; i < firstStrList.size(); i++) {
    		String str = firstStrList.get(i);
    		// Removing from prefixedList ensures the prefix is stripped only from strings prefixed
    		// above, not from input that already looked like "x&...".
    		if (str.indexOf("&") == 1 && prefixedList.remove(str)) {
    			//去掉分割的字母
    			int firstIndex = str.indexOf("&");
    			str = str.substring(firstIndex + 1);
			}
    		finalList.add(str);
		}
    	return finalList;
    }
    /**
     * 获取字符串首个汉字的拼音首字母
     * @param str 汉字字符串
     * @return 拼音首字母
     */
   public static String getAlphabet(String str) {
	   // Takes the first listed toneless lowercase reading of the first character and returns its
	   // first letter. Callers such as mixtureSort pass only strings whose first character is
	   // Chinese.
	   HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
	   //小写
	   defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
	   //不带声调
	   defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	   String pinyin = null;
	   try {
		   pinyin = PinyinHelper.toHanyuPinyinStringArray(str.charAt(0), defaultFormat)[0];
	   } catch (BadHanyuPinyinOutputFormatCombination e) {
		   e.printStackTrace();
	   }
	   return  pinyin.substring(0, 1);
	}
	   
    /**
     * 保存日志文件
     */
	public static void saveLogFile(StringBuffer sb) {
		// Writes only when external storage is mounted, into a "gocom" folder, with a file name
		// built from the formatted time plus the millisecond timestamp. Every exception is
		// swallowed, so callers cannot tell whether the file was written.
		SimpleDateFormat formatter;
		String mCrashLogDir, time, fileName;
		long timestamp;
		try {
			formatter = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
			mCrashLogDir = Environment.getExternalStorageDirectory()
					+ File.separator + "gocom";
			timestamp = System.currentTimeMillis();
			time = formatter.format(new Date());
			fileName = "gocom_filelog__" + time + "++" + timestamp + ".txt";
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File dir = new File(mCrashLogDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(mCrashLogDir
						+ File.separator + fileName);
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
			}
		} catch (Exception e) {
		}
	}
}
