/*
 * Shared network state for the service classes. One CookieManager that accepts all cookies is
 * installed as the JVM default handler and also wrapped as the cookie jar of a single
 * OkHttpClient, so HttpURLConnection and OkHttp share one cookie store. The static initializer
 * builds that client once, when the class loads, with a 10-second connect timeout. getSslContext
 * creates a TLS context on first use and caches it in a static field.
 */
package co.melladex.goodsdelivery;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public class ServiceParent {
	/**
	 * Subclasses reach this store through getCookieManager; AuthService adds the session cookie to
	 * it directly.
	 */
	private static CookieManager cookieManager = new CookieManager();
	protected static String currentUser;
	protected static SSLContext sslContext;
	protected static OkHttpClient okHttpClient;

	static {
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
				.cookieJar(new JavaNetCookieJar(cookieManager));
		clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
		
		// Builder settings are applied before build; configureClient returns the builder
		// unchanged.
		okHttpClient = configureClient(clientBuilder).build();    	
	}
	
	public static CookieManager getCookieManager() {
		return(cookieManager);
	}
	
	public static SSLContext getSslContext() {
		
		// Once a context has been created, every later call returns the same instance.
		if(sslContext != null) {
			return sslContext;
		}

		// Use the platform's default trust store
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers and trust managers make the context use the platform defaults.
			sslContext.init(null, null, new SecureRandom());
		} catch (GeneralSecurityException ex) {
			ex.printStackTrace();
		}
		return sslContext;
	}
		

	public static OkHttpClient.Builder configureClient(final OkHttpClient.Builder clientBuilder) {
		// Certificate and host name checks are left to the client's platform defaults
		return clientBuilder;
	}

	public static String getCurrentUser() {
		return currentUser;
	}
}
