/*
 * Logs a user in by sending a POST with an empty body, putting the mobile number and an optional
 * password or one-time code in the query string. The call goes through the shared OkHttp client
 * from ServiceParent. A "cauth" cookie from a successful response is added to the shared
 * CookieManager, so later requests carry the session. The outcome is signalled only by exceptions:
 * 202 raises SecurityException with the required verification type, any other non-200 raises
 * Exception with a message for the user, and a normal return means success.
 */
package co.melladex.goodsdelivery;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONObject;

public class AuthService extends ServiceParent {

	/**
	 * Each non-null credential becomes a query parameter, and both are sent if both are given.
	 * Every path that does not throw returns null, so callers use this only for its side effects
	 * and exceptions.
	 */
	public static String login(final String mobileNumber, final String password, final String otp) throws Exception {
		String login_url = "/aalam/base/cauth/login";
		HttpUrl.Builder builder = new HttpUrl.Builder()
				.host(Constants.domainName)
				.scheme(Constants.httpScheme)
				.encodedPath(login_url)
				.addQueryParameter("value", mobileNumber);
				
		if(password != null) {
			builder = builder.addQueryParameter("password", password);
		}
		
		if(otp != null) {
			builder = builder.addQueryParameter("otp", otp);
		}
		
				
		HttpUrl url = builder.build();

		// Empty POST body
		Request request = new Request.Builder().url(url).method("POST", new RequestBody() {
			// Returning null leaves the request without a Content-Type, and writeTo writes
			// nothing, so the POST carries zero bytes; OkHttp needs a body object for POST.
			@Override public MediaType contentType() {
				return null;
			}

			@Override public void writeTo(BufferedSink sink) throws IOException {}
		}).build();
		// try-with-resources closes the response on the success path and on each throwing path.
		try (Response response = okHttpClient.newCall(request).execute()) {
			Log.w("auth", "Login - response code - " + response.code());
			if(response.code() == 404) {
				throw new Exception("You have not registered with us yet. Kindly call us at "+Constants.customerCareNumber+" to get registered");
			} else if(response.code() == 202) {
				// verification required
				String jdata = response.body().string();
				JSONObject json = new JSONObject(jdata);
				
				// The "type" field (for example "password" or "otp") becomes the exception
				// message, which callers use to choose the next screen; if the field is missing,
				// JSONException propagates instead.
				throw new SecurityException(json.getString("type"));
				
			} else if(response.code() != 200) {
				
				// login failed
				throw new Exception(response.body().string());
			}
			
			// Successful login
			List<String> cookie_vals = response.headers().values("Set-Cookie");		
			// One Set-Cookie header may hold several cookies, so each header is parsed into a list
			// and every cookie except "cauth" is skipped.
			for(String cookie_val: cookie_vals) {
				List<HttpCookie> cookies = HttpCookie.parse(cookie_val);
				for(HttpCookie cookie: cookies) {
					Log.w("auth", "Cookie - " + cookie.getName() +", domain " + cookie.getDomain());
					if(cookie.getName().equals("cauth") == false) {
						continue;
					}

					Log.w("auth", "Login service - Adding a cookie for cauth");
					getCookieManager().getCookieStore().add(new URI(Constants.httpScheme+"://"+Constants.domainName), cookie);
				}
			}
		}
		catch (NetworkOnMainThreadException e){
			e.printStackTrace();
			throw new Exception("Unable to connecto the server");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return null;
	}

	/**
	 * Number-only form: the server's answer decides whether a password or OTP step follows.
	 */
	public static String login(final String mobileNumber) throws Exception {
		return login(mobileNumber, null, null);
	}

}
