package com.alrorio.cordova.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.messages.fcm.FcmHandler;
import org.fenberex.dialmyapp.sms.DmaVerificationBySmsProvider;
import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.CustomAppDataManager;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class DmaPlugin extends CordovaPlugin {

    private static final String DURATION_LONG = "long";

    private static final String ACTION_IS_AUTOSTART_DETECTED = "isAutostartDetected";
    private static final String ACTION_HAS_AUTOSTART_EVER_REQUESTED = "hasAutostartEverRequested";
    private static final String ACTION_REQUEST_AUTOSTART = "requestAutostart";
    private static final String ACTION_REQUEST_AUTOSTART_AUTO = "requestAutostartAuto";
    private static final String ACTION_CLEAR_REQUEST_AUTOSTART = "clearRequestAutostart";
    private static final String ACTION_SHOW_TOAST = "showToast";

    private static final String ACTION_IS_XIAOMI_PERMS_DETECTED = "isXiaomiPermsDetected";
    private static final String ACTION_HAVE_XIAOMI_PERMS_EVER_REQUESTED = "haveXiaomiPermsEverRequested";
    private static final String ACTION_REQUEST_XIAOMI_PERMS = "requestXiaomiPerms";
    private static final String ACTION_REQUEST_XIAOMI_PERMS_AUTO = "requestXiaomiPermsAuto";
    private static final String ACTION_CLEAR_REQUEST_XIAOMI_PERMS = "clearRequestXiaomiPerms";
    private static final String ACTION_ON_FCM_TOKEN_RECEIVED = "onFcmTokenReceived";
    private static final String ACTION_ON_FCM_MESSAGE_RECEIVED = "onFcmMessageReceived";
    private static final String ACTION_OPEN_PROFILE = "openProfile";
    private static final String ACTION_IS_VERIFIED_NUMBER_SET = "isVerifiedNumberSet";
    private static final String ACTION_SET_VERIFIED_NUMBER = "setVerifiedNumber";
    private static final String ACTION_IS_OVERLAY_REQUIRED = "isOverlayRequired";
    private static final String ACTION_IS_OVERLAY_GRANTED = "isOverlayGranted";
    private static final String ACTION_REQUEST_OVERLAY = "requestOverlay";
    private static final String ACTION_IS_PROMINENT_APPROVED = "isProminentApproved";
    private static final String ACTION_SET_PROMINENT_APPROVED = "setProminentApproved";
    private static final String ACTION_SET_APP_CUSTOM_DATA = "setAppCustomData";
    private static final String ACTION_IS_APP_CUSTOM_DATA_SET = "isAppCustomDataSet";

    private String afterRequestPermTag;
    private CallbackContext permsCallbackContext = null;
    private CallbackContext callbackContext = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (ACTION_IS_AUTOSTART_DETECTED.equals(action)) {
                isAutoStartDetected(callbackContext);
            } else if (ACTION_HAS_AUTOSTART_EVER_REQUESTED.equals(action)) {
                hasAutoStartEverRequested(callbackContext);
            } else if (ACTION_REQUEST_AUTOSTART.equals(action)) {
                // Only one pending permission request is tracked. A later request replaces the
                // earlier context before onResume answers it.
                permsCallbackContext = callbackContext;
                // This tag is the OK payload onResume sends back, so the caller can tell which
                // request the user returned from.
                afterRequestPermTag = "autostart";
                requestAutoStart(callbackContext);
            } else if (ACTION_REQUEST_AUTOSTART_AUTO.equals(action)) {
                requestAutoStartAuto(callbackContext);
            } else if (ACTION_CLEAR_REQUEST_AUTOSTART.equals(action)) {
                clearRequestAutoStart(callbackContext);
            } else if (ACTION_SHOW_TOAST.equals(action)) {
                showToast(args, callbackContext);
            } else if (ACTION_IS_XIAOMI_PERMS_DETECTED.equals(action)) {
                isXiaomiPermsDetected(callbackContext);
            } else if (ACTION_HAVE_XIAOMI_PERMS_EVER_REQUESTED.equals(action)) {
                haveXiaomiPermsEverRequested(callbackContext);
            } else if (ACTION_REQUEST_XIAOMI_PERMS.equals(action)) {
                permsCallbackContext = callbackContext;
                afterRequestPermTag = "xiaomi";
                requestXiaomiPerms(args, callbackContext);
            } else if (ACTION_REQUEST_XIAOMI_PERMS_AUTO.equals(action)) {
                requestXiaomiPermsAuto(args, callbackContext);
            } else if (ACTION_CLEAR_REQUEST_XIAOMI_PERMS.equals(action)) {
                clearRequestXiaomiPerms(callbackContext);
            } else if (ACTION_ON_FCM_TOKEN_RECEIVED.equals(action)) {
                // Kept in a field because the subscribe listener answers later through
                // releaseCallback, not through this parameter.
                this.callbackContext = callbackContext;
                onFcmTokenReceived(callbackContext, args);
            } else if (ACTION_ON_FCM_MESSAGE_RECEIVED.equals(action)) {
                onFcmMessageReceived(callbackContext, args);
            } else if (ACTION_OPEN_PROFILE.equals(action)) {
                openProfile(callbackContext, args);
            } else if (ACTION_IS_VERIFIED_NUMBER_SET.equals(action)) {
                isVerifiedNumberSet(callbackContext);
            } else if (ACTION_SET_VERIFIED_NUMBER.equals(action)) {
                setVerifiedNumber(callbackContext, args);
            } else if (ACTION_IS_OVERLAY_REQUIRED.equals(action)) {
                isOverlayRequired(callbackContext);
            } else if (ACTION_IS_OVERLAY_GRANTED.equals(action)) {
                isOverlayGranted(callbackContext);
            } else if (ACTION_REQUEST_OVERLAY.equals(action)) {
                permsCallbackContext = callbackContext;
                afterRequestPermTag = "overlay";
                requestOverlay(callbackContext);
            } else if (ACTION_IS_PROMINENT_APPROVED.equals(action)) {
                isProminentApproved(callbackContext);
            } else if (ACTION_SET_PROMINENT_APPROVED.equals(action)) {
                setProminentApproved(callbackContext);
            } else if (ACTION_IS_APP_CUSTOM_DATA_SET.equals(action)) {
                isAppCustomDataSet(callbackContext);
            } else if (ACTION_SET_APP_CUSTOM_DATA.equals(action)) {
                setAppCustomData(callbackContext, args);
            } else {
                callbackContext.error("\"" + action + "\" is not a recognized action.");
                return false;
            }
        } catch (Exception e) {
            callbackContext.error(action + ": " + e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Requires args[0].name to be non-empty. The name is passed unchanged as the "profile" extra
     * to LoadProfileActivity.
     */
    private void openProfile(CallbackContext callbackContext, JSONArray args) {
        String name = "";
        try {
            name = args.getJSONObject(0).getString("name");
        } catch (JSONException e) {
            callbackContext.error("DMA: openProfile: Error: " + e.getMessage());
        }
        if(name.isEmpty()){
            callbackContext.error("DMA: openProfile: name is empty");
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(cordova.getActivity(), "org.fenberex.dialmyapp.activities.LoadProfileActivity");
        intent.putExtra("profile", name);
        cordova.getActivity().startActivity(intent);

        callbackContext.success();
    }

    /**
     * Expects args[0].payload to be a string that may carry nested objects as escaped JSON
     * strings.
     */
    private void onFcmMessageReceived(CallbackContext callbackContext, JSONArray args) throws JSONException {
        JSONObject json = args.getJSONObject(0);
        String payload = json.getString("payload");
        // These three replacements turn embedded JSON strings back into objects. For example,
        // {"data":"{\"k\":\"v\"}"} becomes {"data":{"k":"v"}}. Every backslash is removed,
        // including ones escaping quotes inside ordinary string values.
        payload = payload.replace("\\", "");
        payload = payload.replace("\"{", "{");
        payload = payload.replace("}\"", "}");
        FcmHandler.onNewMessageReceived(cordova.getActivity(), payload);
        callbackContext.success();
    }

    /**
     * The first answer is NO_RESULT with keepCallback, which holds the JavaScript callback open.
     * The final OK or ERROR comes from the subscribe listener. Args without a token get an error
     * alone.
     */
    private void onFcmTokenReceived(CallbackContext callbackContext, JSONArray args) {
        String token = null;

        try {
            JSONObject json = args.getJSONObject(0);
            token = json.getString("token");
        } catch (JSONException e) {
            callbackContext.error("DMA: OnFcmTokenReceived: Error: " + e.getMessage());
            return;
        }
        FcmHandler.onTokenReceived(cordova.getActivity(),
                                   token,
                                   new Bundle(),
                                   new FcmHandler.OnSubscribePushesListener() {
                                       @Override
                                       public void onSuccess() {
                                           String resultMessage = "DMA: OnFcmSubscribed: success";
                                           PluginResult result = new PluginResult(
                                                   PluginResult.Status.OK,
                                                   resultMessage);
                                           // keepCallback false makes this the last result the
                                           // JavaScript side receives for this call.
                                           result.setKeepCallback(false);
                                           releaseCallback(result);
                                       }

                                       @Override
                                       public void onError() {
                                           String resultMessage = "DMA: OnFcmSubscribed: error";
                                           PluginResult result = new PluginResult(
                                                   PluginResult.Status.ERROR,
                                                   resultMessage);
                                           result.setKeepCallback(false);
                                           releaseCallback(result);
                                       }
                                   });
        onKeepCallback(callbackContext);
    }

    /**
     * NO_RESULT with keepCallback true sends nothing to JavaScript and leaves the callback open
     * for a later result.
     */
    private void onKeepCallback(CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Sends at most one result per stored context. The field is cleared after sending, so later
     * listener calls are ignored. A null result leaves the context pending.
     */
    private void releaseCallback(PluginResult result) {
        if (callbackContext != null) {
            if (result != null) {
                callbackContext.sendPluginResult(result);
                callbackContext = null;
            }
        }
    }

    private void isXiaomiPermsDetected(CallbackContext callbackContext) throws JSONException {
        JSONObject resObj = new JSONObject();
        resObj.put("result", XiaomiUtils.isXiaomi());

        callbackContext.success(resObj);
    }

    /**
     * On devices where isXiaomi is false, this reports an error rather than result false.
     */
    private void haveXiaomiPermsEverRequested(CallbackContext callbackContext)
        throws JSONException {
        if (XiaomiUtils.isXiaomi()) {
            JSONObject resObj = new JSONObject();
            resObj.put(
                    "result", XiaomiUtils.hasEverRequestedManually(cordova.getActivity()));

            callbackContext.success(resObj);
        } else {
            callbackContext.error("No need to request Xiaomi permissions on your device");
        }
    }

    private void requestXiaomiPerms(JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        if (XiaomiUtils.isXiaomi()) {

            JSONObject json = args.getJSONObject(0);
            // showToast defaults to true when the key is missing or not a boolean.
            boolean showToast = json.optBoolean("showToast", true);

            XiaomiUtils.newInstance(cordova.getActivity())
                .queryXiaomiOtherPermissions(cordova.getActivity(), showToast);

            // The final result comes from onResume, once the user returns from the permission
            // screen.
            onKeepCallback(callbackContext);
        } else {
            callbackContext.error("No need to request Xiaomi permissions on your device");
        }
    }

    /**
     * Opens the permission screen only if it was never requested manually. It answers success at
     * once, with no onResume result.
     */
    private void requestXiaomiPermsAuto(JSONArray args, CallbackContext callbackContext)
        throws JSONException {
        if (XiaomiUtils.isXiaomi()) {
            if (XiaomiUtils.hasEverRequestedManually(cordova.getActivity())) {
                callbackContext.error("Xiaomi permissions had been requested already");
            } else {

                JSONObject json = args.getJSONObject(0);
                boolean showToast = json.optBoolean("showToast", true);

                XiaomiUtils.newInstance(cordova.getActivity())
                    .queryXiaomiOtherPermissions(cordova.getActivity(), showToast);
                callbackContext.success();
            }
        } else {
            callbackContext.error("No need to request Xiaomi permissions on your device");
        }
    }

    /**
     * Resetting the flag lets requestXiaomiPermsAuto open the screen again.
     */
    private void clearRequestXiaomiPerms(CallbackContext callbackContext) {
        XiaomiUtils.clearHasEverRequestedManually(cordova.getActivity());
        callbackContext.success();
    }

    private void isAutoStartDetected(CallbackContext callbackContext) throws JSONException {
        JSONObject resObj = new JSONObject();
        resObj.put(
                "result", AutoStartHelper.isAutoStartDetected(cordova.getActivity()));

        callbackContext.success(resObj);
    }

    /**
     * When auto-start is not detected, this reports an error rather than result false.
     */
    private void hasAutoStartEverRequested(CallbackContext callbackContext) throws JSONException {
        if (AutoStartHelper.isAutoStartDetected(cordova.getActivity())) {
            JSONObject resObj = new JSONObject();
            resObj.put(
                    "result", AutoStartHelper.hasEverRequested(cordova.getActivity()));

            callbackContext.success(resObj);
        } else {
            callbackContext.error("No need to request AutoStart on your device");
        }
    }

    /**
     * Opens the auto-start screen and leaves the callback open. onResume sends "autostart" when
     * the app comes back.
     */
    private void requestAutoStart(CallbackContext callbackContext) {
        if (AutoStartHelper.isAutoStartDetected(cordova.getActivity())) {
            AutoStartHelper.simpleRequestAutoStart(cordova.getActivity());

            onKeepCallback(callbackContext);
        } else {
            callbackContext.error("No need to request AutoStart on your device");
        }
    }

    /**
     * One-shot variant. It errors if auto-start was requested before, and it answers immediately
     * instead of waiting for onResume.
     */
    private void requestAutoStartAuto(CallbackContext callbackContext) {
        if (AutoStartHelper.isAutoStartDetected(cordova.getActivity())) {
            if (AutoStartHelper.hasEverRequested(cordova.getActivity())) {
                callbackContext.error("AutoStart was already requested");
            } else {
                AutoStartHelper.simpleRequestAutoStart(cordova.getActivity());

                callbackContext.success();
            }
        } else {
            callbackContext.error("No need to request AutoStart on your device");
        }
    }

    /**
     * Resetting the flag lets requestAutoStartAuto open the screen again.
     */
    private void clearRequestAutoStart(CallbackContext callbackContext) {
        AutoStartHelper.clearHasEverRequested(cordova.getActivity());
        callbackContext.success();
    }

    private void showToast(JSONArray args, CallbackContext callbackContext) {
        String message = null;
        String duration = null;
        try {
            JSONObject json = args.getJSONObject(0);
            message = json.getString("message");
            duration = json.getString("duration");
        } catch (JSONException e) {
            callbackContext.error("showToast: " + e.getMessage());
            return;
        }

        // Any duration other than exactly "long" shows a short toast.
        if (DURATION_LONG.equals(duration)) {
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(cordova.getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        callbackContext.success();
    }

    /**
     * Every resume answers a pending permission request, whether or not the user changed anything.
     * Callers must query the state again to learn the outcome.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        checkRequestingPermsCallback();
    }

    /**
     * Sends OK with the tag of the last request and closes the callback. The field is cleared, so
     * one request gets exactly one resume result.
     */
    private void checkRequestingPermsCallback() {
        if (permsCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, afterRequestPermTag);
            result.setKeepCallback(false);
            if (permsCallbackContext != null) {
                permsCallbackContext.sendPluginResult(result);
                permsCallbackContext = null;
            }
        }
    }

    /**
     * Reports true on API 28 (P) and above, false below.
     */
    private void isOverlayRequired(CallbackContext callbackContext) throws JSONException {
        JSONObject resObj = new JSONObject();
        resObj.put("result", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

        callbackContext.success(resObj);
    }

    /**
     * Opens the overlay settings page for this app's package. The caller learns of the return only
     * through onResume, tagged "overlay".
     */
    private void requestOverlay(CallbackContext callbackContext) {
        Intent intent =
            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                       Uri.parse("package:" + cordova.getActivity().getPackageName()));
        cordova.getActivity().startActivity(intent);

        onKeepCallback(callbackContext);
    }

    /**
     * Below API 23 (M) there is no runtime overlay permission, so it counts as granted.
     * canDrawOverlays is only called on 23 and above.
     */
    private void isOverlayGranted(CallbackContext callbackContext) throws JSONException {
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.canDrawOverlays(cordova.getActivity());

        JSONObject resObj = new JSONObject();
        resObj.put("result", result);

        callbackContext.success(resObj);
    }

    /**
     * Requires args[0].pn to be non-empty.
     */
    public void setVerifiedNumber(CallbackContext callbackContext, JSONArray args) {
        String phoneNumber = "";
        try {
            phoneNumber = args.getJSONObject(0).getString("pn");
        } catch (JSONException e) {
            callbackContext.error("DMA: setVerifiedNumber: Error: " + e.getMessage());
        }
        if(phoneNumber.isEmpty()){
            callbackContext.error("DMA: setVerifiedNumber: phoneNumber is empty");
            return;
        }
        DmaVerificationBySmsProvider.setVerifiedNumber(cordova.getActivity(), phoneNumber);
        callbackContext.success();
    }

    private void isVerifiedNumberSet(CallbackContext callbackContext) throws JSONException {
        String verifiedNumber = DmaVerificationBySmsProvider.getVerifiedNumber(cordova.getActivity());
        // An empty stored number means no verified number is set.
        boolean result = !verifiedNumber.isEmpty();

        JSONObject resObj = new JSONObject();
        resObj.put("result", result);

        callbackContext.success(resObj);
    }

    private void isProminentApproved(CallbackContext callbackContext) throws JSONException {
        JSONObject resObj = new JSONObject();
        resObj.put("result",
                   RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(cordova.getActivity()));

        callbackContext.success(resObj);
    }

    /**
     * Only ever stores true. Nothing in this plugin sets the approval back to false.
     */
    private void setProminentApproved(CallbackContext callbackContext) {
        RequestSendPrivateInfoHelper.setSendPrivateInfoValue(this.cordova.getActivity(), true);
        callbackContext.success();
    }

    /**
     * args[0].data must be a JSON object serialized as a string, not an object itself.
     */
    public void setAppCustomData(CallbackContext callbackContext, JSONArray args) {
        JSONObject dataJson = null;
        try {
            String data = args.getJSONObject(0).getString("data");
            if(data.length()==0){
                callbackContext.error("DMA: setAppCustomData: data is empty");
                return;
            }
            dataJson = new JSONObject(data);
        } catch (Exception e) {
            callbackContext.error("DMA setAppCustomData: " + e.getLocalizedMessage());
            return;
        }

        CustomAppDataManager.setData(cordova.getActivity(), dataJson);
        callbackContext.success();
    }

    private void isAppCustomDataSet(CallbackContext callbackContext) throws JSONException {
        JSONObject json = CustomAppDataManager.getData(cordova.getActivity());
        // The result is true only when stored data is non-null and has at least one key. The
        // negation is applied when the response is built.
        boolean noData = json == null || json.length() == 0;

        JSONObject resObj = new JSONObject();
        resObj.put("result", !noData);

        callbackContext.success(resObj);
    }
}
