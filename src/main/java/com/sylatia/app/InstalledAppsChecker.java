/*
 * Fetches a newline-separated list of package ids over the network and, for each usable line, logs
 * one analytics event saying whether a launchable app with that id is on the device. The work runs
 * on a new background thread: it initialises the broker, sends a GET request, and the callback's
 * success path walks the list while every failure path only logs. The base URL depends on whether
 * the persisted environment is production.
 */
package com.sylatia.app;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sylatia.app.model.MasterServiceBroker;
import com.sylatia.commonlib.CallbackNetwork;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;

public class InstalledAppsChecker {

    /**
     * Base URL used only in production; the request appends gameListPath to whichever base is
     * chosen.
     */
    static String gameListUrl = "https://assets.example";
    static String gameListPath = "/games.txt";


    /**
     * Each checked package yields exactly one of these two event names.
     */
    static String eventNameInstalled = "sylatia_game_installed";
    static String eventNameNotInstalled = "sylatia_game_not_installed";

    public static void logApps(final Context context) {
        String finalGameListUrl = GenericPersistenceManager.getInstance().environmentIsProduction()
                ? gameListUrl : "https://assets-test.example";

        Log.d("ScanGames", "finalGameListUrl: " + finalGameListUrl);

        new Thread(() -> {
            CallbackNetwork callback = new CallbackNetwork() {

                @Override
                public void success(Object payload) {

                    String gameListContent = (String) payload;
                    // The payload is cast to String, so the network layer must deliver this
                    // response body as text.
                    String[] packageIds = gameListContent.split("\n");

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    // The user id is set once, before the loop, so every event logged below is
                    // attributed to it.
                    firebaseAnalytics.setUserId(MasterServiceBroker.getInstance().getUserId());

                    for (String packageId : packageIds) {
                        // Skips blank lines and lines starting with "#" or "//", so the list can
                        // hold comments; for example "# games" is skipped while "com.example.game"
                        // is checked.
                        if (!packageId.isEmpty() && !packageId.startsWith("#") && !packageId.startsWith("//")) {

                            try {
                                // Spaces each lookup and event at least 100 ms apart; an
                                // interruption is only printed and the loop continues.
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // A package counts as installed only if it has a launch intent, so an
                            // installed package without a launcher activity is reported as not
                            // installed.
                            boolean installed = context.getPackageManager().getLaunchIntentForPackage(packageId) != null;

                            Bundle bundle = new Bundle();
                            bundle.putString("app_id", packageId);
                            firebaseAnalytics.logEvent(installed ? eventNameInstalled : eventNameNotInstalled, bundle);

                        }
                    }
                }

                @Override
                public void failure(int errorStatus, String errorMessage) {
                    Log.e("ScanGames", "Failed to fetch games list (failure)");
                    Log.e("ScanGames", errorStatus + ": " + errorMessage);
                }

                @Override
                public void networkFailure() {
                    Log.e("ScanGames", "Failed to fetch games list (networkFailure)");
                }

                @Override
                public void serverFailure() {
                    Log.e("ScanGames", "Failed to fetch games list (serverFailure)");
                }

                @Override
                public void authFailure() {
                    Log.e("ScanGames", "Failed to fetch games list (authFailure)");
                }
            };

            // The request uses an empty JSON body "{}"; its outcome arrives only through the
            // callback above, on whichever thread the network layer calls it.
            MasterServiceBroker.getInstance().init(context);
            CommonNetworkBroker.getInstance().send(CommonNetworkBroker.METHOD_GET, finalGameListUrl, 5, gameListPath, "{}", callback, false);

        }).start();
    }

}
