/*
 * Connects JavaScript calls to the ArcBlue SDK for virtual cards, scanning, tap and NFC features,
 * and authentication, and passes SDK events back to JavaScript. execute maps each action string to
 * a private handler. Each handler calls the SDK object returned by instance() and answers its own
 * callback once. init stores a kept-open callback in mCallback, and every sendEvent overload
 * pushes SDK listener events through it, so init must run before any event fires. onResume
 * registers the plugin as the SDK's listener. The vCardDownloading flag lets only one download
 * request through until onVcardDownloadEnd clears it.
 */
package uk.d2.arcbluemobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.OnAuthenticationEvent;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.Thresholds;
import com.evrivo.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ARCBlueMobilePlugin extends CordovaPlugin implements OnVcardOnlineEvent, OnAuthenticationEvent {
    // Constants
    private static final String TAG = "ARCBlueMobilePlugin";
	/**
	 * Action names that JavaScript passes to execute; String.equals matches them exactly, case
	 * included.
	 */
	private static final String ACTION_INIT = "initP";
	private static final String ACTION_ACTIVATE = "activate";
	private static final String ACTION_GETVCARDLIST = "getVcardList";
	private static final String ACTION_GETTHRESHOLDS = "getThresholds";
	private static final String ACTION_SETTHRESHOLDS = "setThresholds";
	private static final String ACTION_STARTSCAN = "startScan";
	private static final String ACTION_STOPSCAN = "stopScan";
	private static final String ACTION_CLICKLEFT = "clickLeft";
	private static final String ACTION_CLICKRIGHT = "clickRight";
	private static final String ACTION_AUTHENTICATE = "authenticate";
	private static final String ACTION_DOWNLOADVCARD = "downloadVcard";
	private static final String ACTION_TURNTAPTAPON = "turnTaptapOn";
	private static final String ACTION_TURNTAPTAPOFF = "turnTaptapOff";
	private static final String ACTION_TURNNFCFEATUREON = "turnNfcFeatureOn";
	private static final String ACTION_TURNNFCFEATUREOFF = "turnNfcFeatureOff";
	private static final String ACTION_SETTAPTAPSENSITIVITYLEVEL = "setTaptapSensitivityLevel";
    private static final String ACTION_GETTAPTAPSENSITIVITYLEVEL = "getTaptapSensitivityLevel";
	private static final String ACTION_TRANSFERCARDS = "transferCards";
    private static final String ACTION_ISTAPTAPENABLED = "isTaptapEnabled";
    private static final String ACTION_ISNFCENABLED = "isNfcEnabled";

	/**
	 * Keys of the JSON objects sent back to JavaScript, both in direct replies and in pushed
	 * events.
	 */
	private static final String CDV_RET_EVENT = "event";
	private static final String CDV_RET_THRESHOLDS = "thresholds";
	private static final String CDV_RET_VCARDLIST = "vCardList";
	private static final String CDV_RET_LEVEL = "level";
	private static final String CDV_RET_ISENABLED = "isEnabled";

	private static final String CDV_RET_MODE = "mode";
	private static final String CDV_RET_CARDCONFIGURATIONNAME = "cardConfigurationName";
	private static final String CDV_RET_RSSI = "rssi";
	private static final String CDV_RET_STATUSCODE = "statusCode";

	/**
	 * Event names stored under the "event" key of the objects pushed on the init callback, so
	 * JavaScript can tell one event kind from another.
	 */
	private static final String EVENT_ONVCARDDOWNLOADSTART = "onVcardDownloadStart";
	private static final String EVENT_ONVCARDDOWNLOADEND = "onVcardDownloadEnd";
	private static final String EVENT_ONVCARDSREVOKED = "onVcardsRevoked";
	private static final String EVENT_ONAUTHENTICATIONEVENTDETECTED = "onAuthenticationEventDetected";
	private static final String EVENT_ONAUTHENTICATIONCOMPLETED = "onAuthenticationCompleted";

	private static ArcBlue gArcBlue = null;

	/**
	 * Long-lived callback saved by init; every sendEvent path writes to it, and a later init call
	 * replaces it.
	 */
	CallbackContext mCallback;
	/**
	 * Set when a download is started and cleared in onVcardDownloadEnd; while it is true,
	 * downloadVcard does not start another download.
	 */
	public Boolean vCardDownloading = false;
	/**
	 * Request code passed to requestPermissions so the permission result can be matched to this
	 * request.
	 */
	public static final int PERMISSIONS_REQUEST = 50;
	
	public ARCBlueMobilePlugin() {
		Log.v(TAG,"c'tor...");
	}

	@Override
	public void initialize (CordovaInterface cordova, CordovaWebView webView) {
		super.initialize (cordova, webView);
	}

	/**
	 * Asks the SDK for its object with the current activity on each call, and does not keep the
	 * result in a field.
	 */
	private ArcBlue instance() {
		return ArcBlue.getInstance(cordova.getActivity());
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// The SDK work for most actions happens inside the handler, and the actual reply usually
		// goes out later on callbackContext, not through this return value.
		Log.d(TAG, "execute received: " + action);

	    if (ACTION_INIT.equals(action)) {
			Log.d(TAG, "init called...");
			init(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_ACTIVATE.equals(action)) {
			Log.d(TAG, "activate called...");
			activate(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_GETVCARDLIST.equals(action)) {
			Log.d(TAG, "getVCardList called...");
			getVCardList(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_GETTHRESHOLDS.equals(action)) {
			Log.d(TAG, "getThresholds called...");
			getThresholds(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_SETTHRESHOLDS.equals(action)) {
			Log.d(TAG, "setThresholds called...");
			setThresholds(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_STARTSCAN.equals(action)) {
			Log.d(TAG, "startScan called...");
			startScan(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_STOPSCAN.equals(action)) {
			Log.d(TAG, "stopScan called...");
			stopScan(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_CLICKLEFT.equals(action)) {
			Log.d(TAG, "clickLeft called...");
			clickLeft(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_CLICKRIGHT.equals(action)) {
			Log.d(TAG, "clickRight called...");
			clickRight(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_AUTHENTICATE.equals(action)) {
			Log.d(TAG, "authenticate called...");
			authenticate(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_DOWNLOADVCARD.equals(action)) {
			Log.d(TAG, "downloadVcard called...");
			downloadVcard(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_SETTAPTAPSENSITIVITYLEVEL.equals(action)) {
			Log.d(TAG, "setTaptapSensitivityLevelcalled...");
			setTaptapSensitivityLevel(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_TURNTAPTAPON.equals(action)) {
			Log.d(TAG, "turnTaptapOn...");
			turnTaptapOn(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_TURNTAPTAPOFF.equals(action)) {
			Log.d(TAG, "turnTaptapOff...");
			turnTaptapOff(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_TURNNFCFEATUREON.equals(action)) {
			Log.d(TAG, "turnNfcFeatureOn...");
			turnNfcFeatureOn(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_TURNNFCFEATUREOFF.equals(action)) {
			Log.d(TAG, "turnNfcFeatureOff...");
			turnNfcFeatureOff(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_GETTAPTAPSENSITIVITYLEVEL.equals(action)) {
			Log.d(TAG, "setTaptapSensitivityLevel...");
			getTaptapSensitivityLevel(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_ISTAPTAPENABLED.equals(action)) {
			Log.d(TAG, "isTaptapEnabled...");
			isTaptapEnabled(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_ISNFCENABLED.equals(action)) {
			Log.d(TAG, "isNfcEnabled...");
			isNfcEnabled(callbackContext, args);
	    	return true;
	    	
	    } else if (ACTION_TRANSFERCARDS.equals(action)) {
	    	// This branch has no return of its own, so it reaches the final return true below,
	    	// which also handles any action that matched no branch.
	    	transferVCards(callbackContext, args);
	    	
	    } 

    	return true;
	}
	
	private void init(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"init...");
		// Runtime permission checks only run from Android M upward; on older devices init neither
		// checks permissions nor activates the SDK, so JavaScript has to call activate itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getPermissions();
		}

	    // The callback is stored before the first reply, so events raised once permissions are
	    // granted have somewhere to go.
	    this.mCallback = callbackContext;
	    PluginResult r = new PluginResult(PluginResult.Status.OK);
	    // keepCallback leaves this callback open after the first OK, so the sendEvent methods can
	    // send many results on it later.
	    r.setKeepCallback(true);
	    mCallback.sendPluginResult(r);

	}
	
	private void activate(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"activate...");
		// OK is sent as soon as activate returns; the reply does not wait for any later SDK state.
		instance().activate();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));		
	}
	
	private void transferVCards(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"transfer cards...");
		// The SDK's own transferable list is passed straight back to it, so JavaScript cannot
		// choose which cards are moved, and OK only means the transfer was started.
		List<Vcard> transferredCards = instance().getTransferableCardList();
		instance().initiateCardsTransfer(transferredCards);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	private void getVCardList(final CallbackContext callbackContext, JSONArray args) {
        Log.d(TAG, "getVCardList is called...");
        // This runs on the UI thread, so the reply reaches JavaScript after execute has already
        // returned.
        cordova.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
        		// The revoke pass runs before the list is read, so the returned list reflects any
        		// revocation it makes, and onVcardsRevoked may fire as well.
        		instance().forceRunRevoke();
        		List<Vcard> vcardList = instance().getVcardList();
        		// On a null list the callback gets an error.
        		if (vcardList == null) {
        			Log.d (TAG,"List is  null...");
        			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "List is null"));
        			return;
        		}

    			// The list goes into vCardList as a JSON string, not an array, so JavaScript must
    			// parse it. The authentication event instead carries a parsed array.
    			String jsonStr = JsonUtils.vcardLisToJsonStr(vcardList);
        		
                try {
        	        JSONObject jsonObject = new JSONObject();
        	        jsonObject.put(CDV_RET_VCARDLIST, jsonStr);
        			Log.d(TAG,"CDV_RET_VCARDLIST: " + jsonStr);	        
        	        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonObject);
        	        callbackContext.sendPluginResult(mPlugin);
                }catch (JSONException exception) {
                    Log.e(TAG, exception.toString());
                    PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
                    callbackContext.sendPluginResult(mPlugin);
                }
                
        	}
        });
	}

	private void getTaptapSensitivityLevel(final CallbackContext callbackContext, JSONArray args) {
        Log.d(TAG, "etTaptapSensitivityLevel is called...");
        // The SDK query runs on Cordova's background thread pool, so the level is sent back
        // asynchronously as {level: n}.
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int level = instance().getTaptapSensitivityLevel();
				
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(CDV_RET_LEVEL, level);
                    Log.d(TAG, "CDV_RET_LEVEL: " + level);	
                    PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonObject);
                    callbackContext.sendPluginResult(mPlugin);
                }catch (JSONException exception) {
                    Log.e(TAG, exception.toString());
                    PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
                    callbackContext.sendPluginResult(mPlugin);
                }
			}
        });
	}

	private void isTaptapEnabled(final CallbackContext callbackContext, JSONArray args) {
        Log.d(TAG, "isTaptapEnabled is called...");
        
        // The query runs on Cordova's thread pool, and the reply has the form {isEnabled:
        // true|false}.
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				boolean value = instance().isTaptapEnabled();
				
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(CDV_RET_ISENABLED, value);
        			Log.d(TAG,"CDV_RET_ISENABLED: " + value);	        
        	        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonObject);
        	        callbackContext.sendPluginResult(mPlugin);
                }catch (JSONException exception) {
                    Log.e(TAG, exception.toString());
                    PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Error sending isTaptapEnabled result");
                    callbackContext.sendPluginResult(mPlugin);
                }
			}
        });
	}

	private void isNfcEnabled(final CallbackContext callbackContext, JSONArray args) {
        Log.d(TAG, "isNfcEnabled is called...");
        
        // This follows the same pattern as isTaptapEnabled and uses the same isEnabled key, so
        // JavaScript tells the two replies apart only by which call it made.
        cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				boolean value = instance().isNfcEnabled();
				
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(CDV_RET_ISENABLED, value);
        			Log.d(TAG,"CDV_RET_ISENABLED: " + value);	        
        	        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonObject);
        	        callbackContext.sendPluginResult(mPlugin);
                }catch (JSONException exception) {
                    Log.e(TAG, exception.toString());
                    PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Error sending isNfcEnabled result");
                    callbackContext.sendPluginResult(mPlugin);
                }
			}
        });
	}

	private void getThresholds(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"getThresholds... ");
		// Unlike the other getters, this runs on the thread that called execute.
		Thresholds thresholds = instance().getThresholds();
		if (thresholds == null) {
			Log.d(TAG,"getThresholds are null... ");
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Error sending result"));		
			return;
		}

		String thresholdStr = JsonUtils.thresholdsToJsonStr(thresholds);
		Log.d(TAG,"CDV_RET_THRESHOLDS: " + thresholdStr);

        try {
	        JSONObject jsonObject = new JSONObject();
	        // As with the vCard list, the thresholds are stored as a JSON string under thresholds,
	        // and JavaScript must parse them again.
	        jsonObject.put(CDV_RET_THRESHOLDS, thresholdStr);
			Log.d(TAG,"CDV_RET_THRESHOLDS: " + thresholdStr);	        
	        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, jsonObject);
	        callbackContext.sendPluginResult(mPlugin);
        }catch (JSONException exception) {
            Log.e(TAG, exception.toString());
            PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Error sending result");
            callbackContext.sendPluginResult(mPlugin);
        }
	}

	private void setThresholds(final CallbackContext callbackContext, JSONArray args) {
    	// args[0] is expected to be a JSON string for the thresholds. optString gives an empty
    	// string when the argument is missing, and any null result from the parser becomes the
    	// error reply below, so the SDK is not called.
    	Thresholds thresholds = JsonUtils.jsonStrToThresholds(args.optString(0));
		if (thresholds == null) {
			Log.d(TAG,"failed to deserialize threshold...");
        	PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Failed to deserialize threshold...");
			callbackContext.sendPluginResult(mPlugin);
			return;
		}
		
    	// The reply is OK once the SDK call returns; the thresholds are not read back to check
    	// them.
    	instance().setThresholds(thresholds);
		
		Log.d(TAG,"setThresholds, returning...");
		
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	private void startScan(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"startScan...");
		instance().startScan();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	private void stopScan(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"stopScan...");
		instance().stopScan();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	/**
	 * Cards are matched by comparing getDataBytesOnly with the id string from JavaScript; null is
	 * returned when none match or the SDK has no list.
	 */
	private Vcard getVCardById(String id) {
		List<Vcard> vcardList = instance().getVcardList();
		if (vcardList == null)
			return null;
		// Cards are checked in list order, so if two cards share the same data string the first
		// one wins.
		for(Vcard c: vcardList) {
			if (c.getDataBytesOnly().equals(id))
				return c;
		}
		
		return null;
	}
	
	private void clickLeft(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"clickLeft...");
		// Button type 0 is passed for the left button. The reply is OK even when no card matches,
		// in which case clickButton does nothing.
		clickButton(args.optString(0), (byte) 0);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	private void clickRight(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"clickRight...");
		// Button type 1 is passed for the right button; the id lookup and the OK reply work as in
		// clickLeft.
		clickButton(args.optString(0), (byte) 1);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	private void clickButton(String id, byte buttonType) {
		// If no card has this id, nothing is sent to the device and the caller is not told.
		Vcard card = getVCardById(id);
		if (card != null)
			instance().connectDeviceForRemote(card, buttonType);
	}
	
	/**
	 * args[0] is a JSON array of card Data strings, as clickLeft takes them; unknown ids are left
	 * out. args[1] is the mode.
	 */
	private void authenticate(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG, "authenticate...");
		// The card list arrives as a string and is parsed below. A missing argument gives an empty
		// string, which JSONArray rejects, so the error reply is sent and the SDK is not called.
		String cardsData = args.optString(0);
		// optInt gives 0 when the mode is missing or not numeric.
		int mode = args.optInt(1);
		
		try {
			JSONArray ids = new JSONArray(cardsData);
			List<Vcard> cards = new ArrayList<Vcard>();
			// Example: ids ["a","b"] where only "a" matches a card gives a one-card list; if no id
			// matches, the SDK is still called with an empty list.
			for (int i = 0; i < ids.length(); i++) {
				Vcard card = getVCardById(ids.getString(i));
				if (card != null)
					cards.add(card);
			}
			instance().authenticate(cards, mode);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		} catch (JSONException exception) {
			Log.e(TAG, exception.toString());
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to read the cards..."));
		}
	}
	
	private void downloadVcard(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"downloadVcard...");
		
		String siteCode = args.optString(0);
		String cardNumber = args.optString(1);

		// While a download is in progress, a second call is skipped but still answered OK, so
		// JavaScript should wait for onVcardDownloadEnd to learn the outcome.
		if (vCardDownloading == false) {
			instance().downloadVcard(siteCode,	cardNumber, 0);
			// The flag is set after the SDK call returns and is only cleared in
			// onVcardDownloadEnd.
			vCardDownloading = true;
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));	
	}

	private void turnTaptapOn(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"turnTaptapOn...");
		instance().turnTaptapOn();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	private void turnTaptapOff(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"turnTaptapOff...");
		instance().turnTaptapOff();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	private void turnNfcFeatureOn(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"turnNfcFeatureOn...");
		instance().turnNfcFeatureOn();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	private void turnNfcFeatureOff(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"turnNfcFeatureOff...");
		instance().turnNfcFeatureOff();
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	private void setTaptapSensitivityLevel(final CallbackContext callbackContext, JSONArray args) {
		Log.d(TAG,"setTaptapSensitivityLevel...");
		// optInt gives 0 when the argument is missing or not numeric, and that 0 is passed to the
		// SDK.
		int value = args.optInt(0);
		instance().setTaptapSensitivityLevel(value);
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}
	
	@Override
	public void onPause(boolean multitasking) {
		Log.d(TAG,"onPause...");
		super.onPause(multitasking);
	}

	@Override
	public void onResume(boolean multitasking) {
		Log.d(TAG,"onResume...");
		super.onResume(multitasking);
		
		// The plugin becomes the SDK's download and authentication listener here rather than in
		// initialize, so SDK events are forwarded only once the activity has resumed.
		instance().setOnVcardDownloadedListener(this);
		instance().setOnAuthenticationEventListener(this);
	}
	
	@Override
	public void OnServiceStartError(Context context) {
	}
	
	@Override
	public void onAuthenticationEventDetected(List<Vcard> vCardList, int mode) {
		// vcardListToString walks the list, so this log line expects vCardList to be non-null.
		Log.d(TAG,"onAuthenticationEventDetected...." + "mode: " + mode + ", vcard list: " + vcardListToString(vCardList));
		// The detected cards are passed straight back to the SDK to authenticate before JavaScript
		// is told, so authentication goes ahead without waiting for any JavaScript decision.
		instance().authenticate(vCardList, mode);
		
		Log.d(TAG,"sending onAuthenticationEventDetected to JS...");
		sendEvent(EVENT_ONAUTHENTICATIONEVENTDETECTED, vCardList, mode);		
	}

	@Override
	public void onAuthenticationCompleted(String confName, int rssi, int statusCode) {
		Log.d(TAG,"onAuthenticationCompleted....");
		// The configuration name, signal strength and status code are sent as
		// cardConfigurationName, rssi and statusCode.
		sendEvent(EVENT_ONAUTHENTICATIONCOMPLETED, confName, rssi, statusCode);
	}

	@Override
	public void onVcardDownloadStart() {
		Log.d(TAG,"onVcardDownloadStart....");
		sendEvent(EVENT_ONVCARDDOWNLOADSTART);
	}

	@Override
	public void onVcardDownloadEnd(int status) {
		Log.d(TAG,"onVcardDownloadEnd....");
		// Clearing the flag here is what lets the next downloadVcard call start a new download;
		// the end event carries the SDK status under statusCode.
		vCardDownloading = false;
		sendEvent(EVENT_ONVCARDDOWNLOADEND, status);		
	}

	@Override
	public void onVcardVerificationStart() {
	}

	@Override
	public void onVCardVerificationEnded(int status) {
	}

	@Override
	public void onVcardsRevoked() {
		Log.d(TAG,"onVcardsRevoked....");
		// The event carries only its name, so JavaScript has to call getVcardList again to see
		// what remains.
		sendEvent(EVENT_ONVCARDSREVOKED);		
		
	}
	@Override
	public void onUUIDReceived(int code, String uuid, String info, boolean flag) {
		// The UUID details are only used in this log line's context and are neither logged nor
		// forwarded.
		Log.d(TAG,"onUUIDReceived....");
	}
	
	private String getString(Vcard v) {
		// Builds the one-line description of a card that is used in the authentication log
		// message.
		return "Id: " + v.getId() + ", ConfName: " + v.getConfName() + ", SiteCode: " + v.getSiteCode() + ", Type: " + v.getType() + 
				", Status: " + v.getStatus() + ", UUID: " + v.getUUID();
	}
	
	private String vcardListToString(List<Vcard> vCardList) {
		// Every entry, including the last, is followed by ", ", so a non-empty result ends with a
		// trailing separator, and an empty list gives "".
		StringBuilder sb = new StringBuilder();
		for(Vcard v: vCardList) {
			sb.append(getString(v));
			sb.append(", ");
		}
		return sb.toString();
	}

	void sendEvent(String event) {
	    try {
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("event", event);
	        sendEvent(jsonObject);
	    }catch (JSONException exception) {
	    	// Error replies also keep the callback open, so one failed event does not close the
	    	// channel for later events.
	    	PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Failed to send event...");
            mPlugin.setKeepCallback(true);
        	mCallback.sendPluginResult(mPlugin);
	    }
	}

	void sendEvent(final JSONObject json) {
		Log.d(TAG,"sendEvent, json...");
		// Every event is posted to the UI thread before it is sent, so events reach JavaScript in
		// the order they were posted. This assumes init has already set mCallback.
		cordova.getActivity().runOnUiThread(new Runnable() {
        	public void run() {
				Log.d(TAG,"sendEvent, json on UI thread...");
		        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, json);
		        mPlugin.setKeepCallback(true);
	        	mCallback.sendPluginResult(mPlugin);
        	}
		});
	}

	void sendEvent(String event, int status) {
	    try {	    
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("event", event);
	        // The status is sent under statusCode, the same key that authentication-completed
	        // events use.
	        jsonObject.put (CDV_RET_STATUSCODE, status);
	        sendEvent (jsonObject);
	    }catch (JSONException exception) {
	    	PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Failed to send onVcardDownloadEnd...");
            mPlugin.setKeepCallback(true);
        	mCallback.sendPluginResult(mPlugin);
	    }
	}
	
	void sendEvent(String event, List<Vcard> vCardList, int mode) {
		Log.d(TAG,"sendEvent, vcardlist...");
	    try {
	    	// The card list string is parsed back into a JSONArray so that the event carries a
	    	// real array; if the string does not parse as an array, the error result below is sent
	    	// instead.
	    	String jsonStr = JsonUtils.vcardLisToJsonStr(vCardList);
	    	JSONArray cardsArray = new JSONArray(jsonStr);
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("event", event);
	        jsonObject.put (CDV_RET_VCARDLIST, cardsArray);
	        jsonObject.put (CDV_RET_MODE, mode);
	        sendEvent (jsonObject);
	    }catch (JSONException exception) {
	    	PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Failed to send authDetected...");
            mPlugin.setKeepCallback(true);
        	mCallback.sendPluginResult(mPlugin);
	    }
	}
	
	void sendEvent(String event, String confName, int rssi, int statusCode) {
	    try {	    
	        JSONObject jsonObject = new JSONObject();
	        jsonObject.put("event", event);
	        jsonObject.put (CDV_RET_CARDCONFIGURATIONNAME, confName);        
	        jsonObject.put (CDV_RET_RSSI, rssi);
	        jsonObject.put (CDV_RET_STATUSCODE, statusCode);        
	        sendEvent (jsonObject);
	    }catch (JSONException exception) {
	    	PluginResult mPlugin = new PluginResult(PluginResult.Status.ERROR, "Failed to send authCompleted...");
            mPlugin.setKeepCallback(true);
        	mCallback.sendPluginResult(mPlugin);
	    }
	}
	
	public void getPermissions() {
		// If any one of the five permissions is missing, all five are requested together.
		if ((ContextCompat.checkSelfPermission(cordova.getActivity(),
				android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(cordova.getActivity(),
						android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(cordova.getActivity(),
						android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(cordova.getActivity(),
						Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
				(ContextCompat.checkSelfPermission(cordova.getActivity(),
						Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)) {
			// On this path the SDK is not activated here; only the request is made.
			ActivityCompat.requestPermissions(cordova.getActivity(),
					new String[]{
							android.Manifest.permission.BLUETOOTH,
							android.Manifest.permission.BLUETOOTH_ADMIN,
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_BACKGROUND_LOCATION,
							Manifest.permission.WAKE_LOCK
					},
					PERMISSIONS_REQUEST);
		} else {
			// When all permissions are already granted, the SDK is activated at once.
			getArcBlueOnPermissionGranted();
		}
	}

	public void getArcBlueOnPermissionGranted() {
		// This does the same SDK call as the activate action, but sends no reply to JavaScript.
		instance().activate();

	}
}
