/*
 * Reports whether a host contains any entry of the comma-separated "dns_config" value read through
 * AppHelper. Matching is by substring, so host "cdn.a.com" matches entry "a.com".
 */
package com.quavatra.base.util;

public class DnsChecker {
	
	//是否是配置中的域名
	public static boolean isInDnsConfig(String host){
		String dc = AppHelper.getString("dns_config");
		String[] dns = dc.split(",");
		for (String d : dns) {
			if(host.contains(d)){
				return true;
			}
		}
		return false;
	}

}
