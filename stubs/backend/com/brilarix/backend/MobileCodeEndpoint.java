package com.brilarix.backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the phone-region SOAP web service that MobileInfoService posts to
 * (getMobileCodeInfo, SOAP 1.1, at .../MobileCodeWS.asmx; the app reaches it through the system
 * property brilarix.mobilecode.url). It reads mobileCode from the request envelope and answers
 * getMobileCodeInfoResult "<number>：<province> <city> <carrier>卡" from a small table of number
 * prefixes (the first 7 digits), or "<number>：没有此号码记录" for a number the table lacks.
 */
final class MobileCodeEndpoint {

	/** The first 7 digits of a number and the province and city they belong to. */
	private static final Map<String, String> REGIONS = new LinkedHashMap<String, String>();

	static {
		REGIONS.put("1380100", "北京 北京");
		REGIONS.put("1391000", "北京 北京");
		REGIONS.put("1861100", "北京 北京");
		REGIONS.put("1380210", "上海 上海");
		REGIONS.put("1391600", "上海 上海");
		REGIONS.put("1800210", "上海 上海");
		REGIONS.put("1380200", "广东 广州");
		REGIONS.put("1382650", "广东 深圳");
		REGIONS.put("1331600", "广东 东莞");
		REGIONS.put("1390571", "浙江 杭州");
		REGIONS.put("1560251", "江苏 南京");
		REGIONS.put("1352800", "四川 成都");
		REGIONS.put("1892700", "湖北 武汉");
		REGIONS.put("1370290", "陕西 西安");
		REGIONS.put("1582200", "天津 天津");
		REGIONS.put("1330230", "重庆 重庆");
	}

	private static final Pattern MOBILE_CODE = Pattern.compile("<mobileCode>\\s*([^<]*?)\\s*</mobileCode>");

	static void register(final Backend b) {
		b.register("MobileCodeWS.asmx", q -> {
			Matcher m = MOBILE_CODE.matcher(new String(q.body, "UTF-8"));
			String number = m.find() ? m.group(1) : "";
			return envelope(number + "：" + lookUp(number)).getBytes("UTF-8");
		});
	}

	private static String lookUp(String number) {
		if (!number.matches("1\\d{10}")) {
			return "手机号码错误";
		}
		String region = REGIONS.get(number.substring(0, 7));
		return region == null ? "没有此号码记录" : region + " " + carrier(number) + "卡";
	}

	private static String carrier(String number) {
		int p = Integer.parseInt(number.substring(0, 3));
		if ((p >= 134 && p <= 139) || (p >= 150 && p <= 152) || (p >= 157 && p <= 159)
				|| p == 147 || p == 178 || (p >= 182 && p <= 184) || p == 187 || p == 188) {
			return "移动";
		}
		if ((p >= 130 && p <= 132) || p == 145 || p == 155 || p == 156 || p == 166 || p == 175
				|| p == 176 || p == 185 || p == 186) {
			return "联通";
		}
		return "电信";
	}

	private static String envelope(String result) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><getMobileCodeInfoResponse xmlns=\"http://WebXml.com.cn/\">"
				+ "<getMobileCodeInfoResult>" + result + "</getMobileCodeInfoResult>"
				+ "</getMobileCodeInfoResponse></soap:Body></soap:Envelope>";
	}
}
