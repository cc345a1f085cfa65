/*
 * Gathers configuration key names declared as string-array resources and hands them to
 * ConfigWriter when a broadcast arrives. onReceive calls goAsync and moves the work to a
 * background thread. There, collectConfigs builds one set per resource array, opens a
 * ConfigSession and writes. It then closes the session and finishes the pending broadcast. A
 * missing array yields an empty set rather than an error.
 */
package com.welviro.slnkcontentprovider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import configstore.ConfigSession;
import configstore.ConfigWriter;

public class CollectConfigsBroadcastReceiver extends BroadcastReceiver {

    /**
     * One thread per receiver instance, so collections queued on it run one after another, never
     * in parallel.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private Set<String> getHiddenKeys(Context context) {
        Set<String> hiddenKeySet = new HashSet<>();
        // Extract hidden Keys
        int hiddenKeyResId = context.getResources().getIdentifier("hiddenKeys", "array", context.getPackageName());
        try {
            String[] hiddenKeysArray = context.getResources().getStringArray(hiddenKeyResId);
            Log.d("SlnkContentProvider", "getHiddenKeys: hidden key found length : " + hiddenKeysArray.length);
            if (hiddenKeysArray.length > 0) {
                Collections.addAll(hiddenKeySet, hiddenKeysArray);
            }
        } catch (Exception e) {
            Log.d("SlnkContentProvider", "getHiddenKeys: No hidden key found ");
        }
        return hiddenKeySet;
    }

    private Set<String> getUserKeys(Context context, String userType) {
        Set<String> userKeySet = new HashSet<>();
        // Extract user keys of the given type
        int userKeyResId = context.getResources().getIdentifier(userType, "array", context.getPackageName());
        try {
            String[] userKeysArray = context.getResources().getStringArray(userKeyResId);
            Log.d("SlnkContentProvider", "getUserKeys: user key found of type : " + userType + " length : " + userKeysArray.length);
            if (userKeysArray.length > 0) {
                Collections.addAll(userKeySet, userKeysArray);
            }
        } catch (Exception e) {
            Log.d("SlnkContentProvider", "getUserKeys: No user key found for : " + userType);
        }
        return userKeySet;
    }

    private void collectConfigs(Context context, PendingResult pendingResult) {
        ConfigSession configSession = null;
        try {
            // The list holds the hidden, string, boolean, integer and long sets in that order, and
            // ConfigWriter receives them in that order.
            List<Set<String>> keySetList = new ArrayList<>();
            keySetList.add(getHiddenKeys(context));
            keySetList.add(getUserKeys(context, "userKeysString"));
            keySetList.add(getUserKeys(context, "userKeysBoolean"));
            keySetList.add(getUserKeys(context, "userKeysInteger"));
            keySetList.add(getUserKeys(context, "userKeysLong"));
            configSession = new ConfigSession(context);
            ConfigWriter.writeConfigs(context, configSession, keySetList);
        } finally {
            if (configSession != null) {
                configSession.close();
            }
            pendingResult.finish();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SlnkContentProvider", "CollectConfigsBroadcastReceiver : onReceive: " + context.getPackageName());
        // goAsync keeps the broadcast active after onReceive returns, and the pending result must
        // then be finished, which collectConfigs does in its finally block.
        PendingResult pendingResult = goAsync();
        executor.execute(() -> collectConfigs(context, pendingResult));
    }
}
