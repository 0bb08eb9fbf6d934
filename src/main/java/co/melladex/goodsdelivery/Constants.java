/*
 * App-wide settings as mutable statics: server host and scheme, support number, and
 * private-storage file names.
 */
package co.melladex.goodsdelivery;

public class Constants {
	public static String customerCareNumber = "5550100100";
	public static String domainName = "goods-delivery.example";
	public static String customerName = "Example Co";
	public static String httpScheme = "https";
	public static String mobileNumFname = "mobileNumber.txt";
	public static String passwordAlertTsFile = "password.ts.json";
	
}
