/*
 * Serializable holder for one banner's display and link fields.
 */
package com.quavatra.base;

import java.io.Serializable;

public class BannerModel implements Serializable{

	public String action;
	public String des;
	public String picture;
	public int target;
	public int proportion;
	public String url;
	public String apkname;
}
