/*
 * Talks to the push server through HTTP POST on behalf of a PushPlatformModel, which each method
 * reads credentials from and writes results into. registerDevice must succeed first: it stores the
 * device id and secret that applySignStandarParams requires, so every other call throws
 * MissingCredentials until then. The signed calls follow one pattern: build the common signed
 * parameters, add the ones for that action, post, parse the JSON reply and copy its fields back
 * into the model. The device hash and user agent live in static fields that initializeHttp fills
 * lazily, and they are copied into HttpClientHelper before every post.
 */
package com.lorlerex.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorlerex.push.model.FreeTag;
import com.lorlerex.push.model.Inbox;
import com.lorlerex.push.model.MissingCredentials;
import com.lorlerex.push.model.PushLocation;
import com.lorlerex.push.model.PushMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.DeviceUuidFactory;
import com.melrotia.common.JsonHelper;
import com.melrotia.common.MD5;
import com.melrotia.common.Utils;
import com.melrotia.common.net.HttpClientHelper;
import com.melrotia.common.net.HttpNetworkException;
import com.melrotia.common.net.NetworkException;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DataDownloader {

	/**
	 * MD5 hex of the device UUID, computed once per process by initializeHttp and sent as the uuid
	 * parameter on every request.
	 */
	protected static String uuidCode=null;
	/**
	 * User-Agent string shared by all requests; it holds the sentinel "UA Error - Android" when
	 * the package lookup failed, and applySignStandarParams treats that sentinel as a reason to
	 * rebuild it.
	 */
	protected static String customUserAgent=null;

	/**
	 * Registers the device and stores the device id and secret the server assigns; it signs
	 * nothing, since the secret is what it fetches, and sends the app secret and push token
	 * instead.
	 */
	protected static void registerDevice(Context context, PushPlatformModel ppm) throws NetworkException, HttpNetworkException{
		
		
		// Only null is checked here, so a sentinel user agent left by a failed lookup is kept for
		// this call.
		if (uuidCode==null || customUserAgent==null)initializeHttp(context);
		
		ArrayList<NameValuePair> nvps = 
        		new ArrayList<NameValuePair>( 2 );
        nvps.add(new BasicNameValuePair("action", "register_device"));
        nvps.add(new BasicNameValuePair("uuid", uuidCode));
        nvps.add(new BasicNameValuePair("app_id", ppm.getAppId()));
        nvps.add(new BasicNameValuePair("app_secret", ppm.getAppSecret()));
        nvps.add(new BasicNameValuePair("os", "1"));
        nvps.add(new BasicNameValuePair("token", ppm.getToken()));

        try{

			 // Parameters and response carry the app and device secrets, so they are not logged
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp'");
			 HttpClientHelper.customUserAgent = customUserAgent;
	         String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response received");
	         
	         JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	     
	 	     // The reply's ok flag decides success; on false, errorCode turns the error object
	 	     // into the exception message.
	 	     boolean ok = JsonHelper.getPrimitiveJsonBooleanValue(parsedJsonObject, "ok");
	 	     if (!ok){
	 	    	 throw new NetworkException(errorCode(parsedJsonObject));
	 	     }else{
	 	    	 JsonObject details =  JsonHelper.getJsonObject(parsedJsonObject, "details");
	 	    	 // Without details nothing is stored, so the model keeps whatever id and secret it
	 	    	 // had, and signed calls keep failing with MissingCredentials if it had none.
	 	    	 if (details != null){
		 	    	// The id arrives as a JSON number and is kept as its decimal string, e.g. 57
		 	    	// becomes "57", because it is later sent as a form parameter.
		 	    	String deviceId = String.valueOf(JsonHelper.getPrimitiveJsonIntValue(details, "id"));
		 	    	String secret = JsonHelper.getPrimitiveJsonStringValue(details, "device_secret");
		 	    	ppm.setDeviceId(deviceId);
		 	    	ppm.setSecret(secret);
	 	    	 }
	 	    }
			
        }catch (HttpNetworkException hne){
        	// Both checked exception types pass through unchanged; any other failure, such as
        	// unparsable JSON or a missing field, is logged and replaced by a bare
        	// NetworkException, so callers only ever see these two types.
        	throw hne;
        }catch (NetworkException ne){
        	throw ne;
        }catch(Exception e){
        	DebugHelper.e(e);
            throw new NetworkException();
        }
         
	}
	

	/**
	 * Uploads the given locations as one JSON array and applies any configuration returned with
	 * the reply; a null or empty list returns before any request or credential check.
	 */
	protected static void locations(Context context, PushPlatformModel ppm,ArrayList<PushLocation> locations) throws NetworkException, HttpNetworkException, MissingCredentials{
		if (locations==null || locations.size()==0)return;
		
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
		
        
		JsonArray locationsArray = new JsonArray();
		// Iterates under the list's own lock, so code that changes the list while holding the same
		// lock cannot cause a ConcurrentModificationException during the copy.
		synchronized(locations){
			for(PushLocation pl : locations){
				locationsArray.add(pl.getAsJsonObject());
			}
	    }
        nvps.add(new BasicNameValuePair("locations", locationsArray.toString()));
        					
        DebugHelper.d("LOCATIONS JSON : "+locationsArray.toString());
        
        // The locations parameter goes in before the signed ones; order does not affect the
        // signature, which covers only action, time and secret.
        applySignStandarParams(context,"locations",nvps,ppm);

        try{

			 
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
			 		Utils.getHttpParamsList(nvps) +"'");
			 
			 HttpClientHelper.customUserAgent = customUserAgent;
	         String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         
	         JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	     
	 	     boolean ok = JsonHelper.getPrimitiveJsonBooleanValue(parsedJsonObject, "ok");
	 	     if (!ok){
	 	    	 throw new NetworkException(errorCode(parsedJsonObject));
	 	     }else{
	 	    	 // The configuration arrives as a JSON string that itself contains an object,
	 	    	 // hence the second parse; when it is absent, the stored configuration is left as
	 	    	 // it is.
	 	    	 String configurationString = JsonHelper.getPrimitiveJsonStringValue(parsedJsonObject, "configuration");
	 	    	 if (configurationString!=null){
	 	    		JsonParser confJsonParser = new JsonParser();
	 	    		JsonObject confJsonObject = confJsonParser.parse(configurationString).getAsJsonObject();
	 	    		ppm.getApplicationConfiguration().parseConfiguration(confJsonObject);
	 	    		// The notify call follows the parse, so anything it triggers reads the updated
	 	    		// configuration.
	 	    		ppm.notifyApplicationConfigurationChanged();
	 	    	 }
	 	     }
			
	     }catch (HttpNetworkException hne){
	        	throw hne;
	     }catch (NetworkException ne){
	        	throw ne;
	     }catch(Exception e){
	        	DebugHelper.e(e);
	    		throw new NetworkException();
	     }

       
	}
	
	/**
	 * Fetches the application configuration with only the signed standard parameters and applies
	 * it the same way locations does with its reply.
	 */
	protected static void configuration(Context context, PushPlatformModel ppm) throws NetworkException, HttpNetworkException, MissingCredentials{

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        applySignStandarParams(context,"configuration",nvps,ppm);
        
        try{
        
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
	       		 		Utils.getHttpParamsList(nvps) +"'");
			 HttpClientHelper.customUserAgent = customUserAgent;
			 String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         
	        JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	     
	 	     boolean ok = JsonHelper.getPrimitiveJsonBooleanValue(parsedJsonObject, "ok");
	 	     if (!ok){
	 	    	 throw new NetworkException(errorCode(parsedJsonObject));
	 	     }else{
	 	    	 	String configurationString = JsonHelper.getPrimitiveJsonStringValue(parsedJsonObject, "configuration");
		 	    	 if (configurationString!=null){
		 	    		JsonParser confJsonParser = new JsonParser();
		 	    		JsonObject confJsonObject = confJsonParser.parse(configurationString).getAsJsonObject();
		 	    		ppm.getApplicationConfiguration().parseConfiguration(confJsonObject);
			 	    	ppm.notifyApplicationConfigurationChanged();
		 	    	 }
			 }
			
        }catch (HttpNetworkException hne){
        	throw hne;
        }catch (NetworkException ne){
        	throw ne;
        }catch(Exception e){
        	DebugHelper.e(e);
            throw new NetworkException();
        }
         
	}
	
	/**
	 * Reads the device's alias, opt state and badge from the server into the model.
	 */
	protected static void device(Context context, PushPlatformModel ppm) throws NetworkException, HttpNetworkException, MissingCredentials{
		
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        applySignStandarParams(context,"device",nvps,ppm);
        
        try{
        
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
	       		 		Utils.getHttpParamsList(nvps) +"'");
			 HttpClientHelper.customUserAgent = customUserAgent;
			 String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	     // Unlike the ok-flag replies above, this reply signals failure only by carrying an
	 	     // error key.
	 	     if (parsedJsonObject.has("error")) {
	 	    	 throw new NetworkException(errorCode(parsedJsonObject));
	 	     }

	 	    	 String newAlias = JsonHelper.getPrimitiveJsonStringValue(parsedJsonObject, "alias");
	 	    	 String optString = JsonHelper.getPrimitiveJsonStringValue(parsedJsonObject, "opt");
	 	    	 int badge = JsonHelper.getPrimitiveJsonIntValue(parsedJsonObject, "badge");
	 	    	 
	 	    	 ppm.setAlias(newAlias);
	 	    	 // Opt-in is true only for the exact string "in"; any other value, e.g. "out",
	 	    	 // stores false.
	 	    	 ppm.setOpt(optString.equals("in"));
	 	    	 ppm.setBadge(badge);
			
        }catch (HttpNetworkException hne){
        	throw hne;
        }catch (NetworkException ne){
        	throw ne;
        }catch(Exception e){
        	DebugHelper.e(e);
            throw new NetworkException();
        }
         
	}
	

	/**
	 * Sends pending free-tag changes and replaces the model's tags with the tags found in the
	 * server's reply.
	 */
	protected static void freeTags(Context context, PushPlatformModel ppm) throws NetworkException, HttpNetworkException, MissingCredentials{

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        applySignStandarParams(context,"freetags",nvps,ppm);
        nvps.add(new BasicNameValuePair("list", "true"));
        
        // Each pending list is sent as JSON only when non-empty, so a call with nothing pending
        // still posts and refreshes the model's tags.
        ArrayList<FreeTag> tags = ppm.getToAddFreeTags();
        if (tags!=null && tags.size()>0){
        	nvps.add(new BasicNameValuePair("add", FreeTag.getAsJsonObject(tags).toString()));
        }
     
        tags = ppm.getToOverrideFreeTags();
        if (tags!=null && tags.size()>0){
        	nvps.add(new BasicNameValuePair("override", FreeTag.getAsJsonObject(tags).toString()));
        }
        
        tags = ppm.getToDeleteFreeTags();
        if (tags!=null && tags.size()>0){
        	nvps.add(new BasicNameValuePair("delete", FreeTag.getAsJsonObject(tags).toString()));
        }
        
        try{
         
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
	       		 		Utils.getHttpParamsList(nvps) +"'");
			 HttpClientHelper.customUserAgent = customUserAgent;
	         String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         
	         ArrayList<FreeTag> freeTags = new ArrayList<FreeTag>();
	 	     JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	     // a tag's value is never an object: this is the error reply
	 	     if (JsonHelper.getJsonObject(parsedJsonObject, "error") != null){
	 	    	 throw new NetworkException(errorCode(parsedJsonObject));
	 	     }
	 	     Set<Map.Entry<String, JsonElement>> entrySet = parsedJsonObject.entrySet();
	 	     // Every top-level key becomes one FreeTag, built from the whole reply object and that
	 	     // key.
	 	     for ( Map.Entry<String, JsonElement> entry: entrySet){
	 	    	FreeTag tag = new FreeTag(parsedJsonObject,entry.getKey());
	 	    	freeTags.add(tag);
	 	     }
	 	     // Runs only after the reply parsed without error, so a failed request leaves the
	 	     // pending lists intact for the next call.
	 	     ppm.setFreeTags(freeTags);
	 	     // sent: the reply holds them, and sent again they would undo later changes
	 	     ppm.getToAddFreeTags().clear();
	 	     ppm.getToOverrideFreeTags().clear();
	 	     ppm.getToDeleteFreeTags().clear();
         
		} catch (HttpNetworkException e) {
			throw e;
		} catch (NetworkException e) {
			throw e;
		} catch(Exception e){
			DebugHelper.e(e);
	        throw new NetworkException();
	    }
         
	}
	
	/**
	 * Lists, gets or deletes inbox messages; pushMessage is read only for get and delete, and
	 * inbox is filled only for get.
	 */
	protected static void inbox(Context context, PushPlatformModel ppm,int inboxSubAction,PushMessage pushMessage,Inbox inbox) throws NetworkException, HttpNetworkException, MissingCredentials{
		
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		applySignStandarParams(context,"inbox",nvps,ppm);
        
		// Any other subaction value adds no subaction parameter and reads nothing from the reply.
		switch(inboxSubAction){
			 case PushConfiguration.SUBACTION_INBOX_LIST:
				 nvps.add(new BasicNameValuePair("subaction", "list"));
			 break;
			 case PushConfiguration.SUBACTION_INBOX_DELETE:
			 case PushConfiguration.SUBACTION_INBOX_GET:
				 nvps.add(new BasicNameValuePair("subaction", inboxSubAction==PushConfiguration.SUBACTION_INBOX_GET?"get":"delete"));				
				 int inboxId = pushMessage.getInboxId();
				 // The inbox id wins when non-zero; otherwise the delivery id is sent, e.g. inbox
				 // id 0 and delivery id 42 give d_id=42.
				 nvps.add(new BasicNameValuePair( (inboxId!=0?"i_id" : "d_id" ), (inboxId!=0?String.valueOf(inboxId):String.valueOf(pushMessage.getDeliveryId()))) );
				 break;
        }
        
        try{
         
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
	       		 		Utils.getHttpParamsList(nvps) +"'");
			 HttpClientHelper.customUserAgent = customUserAgent;
	         String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         
	 	     JsonParser parser = new JsonParser();
	 	     JsonObject parsedJsonObject = parser.parse(jsonString).getAsJsonObject();
	 	    	 
	 	    	 // A delete reads nothing from the reply.
	 	    	 switch(inboxSubAction){
		 	    	 case PushConfiguration.SUBACTION_INBOX_GET:
	 	    		 	JsonObject inboxMessage = JsonHelper.getJsonObject(parsedJsonObject, "inbox_message");
	 	   	    	 	// The caller's Inbox is filled in place; a reply without inbox_message
	 	   	    	 	// leaves it unchanged.
	 	   	    	 	if (inboxMessage!=null) inbox.parseJsonBody(inboxMessage);
	 	   	    	 	break;
		 	    	 case PushConfiguration.SUBACTION_INBOX_LIST:
	 	    	    	JsonArray inboxArray = JsonHelper.getJsonArray(parsedJsonObject, "inbox");
	 	    	    	ArrayList<Inbox> inboxes = ppm.getInboxes();
	 	    	    	// The model's list is emptied and refilled in place, so holders of the
	 	    	    	// same list instance see the new contents; a reply without an inbox array
	 	    	    	// leaves it empty.
	 	    	    	inboxes.clear();
	 	    	    	if (inboxArray!=null){
	 	    	    		for(JsonElement je : inboxArray){
	 	    	    			inboxes.add(new Inbox(je.getAsJsonObject()));
	 	    	    		}
	 	    	    	}
	 	    	     break;
	 	    	 }
          
		} catch (HttpNetworkException e) {
			throw e;
		} catch (NetworkException e) {
			throw e;
		} catch(Exception e){
			DebugHelper.e(e);
	    	throw new NetworkException();
	    }
         
	}
	
	/**
	 * Sends a signed report action carrying only the standard parameters; success means the reply
	 * has no error key, and nothing else is read from it.
	 */
	protected static void report(Context context, PushPlatformModel ppm) throws NetworkException, HttpNetworkException, MissingCredentials{

		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        applySignStandarParams(context,"report",nvps,ppm);
        
        try{
         
			 DebugHelper.d("Request : -H 'User-Agent:"+customUserAgent+"' 'http://pushserver.example/widgets/push_platform/index.asp/index.asp?"+
	       		 		Utils.getHttpParamsList(nvps) +"'");
			 HttpClientHelper.customUserAgent = customUserAgent;
	         String jsonString = HttpClientHelper.executeHttpPost("http://pushserver.example/widgets/push_platform/index.asp/index.asp", nvps,null);
	         DebugHelper.d("Response ::\n"+jsonString);
	         JsonObject parsedJsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
	         if (parsedJsonObject.has("error")) {
	        	 throw new NetworkException(errorCode(parsedJsonObject));
	         }
	 
		} catch (HttpNetworkException e) {
			throw e;
		} catch (NetworkException e) {
			throw e;
		} catch(Exception e){
			DebugHelper.e(e);
	        throw new NetworkException();
	    }
         
	}

	// Adds the common parameters and the MD5 signature of action + time + device secret
	private static void applySignStandarParams(Context context, String action, ArrayList<NameValuePair> nvps,PushPlatformModel ppm) throws MissingCredentials{
		
		// Checked before anything is added, so a device that never registered gets
		// MissingCredentials and no request is built.
		String deviceSecret = ppm.getSecret();
		if (deviceSecret==null || deviceSecret.length()==0){
			throw new MissingCredentials();
		}
		
		// Seconds since the epoch, by integer division: 1234567 ms gives t=1234, and the same
		// string goes into the signature.
		String time = String.valueOf(System.currentTimeMillis()/1000);
        // Unlike registerDevice, this also reruns initializeHttp when the previous attempt left
        // the sentinel user agent.
        if (uuidCode==null || customUserAgent==null || customUserAgent.equals("UA Error - Android")){
        	initializeHttp(context);
        }
        
        nvps.add(new BasicNameValuePair("action", action));
        nvps.add(new BasicNameValuePair("uuid", uuidCode));
        nvps.add(new BasicNameValuePair("app_id", ppm.getAppId()));
        nvps.add(new BasicNameValuePair("os", "1"));
        nvps.add(new BasicNameValuePair("device_id", ppm.getDeviceId()));
        nvps.add(new BasicNameValuePair("t", time));
        // For action "report", t=1234 and secret S, the sign is the MD5 of "report1234S".
        String sign = MD5.md5(action+time+ppm.getSecret());
        nvps.add(new BasicNameValuePair("s", sign));
	}
	
	/**
	 * Builds the exception message from the reply's error object, e.g. code 3 and message "x" give
	 * "Error code: 3, Message:  x"; a missing or non-object error yields "There is no error
	 * object".
	 */
	private static String errorCode(JsonObject jo){
		if (jo.has("error")){
			JsonObject error = JsonHelper.getJsonObject(jo, "error");
			if (error!=null) return "Error code: "+JsonHelper.getPrimitiveJsonIntValue(error, "code")+", Message:  "+JsonHelper.getPrimitiveJsonStringValue(error, "message");
		}
		return "There is no error object";
	}


	/**
	 * Fills the two static fields, each only while it is still unset, so it is cheap to call
	 * before every request.
	 */
	protected static void initializeHttp(Context context){
		
		if (uuidCode==null){
			final DeviceUuidFactory duidf = new DeviceUuidFactory(context);
			// Hashing with MD5 gives a fixed-length hex id in place of the raw device UUID.
			uuidCode = MD5.md5(duidf.getDeviceUuid().toString());
		}
	    if (customUserAgent==null || customUserAgent.equals("UA Error - Android")){
	        	// Builds Android/<SDK level>;<model>, then appends ;<package>/<versionCode>, e.g.
	        	// SDK 19, model M, package p and version 7 give Android/19;M;p/7.
	        	String ua="Android/"+Build.VERSION.SDK_INT+";"+Build.MODEL;
	        	String packageName = context.getPackageName();
	        	DebugHelper.d("packageName : "+context.getPackageName());
	    		DebugHelper.d("Context class : "+context.getClass().getName()+ "  , packageName="+packageName);

	    		PackageInfo infoPackageInfo;
				try {
					infoPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
	    			if (infoPackageInfo!=null) ua+=";"+packageName+"/"+infoPackageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					DebugHelper.e(e);
					// A failed lookup drops the partly built string and stores the sentinel, so
					// the next signed call tries again.
					ua="UA Error - Android";
				}   	
	    		customUserAgent=ua;
	    	}
	}

}
